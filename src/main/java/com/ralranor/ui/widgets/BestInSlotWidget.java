/*
 * Lays out a closable 492x320 window at (10, 7). A 460x267 best-in-slot panel is inset by (16,
 * 37). A scrollable 184x190 slot list sits a further (112, 75) inside that panel.
 */
package com.ralranor.ui.widgets;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.WidgetGroup;

public class BestInSlotWidget extends CustomWidget {

	public BestInSlotWidget() {
		super(100000);
	}

	@Override
	public void init() {

		final int X = 10;
		final int Y = 7;

		add(addThemedClosableWindow(492, 320, false, false, false, getName()), X, Y);

		add(addBestInSlotWidget(460, 267), X + 16, Y + 37);

		final WidgetGroup bisSlotList = new WidgetGroup(184, 190, 190);
		bisSlotList.add(addBestInSlotList(184, 190), 0, 0);
		add(addGroup(bisSlotList), X + 16 + 112, Y + 37 + 75);
	}

	@Override
	public String getName() {
		return "Best in Slot";
	}
}
