/*
 * Builds the slayer instance window: a themed closable window, a 460x267 panel, a grouped NPC list
 * on the left, and an NPC model preview whose id the panel stores in linkedId.
 */
package com.ralranor.ui.widgets.instances;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.RSInterface;
import com.ralranor.ui.WidgetGroup;

/**
 * A widget that displays the slayer monsters instances
 */
public class SlayerMonstersInstanceWidget extends CustomWidget {

	public SlayerMonstersInstanceWidget() {
		super(94425);
	}

	@Override
	public void init() {
		int x = 10;
		int y = 7;

		add(addThemedClosableWindow(492, 320, false, false, false, getName()), x, y);

		RSInterface panel = RSInterface.slayerInstancePanel(id++, 460, 267);
		add(panel, x + 16, y + 37);

		//left panel with the npc list
		WidgetGroup instanceList = new WidgetGroup(146, 237, 237);
		instanceList.add(RSInterface.slayerInstanceList(id++, 146, 237), 0, 0);
		// The list starts at x 28 and y 72 and is 237 tall, so it ends at 309, just above the
		// panel's bottom edge at 44+267 = 311.
		add(addGroup(instanceList),
				x + 16 + 2,
				y + 37 + 28);

		//add model resizeable
		RSInterface model = addNPCResizeable(-1, 136, 126);
		model.setDoNotDraw(true);
		model.previewFit = true;
		panel.linkedId = model.id;
		add(model, x + 16 + 176, y + 37 + 26);
	}

	@Override
	public String getName() {
		return "Slayer Instance";
	}

}
