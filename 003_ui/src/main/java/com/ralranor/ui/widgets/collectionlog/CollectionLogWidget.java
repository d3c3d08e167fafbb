/*
 * Builds a fixed collection log window: a closable frame, a total line, a name label, a progress
 * bar and kill count, five category tabs plus a separate seasonal tab, a selectable scroll list on
 * the left, a reward slot and a grouped item container on the right. init places every component
 * by adding an offset to one shared origin (x, y), so moving the window only means changing that
 * origin.
 */
package com.ralranor.ui.widgets.collectionlog;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.WidgetGroup;
import com.ralranor.ui.components.ItemContainerData;

public class CollectionLogWidget extends CustomWidget {

	public CollectionLogWidget() {
		super(132_000);
	}

	@Override
	public void init() {
		int x = 35, y = 25;
		add(addThemedClosableWindow(432, 284, false, false, false, getName()), x, y);
		add(addText("Total : 0/0 #", 0, 0xff981f), 10 + x, 11 + y);
		add(addText("Name#", 2, 0xff981f), 183 + x, 65 + y);
		add(addCustomizeableProgressBar(120, 15, true, false), 181 + x, 84 + y);
		add(addTextRight("Kills: 7580", 0, 0xff981f), x + 415, y + 87);

		String[] tabs = new String[] { "Monsters", "Zones", "Bosses", "Minigames", "Boxes" };

		for (int i = 0; i < 5; i++) {
			add(addDiagonalThemedDynamicButton(tabs[i], 0, 0xffb000, 70, 23), x + 7, 36 + y);
			// Each tab is 70 wide and x advances by 70, so the tabs sit edge to edge at 42, 112,
			// 182, 252 and 322.
			x += 70;
		}

		// The loop left x at 385, so it must be reset here or every later component would shift
		// 350 pixels right.
		x = 35;

		add(addText("Obtained:# ", 0, 0xff981f), x + 240, y + 86);
		add(addText("Reward: ", 2, 0xff981f), x + 250, y + 247);
		add(addItemContainer(1, 1, 1, 1, null, getName()), x + 305, y + 240);
		add(addScrollbarWithThemedClickableBoxes(getName() + "", 213, 144, 100, new String[] { "Select" }), x + 11, y + 63);

		WidgetGroup group = new WidgetGroup(224, 148, 1584);

		ItemContainerData data = new ItemContainerData(6, 30, 5, 5);

		data.put(new ItemContainerData.ItemContainerDataInfo(995, 41_514_541_515L));

		group.add(addCustomItemContainer(224, data), 0, 0);

		add(addGroup(group), x + 179, y + 102);

		// 35 + 7 + 350 = 392 is exactly where the fifth tab ends (322 plus its 70 width), so this
		// button lines up as a sixth tab.
		add(addDiagonalThemedDynamicButton("Seasonal", 0, 0xffb000, 70, 23), x + 7 + 350, 36 + y);

	}

	@Override
	public String getName() {
		return "Collection Log";
	}

}
