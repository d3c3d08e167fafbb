/*
 * Builds a drop table window. It has a 460x267 panel, a scrollable 120x237 list on the left, a
 * scrollable 296x138 row table on the right, and a hidden 42x42 NPC preview near the panel's top
 * edge.
 */
package com.ralranor.ui.widgets;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.RSInterface;
import com.ralranor.ui.WidgetGroup;

public class DropTableWidget extends CustomWidget {

	public DropTableWidget() {
		super(73072);
	}

	@Override
	public void init() {

		final int X = 10;
		final int Y = 7;

		add(addThemedClosableWindow(492, 320, false, false, false, getName()), X, Y);

		final RSInterface panel = RSInterface.dropTablePanel(id++, 460, 267);
		add(panel, X + 16, Y + 37);

		final WidgetGroup leftGroup = new WidgetGroup(120, 237, 237);
		leftGroup.add(RSInterface.dropTableList(id++, 120, 237), 0, 0);
		add(addGroup(leftGroup), X + 16 + 2, Y + 37 + 28);

		final WidgetGroup rightGroup = new WidgetGroup(296, 138, 138);
		rightGroup.add(RSInterface.dropTableRows(id++, 296, 138), 0, 0);
		add(addGroup(rightGroup), X + 16 + 147, Y + 37 + 86);

		// The preview must exist before panel.linkedId is set, because the panel stores the
		// preview's id. It starts undrawn, with previewFit enabled.
		final RSInterface preview = addNPCResizeable(-1, 42, 42);
		preview.setDoNotDraw(true);
		preview.previewFit = true;
		panel.linkedId = preview.id;
		add(preview, X + 16 + 148, Y + 37 + 2);
	}

	@Override
	public String getName() {
		return "Drop Table";
	}
}
