/*
 * Builds the tasks page of the league window: the shared three tab boxes and point total, a column
 * of seven category buttons, and a task list with a hide-completed checkbox. The list holds 150
 * striped rows, each with a title, a reward line and a small progress bar. All rows are drawn into
 * one widget group, which is placed below the list header.
 */
package com.ralranor.ui.widgets.league;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.WidgetGroup;
import com.ralranor.util.ColorUtils;

public class LeagueTasksWidget extends CustomWidget {

	public LeagueTasksWidget() {
		super(81_450);
	}

	@Override
	public void init() {
		int x = 32;
		int y = 15;
		add(addThemedClosableWindow(450, 305, false, false, false, getName()), x, y);

		add(addClickableThemedBox(105, 28, false, "Tasks", "View Tasks")
				.setDiagonal(true).setBoxHoverAble(true), x + 4, y + 36);
		add(addClickableThemedBox(105, 28, false, "Rewards", "View Rewards")
				.setDiagonal(true).setBoxHoverAble(true), x + 110, y + 36);
		add(addClickableThemedBox(105, 28, false, "Scoreboard", "View Scoreboard")
				.setDiagonal(true).setBoxHoverAble(true), x + 216, y + 36);
		add(addThemedHorizontalSeparator(444), x + 3, y + 62);
		add(addTextRight("Points Earned: 100,000#", 0, 0xffb000), x + 445, y + 44);

		add(addThemedBox(150, 225, false), x + 8, (y + 69));
		add(addThemedBox(150, 22, false, "Categories"), x + 8, (y + 69));

		int index = 0;

		String[] categories = new String[] { "Drops", "Kills", "Upgrades", "Minigames", "Globals", "Opennings", "Misc" };
		for (String category : categories) {
			// Buttons are 25 tall on a 28 stride, so the seventh one (index 6) runs from y + 261
			// to y + 286, inside the Categories panel that spans y + 69 to y + 294.
			add(addThemedDynamicButton(category, 0, 0xffb000, 132, 25), x + 15, (y + 93 + index * 28));
			index++;
		}

		add(addThemedBox(280, 225, false), x + 160, (y + 69));
		add(addThemedBox(280, 25, false), x + 160, (y + 69));
		add(addText("League Tasks", 0), x + 210, y + 76);
		add(addCheckBox("Hide Completed?", 19, 19), x + 325, y + 72);

		int[] colors = { 0x383023, 0x5a5245, ColorUtils.lightenColor(0x3c382e, 1.1), 0x383023, 0x787169 };

		// The third argument is where the last row ends: row 149 starts at 1 + 149 * 35 = 5216 and
		// is 35 tall, so it reaches 5251, which is 1 + 150 * 35.
		WidgetGroup dropGroup = new WidgetGroup(261, 198, 1 + 150 * 35);

		for (int row = 0; row < 150; row++) {
			int bgColorOuter = colors[0];
			int bgColorMid = colors[1];
			int bgColorInner = ColorUtils.lightenColor(0x3c382e, 1.1);

			// Even rows get each stripe color lightened once more, which makes the rows alternate
			// in shade.
			if (row % 2 == 0) {
				bgColorOuter = ColorUtils.lightenColor(bgColorOuter);
				bgColorMid = ColorUtils.lightenColor(bgColorMid);
				bgColorInner = ColorUtils.lightenColor(bgColorInner);
			}
			dropGroup.add(addThemedBox(262, 35, true, new int[] { bgColorOuter, bgColorMid, bgColorInner }), 0, 1 + row * 35);
			dropGroup.add(addText("Complete Supreme Nex Collection Log 1st", 1, 0xf0ae1b), 7, 5 + row * 35);
			dropGroup.add(addText("Reward: 150 Points", 0, 0xc0c777), 7, 19 + row * 35);
			dropGroup.add(addProgressBar(70, 9), 196, 23 + row * 35);
		}

		// x + 161 sits one pixel inside the 280-wide list panel at x + 160, and y + 93 with the
		// rows' 1 pixel offset starts the list at y + 94, right under the 25-tall header.
		add(addGroup(dropGroup), x + 161, y + 93);

	}

	@Override
	public String getName() {
		return "League Master Tasks";
	}

}
