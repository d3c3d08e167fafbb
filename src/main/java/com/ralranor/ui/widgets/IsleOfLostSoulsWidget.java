/*
 * Opens a themed 500 by 324 closable window titled by getName and fills it with a 474 by 276 isle
 * seasons panel, inset 13 across and 37 down.
 */
package com.ralranor.ui.widgets;

import com.ralranor.ui.CustomWidget;

public class IsleOfLostSoulsWidget extends CustomWidget {
    public IsleOfLostSoulsWidget() { super(78422); }
    @Override
    public void init() {
        int x = 6, y = 6;
        add(addThemedClosableWindow(500, 324, false, false, false, getName()), x, y);
        add(addIsleSeasonsWidget(474, 276), x+13, y+37);
    }
    @Override public String getName() { return "Isle Seasons"; }
}
