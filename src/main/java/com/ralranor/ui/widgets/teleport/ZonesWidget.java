package com.ralranor.ui.widgets.teleport;

import com.ralranor.ui.CustomWidget;

/**
 * A widget that shows Aragon teleports while naming the widget as "Zones".
 */
public class ZonesWidget extends CustomWidget {

	public ZonesWidget() {
		super(94700);
	}

	@Override
	public void init() {
		// This reuses the teleport layout, so any change to TeleportationPanel.layout changes this
		// widget too.
		TeleportationPanel.layout(this, getName());
	}

	@Override
	public String getName() {
		return "Aragon Zones";
	}

}
