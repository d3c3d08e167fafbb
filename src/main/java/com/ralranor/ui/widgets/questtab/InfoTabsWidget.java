/*
 * Builds the quest tab's info panel: a 188x253 background, a grouped 171x201 rows list, and a
 * 44x58 character preview. Each is built with the current id before the id increments.
 */
package com.ralranor.ui.widgets.questtab;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.RSInterface;
import com.ralranor.ui.WidgetGroup;

/**
 * A widget that contains the panel with tabs on the quest tab
 */
public class InfoTabsWidget extends CustomWidget {

	public InfoTabsWidget() {
		super(52773);
	}

	@Override
	public void init() {
		add(RSInterface.questTabPanel(id++, 188, 253), 0, 0);

		WidgetGroup questTabList = new WidgetGroup(171, 201, 201);
		questTabList.add(RSInterface.questTabRows(id++, 171, 201), 0, 0);
		// Placed at y 52, the 201-tall list ends at 253, exactly the panel's bottom edge.
		add(addGroup(questTabList), 0, 52);

		RSInterface questTabCharacter = RSInterface.addCharWidget(id++);
		questTabCharacter.width = 44;
		questTabCharacter.height = 58;
		questTabCharacter.previewFit = true;
		add(questTabCharacter, 12, 34);

	}

	@Override
	public String getName() {
		return "Info Widget";
	}

}
