package com.ralranor.ui.widgets.teleport;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.RSInterface;
import com.ralranor.ui.WidgetGroup;

/**
 * A widget that displays the teleportation panel.
 * It contains the main panel, a teleport list and a model viewer.
 */
public class TeleportationPanel extends CustomWidget {

	public TeleportationPanel() {
		super(125449);
	}

	@Override
	public void init() {
		layout(this, getName());
	}

	/**
	 * This is shared with ZonesWidget, so both widgets get the same layout and only the title
	 * differs.
	 */
	static void layout(CustomWidget widget, String title) {
		int x = 10;
		int y = 7;

		widget.add(widget.addThemedClosableWindow(492, 320, false, false, false, title), x, y);

		//the list is linked to the panel, so remember the id the panel is created with
		int panelId = widget.id;
		RSInterface panel = widget.addTeleportPanel(460, 267, -1);
		widget.add(panel, x + 16, y + 37);

		//left panel with the teleport list
		WidgetGroup teleportList = new WidgetGroup(174, 195, 195);
		teleportList.add(widget.addTeleportList(174, 195, panelId), 0, 0);
		widget.add(widget.addGroup(teleportList), x + 16 + 3, y + 37 + 46);

		//add model resizeable
		RSInterface model = widget.addNPCResizeable(-1, 124, 128);
		model.setDoNotDraw(true);
		model.previewFit = true;
		panel.linkedId = model.id;
		widget.add(model, x + 16 + 204, y + 37 + 104);
	}

	@Override
	public String getName() {
		return "Teleports";
	}

}
