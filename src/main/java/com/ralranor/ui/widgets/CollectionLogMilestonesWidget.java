/*
 * Builds a closable window holding a 460x267 milestone panel and a scrollable 262x217 milestone
 * grid placed 178 px across and 48 px down inside it.
 */
package com.ralranor.ui.widgets;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.RSInterface;
import com.ralranor.ui.WidgetGroup;

public class CollectionLogMilestonesWidget extends CustomWidget {

	public CollectionLogMilestonesWidget() {
		super(80022);
	}

	@Override
	public void init() {

		final int X = 10;
		final int Y = 7;

		add(addThemedClosableWindow(492, 320, false, false, false, getName()), X, Y);

		// id++ passes the current child id and then advances it, so the panel and grid receive
		// consecutive ids.
		add(RSInterface.milestonePanel(id++, 460, 267), X + 16, Y + 37);

		final WidgetGroup milestoneGroup = new WidgetGroup(262, 217, 217);
		milestoneGroup.add(RSInterface.milestoneGrid(id++, 262, 217), 0, 0);
		add(addGroup(milestoneGroup), X + 16 + 178, Y + 37 + 48);
	}

	@Override
	public String getName() {
		return "Collection Log";
	}
}
