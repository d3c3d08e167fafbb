/*
 * Builds the collection log window: a closable window holding a 460 by 267 log panel, with a list
 * group and an items group laid over that panel at fixed offsets.
 */
package com.ralranor.ui.widgets.collectionlog;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.WidgetGroup;

public class CollectionLogWidget extends CustomWidget {

    public CollectionLogWidget() {
        super(132000);
    }

    @Override
    public void init() {
        int x = 10;
        int y = 7;

        add(addThemedClosableWindow(500 - 8, 320, false, false, false, getName()), x, y);
        add(addCollectionLogWidget(460, 267), x + 16, y + 30 + 7);
        WidgetGroup list = new WidgetGroup(146, 187, 187);
        list.add(addCollectionLogList(146, 187), 0, 0);
        add(addGroup(list), x + 16 + 3, y + 30 + 7 + 46);
        WidgetGroup items = new WidgetGroup(262, 141, 141);
        items.add(addCollectionLogItems(262, 141), 0, 0);
        // x + 16 + 178 = 204 and y + 30 + 7 + 131 - 9 = 166 place the items group to the right of
        // the 146-wide list.
        add(addGroup(items), x + 16 + 178, y + 30 + 7 + 131 - 9);

    }

    @Override
    public String getName() {
        return "Collection Log";
    }
}
