package com.ralranor.ui.widgets.collectionlog;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.WidgetGroup;

/**
 * A widget that displays the collection log.
 * It contains the main panel, a scrollable category list and a scrollable item section.
 */
public class CollectionLogWidget extends CustomWidget {

	public CollectionLogWidget() {
		// The id range the widgets in this interface are built from starts here.
		super(132000);
	}

	@Override
	public void init() {
		int x = 10;
		int y = 7;

		add(addThemedClosableWindow(492, 320, false, false, false, getName()), x, y);

		int headerHeight = 37;

		// The panel starts 37 px down, under the window header, and its 267 px height already
		// includes that header.
		add(addCollectionLogWidget(460, 230 + headerHeight), x + 16, y + headerHeight);

		WidgetGroup collectionLogList = new WidgetGroup(146, 154, 154);
		collectionLogList.add(addCollectionLogList(146, 154), 0, 0);
		add(addGroup(collectionLogList), x + 16 + 3, y + headerHeight + 46);

		WidgetGroup collectionLogItems = new WidgetGroup(262, 141, 141);
		collectionLogItems.add(addCollectionLogItems(262, 141), 0, 0);
		// The item group sits 146 + 32 = 178 px right of the panel edge, so it starts 32 px past
		// the 146-wide list and the two never overlap.
		add(addGroup(collectionLogItems), x + 16 + (146 + 32), y + headerHeight + 46 + 76);
	}

	@Override
	public String getName() {
		return "Collection Log";
	}

}
