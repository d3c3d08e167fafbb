/*
 * Builds the rewards page of a three-tab league window: the tab boxes, a point total, a progress
 * bar, and a horizontally scrolling strip of ten reward columns. The columns are drawn into one
 * widget group at a stride of 68. That group is then placed inside the framed area, below the
 * banner box.
 */
package com.ralranor.ui.widgets.league;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.RSInterface;
import com.ralranor.ui.WidgetGroup;

public class LeagueRewardsWidget extends CustomWidget {

	public LeagueRewardsWidget() {
		super(72_287);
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
		add(addProgressBar(442, 27, 0, 167_456), x + 7, y + 70);
		add(addThemedBox(432, 194, false), x + 8, y + 100);
		add(addThemedBox(432, 22, false, "Reach each point threshold to receive the rewards"), x + 8, y + 100);

		WidgetGroup dropGroup = new WidgetGroup(428, 154, 690);
		// Each column is 65 wide on a 68 stride, which leaves 3 pixels between columns.
		for (int column = 0; column < 10; column++) {
			dropGroup.add(addBox(65, 25, 2, 16425120, 2893344, 55, 10363683, 105), 5 + column * 68, 1);
			dropGroup.add(addBox(65, 125, 2, 16425120, 2893344, 55, 10363683, 105), 5 + column * 68, 25);
			// 37 is 5 plus about half of the 65-wide box, so the label centers over its column.
			dropGroup.add(addCenteredText("#", 1, 0xffffff), 37 + column * 68, 6);
			dropGroup.add(addItemContainer(1, 3, 4, 7, null, getName()), 22 + column * 68, 29);
			RSInterface.fill(id - 1);
		}
		// The strip is wider than the group's 428 width: the last column ends at 5 + 9 * 68 + 65 =
		// 682, within the group's third argument of 690. That is why the group is placed with side
		// scrolling turned on.
		add(addGroup(dropGroup).setSideScroll(true), x + 10, y + 122);

	}

	@Override
	public String getName() {
		return "League Master Rewards";
	}

}
