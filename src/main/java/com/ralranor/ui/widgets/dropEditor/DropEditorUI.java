/*
 * Builds the drop table editor: a themed closable window, a background panel, an NPC list group on
 * the left and a drop rows group on the right. Each part takes the current id and then increments
 * it, so their ids stay distinct.
 */
package com.ralranor.ui.widgets.dropEditor;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.RSInterface;
import com.ralranor.ui.WidgetGroup;

/**
 * A widget that displays the drop table editor.
 */
public class DropEditorUI extends CustomWidget {

	public DropEditorUI() {
		super(80914);
	}

	@Override
	public void init() {
		int x = 10;
		int y = 7;

		int headerHeight = 37;
		int middleHeader = 28;
		int rightHeader = 62;
		int padding = 16;

		add(addThemedClosableWindow(492, 320, false, false, false, getName()), x, y);

		RSInterface panel = RSInterface.dropEditorPanel(id++, 460, 230 + headerHeight);
		add(panel, x + padding, y + headerHeight);

		//left panel with the npc list
		WidgetGroup dropEditorList = new WidgetGroup(120, 237, 237);
		dropEditorList.add(RSInterface.dropEditorList(id++, 120, 237), 0, 0);
		add(addGroup(dropEditorList),
				x + padding + 2,
				y + headerHeight + middleHeader);

		//main panel where drops are shown
		WidgetGroup npcDropContainer = new WidgetGroup(296, 146, 146);
		npcDropContainer.add(RSInterface.dropEditorRows(id++, 296, 146), 0, 0);
		// Rows start at x 10+16+2+2+143 = 173 and y 7+37+62 = 106, to the right of the 120-wide
		// list, which spans x 28 to 148.
		add(addGroup(npcDropContainer),
				x + padding + 2 + 2 + 143,
				y + headerHeight + rightHeader);
	}

	@Override
	public String getName() {
		return "Drop Table Editor";
	}

}
