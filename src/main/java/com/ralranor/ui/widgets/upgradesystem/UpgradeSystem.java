package com.ralranor.ui.widgets.upgradesystem;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.WidgetGroup;

/**
 * A widget that displays the upgrade system.
 * It contains the main panel, an upgrade list and an ingredients section.
 */
public class UpgradeSystem extends CustomWidget {

	public UpgradeSystem() {
		super(64401);
	}

	@Override
	public void init() {
		int x = 10;
		int y = 7;

		add(addThemedClosableWindow(492, 320, false, false, false, getName()), x, y);

		add(addUpgradePanel(460, 230 + 37), x + 16, y + 37);

		//left panel with the upgrade list
		WidgetGroup upgradeList = new WidgetGroup(174, 164 + 3, 164 + 3);
		// The group and the list both use a height of 164 + 3 = 167, so the scroll height matches
		// the content.
		upgradeList.add(addUpgradeList(174, 164 + 3), 0, 0);
		add(addGroup(upgradeList), x + 16 + 3, y + 37 + 64);

		//add container half where ingredients are displayed
		WidgetGroup upgradeIngredients = new WidgetGroup(234, 78, 78);
		upgradeIngredients.add(addUpgradeIngredients(234, 78), 0, 0);
		// The ingredients group starts 206 px right of the panel edge, just past the 3 + 174 px
		// list, and 130 px under the header.
		add(addGroup(upgradeIngredients), x + 16 + 206, y + 37 + 130);
	}

	@Override
	public String getName() {
		return "Upgrade Handler";
	}

}
