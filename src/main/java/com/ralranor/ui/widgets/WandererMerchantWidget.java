/*
 * Lays out a closable task window whose body is one widget group holding five identical task
 * blocks followed by a bonus reward block. Each task block is stacked by adding task * 130 to
 * fixed offsets inside the group. The group is then placed once, relative to the window origin.
 */
package com.ralranor.ui.widgets;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.RSInterface;
import com.ralranor.ui.WidgetGroup;

public class WandererMerchantWidget extends CustomWidget {

	public WandererMerchantWidget() {
		super(95_075);
	}

	@Override
	public void init() {
		int x = 15;
		int y = 20;
		add(addThemedClosableWindow(485, 300, false, false, false, getName()), x, y);
		WidgetGroup group = new WidgetGroup(456, 263, 748);
		// Blocks are 130 apart and the outer box is 125 tall, which leaves a 5 pixel gap; task 2,
		// for example, spans 265 to 390.
		for (int task = 0; task < 5; task++) {
			group.add(addThemedBox(440, 125, false), 2, 5 + task * 130);
			group.add(addThemedBox(440, 25, false), 2, 5 + task * 130);
			// This strip starts at 105, so at 25 tall it ends at 130, flush with the bottom of the
			// 125-tall box that starts at 5.
			group.add(addThemedBox(440, 25, false), 2, 105 + task * 130);
			group.add(addText("Task Difficulty - # " + task, 0), 10, 12 + task * 130);
			group.add(addText("Upon completing all of the tasks you'll receive 1,850 Wanderer Tokens.#", 0), 10, 112 + task * 130);
			group.add(addProgressBar(439, 18, 2, 4), 6, 84 + task * 130);
			group.add(addItemContainer(1, 1, 1, 1, null, getName()), 15, 37 + task * 130);
			RSInterface.fill(id - 1);
			group.add(addText(getName() + "#", 1), 55, 45 + task * 130);
			group.add(addThemedDynamicButton("Hand-in", 0, 0xffb000, 64, 32), 365, 38 + task * 130);
			group.add(addThemedDynamicButton("Change", 0, 0xffb000, 64, 32), 298, 38 + task * 130);

		}

		// The last task block ends at 5 + 4 * 130 + 125 = 650, so starting the bonus block at 655
		// keeps the same 5 pixel gap.
		group.add(addThemedBox(440, 75, false), 2, 655);
		group.add(addThemedBox(440, 25, false), 2, 655);
		group.add(addText("Completing all tasks will give a bonus reward:", 0), 10, 662);
		group.add(addItemContainer(1, 1, 1, 1, null, getName()), 15, 687);
		RSInterface.fill(id - 1);
		group.add(addText(getName(), 0), 55, 698);

		add(addGroup(group), x + 10, y + 33);

	}

	@Override
	public String getName() {
		return "Wanderer Merchant Tasks - #";
	}

}
