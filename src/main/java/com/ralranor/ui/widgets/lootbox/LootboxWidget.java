/*
 * Builds the box opening window: a themed closable window, a 460x267 background panel, and a
 * 436x125 grouped item grid placed inside that panel.
 */
package com.ralranor.ui.widgets.lootbox;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.RSInterface;
import com.ralranor.ui.WidgetGroup;

/**
 * A widget that displays the lootbox widget.
 * It contains the main panel and a scrollable item grid.
 */
public class LootboxWidget extends CustomWidget {

	public LootboxWidget() {
		super(90478);
	}

	@Override
	public void init() {
		int x = 10;
		int y = 7;

		int headerHeight = 37;
		int middleHeader = 116;
		int padding = 16;

		add(addThemedClosableWindow(492, 320, false, false, false, getName()), x, y);

		add(RSInterface.lootboxPanel(id++, 460, 230 + headerHeight), x + padding, y + headerHeight);

		WidgetGroup lootboxGrid = new WidgetGroup(436, 125, 125);
		lootboxGrid.add(RSInterface.lootboxGrid(id++, 436, 125), 0, 0);
		// The grid sits at x 10+16+3 = 29 and y 7+37+116 = 160. It reaches x 465 and y 285, inside
		// the panel's edges at 486 and 311.
		add(addGroup(lootboxGrid), x + padding + 3, y + headerHeight + middleHeader);
	}

	@Override
	public String getName() {
		return "Open Box";
	}

}
