/*
 * Builds a tab with no window frame. A header sits at (5, 0), a 188x56 panel at the origin, and a
 * scrollable 171x195 table of rows starts at y 58, just below the panel's 56 px height.
 */
package com.ralranor.ui.widgets;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.RSInterface;
import com.ralranor.ui.WidgetGroup;

public class DropRateTabWidget extends CustomWidget {

	public DropRateTabWidget() {
		super(73067);
	}

	@Override
	public void init() {

		final RSInterface panel = RSInterface.dropRatePanel(id++, 188, 56);

		final WidgetGroup tableGroup = new WidgetGroup(171, 195, 195);
		tableGroup.add(RSInterface.dropRateRows(id++, 171, 195), 0, 0);
		final RSInterface tableScroll = addGroup(tableGroup);

		add(addHeader(165, 42, HeaderStyle.CUSTOM, 6), 5, 0);
		add(panel, 0, 0);
		add(tableScroll, 0, 58);
	}

	@Override
	public String getName() {
		return "Drop Rate";
	}
}
