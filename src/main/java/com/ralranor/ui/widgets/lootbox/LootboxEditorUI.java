/*
 * Builds the lootbox editor: a themed closable window, a background panel, a grouped lootbox list,
 * a grouped rows area, and an overlay with the panel's exact bounds. Each part takes the current
 * id and then increments it.
 */
package com.ralranor.ui.widgets.lootbox;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.RSInterface;
import com.ralranor.ui.WidgetGroup;

/**
 * A widget that displays the lootbox editor.
 */
public class LootboxEditorUI extends CustomWidget {

	public LootboxEditorUI() {
		super(90814);
	}

	@Override
	public void init() {
		int x = 10;
		int y = 7;

		int headerHeight = 37;
		int middleHeader = 28;
		int rightHeader = 79;
		int padding = 16;

		add(addThemedClosableWindow(492, 320, false, false, false, getName()), x, y);

		add(RSInterface.lootboxEditorPanel(id++, 460, 230 + headerHeight), x + padding, y + headerHeight);

		//left panel with the lootbox list
		WidgetGroup lootboxEditorList = new WidgetGroup(120, 211, 211);
		// The list is 120x211 and placed at x 28, y 72, so it reaches y 283.
		lootboxEditorList.add(RSInterface.lootboxEditorList(id++, 120, 211), 0, 0);
		add(addGroup(lootboxEditorList),
				x + padding + 2,
				y + headerHeight + middleHeader);

		//main panel where drops are shown
		WidgetGroup lootboxEditorContainer = new WidgetGroup(296, 163, 163);
		lootboxEditorContainer.add(RSInterface.lootboxEditorRows(id++, 296, 163), 0, 0);
		// Rows start at x 10+16+2+2+143 = 173 and y 7+37+79 = 123. At 163 tall they end at 286,
		// inside the panel's bottom edge at 311.
		add(addGroup(lootboxEditorContainer),
				x + padding + 2 + 2 + 143,
				y + headerHeight + rightHeader);

		//overlay drawn over everything else
		add(RSInterface.lootboxEditorOverlay(id++, 460, 230 + headerHeight), x + padding, y + headerHeight);
	}

	@Override
	public String getName() {
		return "Lootbox Editor";
	}

}
