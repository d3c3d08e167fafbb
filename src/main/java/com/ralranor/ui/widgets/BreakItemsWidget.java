/*
 * Builds a closable 492x320 window at (10, 7) with a 460x267 break panel inset by (16, 37). Two
 * scroll groups sit inside it: a 120x237 rail on the left and a 288x160 grid on the right.
 */
package com.ralranor.ui.widgets;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.WidgetGroup;

public class BreakItemsWidget extends CustomWidget {

	public BreakItemsWidget() {
		super(21119);
	}

	@Override
	public void init() {

		final int X = 10;
		final int Y = 7;

		add(addThemedClosableWindow(492, 320, false, false, false, getName()), X, Y);

		add(addBreakPanel(460, 267), X + 16, Y + 37);

		final WidgetGroup groupLeft = new WidgetGroup(120, 237, 237);
		groupLeft.add(addBreakRail(120, 237), 0, 0);
		add(addGroup(groupLeft), X + 16 + 2, Y + 37 + 28);

		// The grid starts 149 px into the panel, to the right of the 120-wide rail placed at
		// offset 2.
		final WidgetGroup groupRight = new WidgetGroup(288, 160, 160);
		groupRight.add(addBreakGrid(288, 160), 0, 0);
		add(addGroup(groupRight), X + 16 + 149, Y + 37 + 46);
	}

	@Override
	public String getName() {
		return "Break Anvil";
	}
}
