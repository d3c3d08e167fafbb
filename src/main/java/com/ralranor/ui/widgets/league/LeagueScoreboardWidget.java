/*
 * Builds the scoreboard page of the league window. It has the same three tab boxes and point total
 * as the other league pages, a ranked list of 50 striped rows under Rank, Points and Username
 * headers, and a list of 50 reward rows beside it. Each list is filled in a loop into its own
 * widget group, so row coordinates count from the group's corner. Each group is then placed just
 * under its header box.
 */
package com.ralranor.ui.widgets.league;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.WidgetGroup;
import com.ralranor.util.ColorUtils;

public class LeagueScoreboardWidget extends CustomWidget {

	public LeagueScoreboardWidget() {
		super(66_106);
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
		add(addTextRight("Points Earned: 100,000", 0, 0xffb000), x + 445, y + 44);

		add(addThemedBox(250, 225, false), x + 8, (y + 69));
		add(addThemedBox(45, 22, false, "Rank"), x + 8, (y + 69));
		// The header boxes sit end to end: Rank covers 8 to 53, Points 53 to 138 and Username 138
		// to 258, filling the 250-wide panel that starts at 8.
		add(addThemedBox(85, 22, false, "Points"), x + 45 + 8, (y + 69));
		add(addThemedBox(120, 22, false, "Username"), x + 130 + 8, (y + 69));

		int[] colors = { 0x383023, 0x5a5245, ColorUtils.lightenColor(0x3c382e, 1.1), 0x383023, 0x787169 };

		WidgetGroup listGroup = new WidgetGroup(232, 202, 1890);

		for (int row = 0; row < 50; row++) {
			int bgColorOuter = colors[0];
			int bgColorMid = colors[1];
			int bgColorInner = ColorUtils.lightenColor(0x3c382e, 1.1);

			// Even rows, starting with row 0, get every stripe color lightened once more, so row
			// shades alternate light and dark.
			if (row % 2 == 0) {
				bgColorOuter = ColorUtils.lightenColor(bgColorOuter);
				bgColorMid = ColorUtils.lightenColor(bgColorMid);
				bgColorInner = ColorUtils.lightenColor(bgColorInner);
			}
			// Rows are 22 tall on a 22 stride starting at 1, so row 49 spans 1079 to 1101.
			listGroup.add(addThemedBox(232, 22, true, new int[] { bgColorOuter, bgColorMid, bgColorInner }), 0, 1 + row * 22);
			// Measured from the group's left edge at x + 8, the x positions 20 and 87 fall near
			// the middles of the Rank span (0 to 45) and the Points span (45 to 130).
			listGroup.add(addCenteredText("#", 0, 0xffffff), 20, 6 + row * 22);
			listGroup.add(addCenteredText("110,021", 0, 0xffffff), 87, 6 + row * 22);
			listGroup.add(addCenteredText("Sample Player", 0, 0xffffff), 175, 6 + row * 22);
		}

		add(addGroup(listGroup), x + 8, y + 90);

		add(addThemedBox(180, 195, false), x + 260, (y + 69));
		add(addThemedBox(180, 25, false, "Rewards"), x + 260, y + 69);

		WidgetGroup dropGroup = new WidgetGroup(160, 168, 1760);

		// This uses the same striping as the rank list, but rows are 35 tall so each one fits an
		// item container.
		for (int row = 0; row < 50; row++) {
			int bgColorOuter = colors[0];
			int bgColorMid = colors[1];
			int bgColorInner = ColorUtils.lightenColor(0x3c382e, 1.1);

			if (row % 2 == 0) {
				bgColorOuter = ColorUtils.lightenColor(bgColorOuter);
				bgColorMid = ColorUtils.lightenColor(bgColorMid);
				bgColorInner = ColorUtils.lightenColor(bgColorInner);
			}

			dropGroup.add(addThemedBox(160, 35, true, new int[] { bgColorOuter, bgColorMid, bgColorInner }), 0, 1 + row * 35);
			dropGroup.add(addText("R#", 1, 0xffffff), 7, 11 + row * 35);
			dropGroup.add(addItemContainer(3, 1, 9, 1, null, getName()), 37, 3 + row * 35);
		}

		// Rows start at 1 inside the group, so the first reward row begins at y + 94, right where
		// the 25-tall Rewards header that starts at y + 69 ends.
		add(addGroup(dropGroup), x + 261, y + 93);
		add(addCenteredText("Rewards will be given to the\\nWinners after the event ends!", 0, 0xffd412), x + 350, y + 270);

	}

	@Override
	public String getName() {
		return "League Master Scoreboard";
	}

}
