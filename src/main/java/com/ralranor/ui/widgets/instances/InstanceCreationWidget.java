/*
 * Builds the instance creation window: a themed closable window, a 460x267 panel, and an NPC model
 * preview that the panel links to by id.
 */
package com.ralranor.ui.widgets.instances;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.RSInterface;

/**
 * A widget that displays the panel to create instances
 */
public class InstanceCreationWidget extends CustomWidget {

	public InstanceCreationWidget() {
		super(75000);
	}

	@Override
	public void init() {
		int x = 10;
		int y = 7;

		add(addThemedClosableWindow(492, 320, false, false, false, getName()), x, y);

		RSInterface instancePanel = addInstancePanel(460, 267);
		add(instancePanel, x + 16, y + 37);

		RSInterface model = addNPCResizeable(-1, 124, 118);
		model.setDoNotDraw(true);
		model.previewFit = true;
		// The preview sits at x 10+16+316 = 342 and y 7+37+22 = 66, inside the panel's area.
		instancePanel.linkedId = model.id;
		add(model, x + 16 + 316, y + 37 + 22);
	}

	@Override
	public String getName() {
		return "Instance";
	}

}
