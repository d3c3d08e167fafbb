/*
 * Shows a closable 472x315 window at (20, 10) containing a 440x262 campaign widget inset by (16,
 * 37).
 */
package com.ralranor.ui.widgets;

import com.ralranor.ui.CustomWidget;

public class DonatorCampaignWidget extends CustomWidget {

	public DonatorCampaignWidget() {
		super(81423);
	}

	@Override
	public void init() {

		final int X = 20;
		final int Y = 10;

		add(addThemedClosableWindow(472, 315, false, false, false, getName()), X, Y);

		add(addCampaignWidget(440, 262), X + 16, Y + 37);
	}

	@Override
	public String getName() {
		return "Donation Campaign";
	}
}
