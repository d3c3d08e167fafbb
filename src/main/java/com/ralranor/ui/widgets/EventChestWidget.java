/*
 * Builds a two-tier event chest window. It has tier buttons, a scrollable item grid, single-slot
 * item containers for prize and roll display, a progress bar, and text lines for progress and roll
 * counts. It overrides addScrollbarWithItem to make a scroll frame containing one item group whose
 * slots can be auto-filled.
 */
package com.ralranor.ui.widgets;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.RSInterface;

public class EventChestWidget extends CustomWidget {

	public EventChestWidget() {
		super(123710);
	}

	@Override
	public void init() {

		final int X = 20;
		final int Y = 10;

		add(addThemedClosableWindow(464, 315, false, false, false, getName()), X, Y);

		add(addDiagonalThemedDynamicButton("Tier I", 0, 0xF0AE1B, 95, 30), X + 10, Y + 35);
		add(addDiagonalThemedDynamicButton("Tier II", 0, 0xF0AE1B, 95, 30), X + 105, Y + 35);

		add(textWrapperWithIcons("{icon=1152} Active until: @yel@November 7th, 2026", 120, 25, 2, 0xF0AE1B, false, -1), X + 210, Y + 38);

		add(addThemedBox(444, 165, true), X + 10, Y + 58);

		// The override sets scrollMax to 38 * 4 = 152, and setScrollMax then replaces it with 560
		// for a 160-high, 424-wide view.
		add(addScrollbarWithItem(8, 4, 18, 4, null, 160, 424, true).setScrollMax(560), X + 12, Y + 60);

		add(addThemedBox(38, 38, true), X + 10, Y + 225);

		add(addItemContainer(1, 1, 1, 1, null, getName()), X + 14, Y + 229);
		// id - 1 is the last id handed out, so fill targets the container created just above.
		RSInterface.fill(id - 1);

		add(addText("Tier I Prize", 2), X + 50, Y + 227);
		add(addText("Roll all of the items in\\nthe tier for a prize!", 0), X + 50, Y + 227 + 15);

		add(addThemedDynamicButton("Event Guide", 1, 0xFFB000, 105, 35), X + 10, Y + 225 + 43);

		add(addThemedBox(3, 73, true), X + 165, Y + 229);

		add(addThemedDynamicButton("Roll", 1, 0xFFD412, 62, 38), X + 165 + 10, Y + 225);

		add(addThemedBox(38, 38, true), X + 165 + 78, Y + 225);
		add(addItemContainer(1, 1, 1, 1, null, getName()), X + 165 + 82, Y + 229);
		RSInterface.fill(id - 1);

		add(addThemedBox(38, 38, true), X + 165 + 201, Y + 225);
		add(addItemContainer(1, 1, 1, 1, null, getName()), X + 165 + 205, Y + 229);
		RSInterface.fill(id - 1);

		add(addThemedBox(38, 38, true), X + 165 + 251, Y + 225);
		add(addCenteredText("?", 2, 0xFFD412), X + 165 + 270, Y + 225 + 13);
		add(addItemContainer(1, 1, 1, 1, null, getName()), X + 165 + 255, Y + 229);

		add(addCustomizeableProgressBar(278, 16, true, true, new int[] {0xE0AE18}, new int[] {0x7D7D7D}), X + 165 + 10, Y + 225 + 43);

		add(addCenteredText("0% (371,000 tokens left)", 0, 0), X + 165 + 10 + 139, Y + 225 + 41 + 5);

		add(addCenteredText("@yel@1 / 107 rolls @or1@(3,500 / 371,000 tokens)", 0), X + 165 + 10 + 139, Y + 225 + 61 + 5);

	}

	@Override
	public RSInterface addScrollbarWithItem(int w, int h, int x, int y, String[] action, int scrollHeight, int scrollWidth, boolean autofill) {

		// Prints the scroll container's id to standard output on every build.
		System.out.println(getName() + " scroll item container: " + id);
		RSInterface scroll = RSInterface.addInterface(id);
		scroll.id = id;
		id++;
		scroll.totalChildren(1);
		scroll.height = scrollHeight;
		scroll.width = scrollWidth;
		// 38 px per grid row; the caller can replace this value afterwards.
		scroll.scrollMax = 38 * h;

		RSInterface item = RSInterface.addToItemGroupWidget(id, w, h, x, y, action != null, "", "", "");

		/** Auto fill if neccessary **/
		if (autofill) {
			// Autofill puts the same item id in every slot with an Integer.MAX_VALUE stack.
			for (int i = 0; i < item.inv.length; i++) {
				item.inv[i] = 996;
				item.invStackSizes[i] = Integer.MAX_VALUE;
			}
		}

		/** Set items actions **/
		item.actions = new String[5];
		// Five action slots start null. An action array longer than five would throw
		// ArrayIndexOutOfBoundsException at the copy below.
		for (int i = 0; i < item.actions.length; i++) {
			item.actions[i] = null;
		}
		if (action != null) {
			for (int i = 0; i < action.length; i++) {
				item.actions[i] = action[i];
			}
		}

		// The item group is placed at (25, 5 + y) inside the scroll frame. The second id++ means
		// this method uses two ids, so the next component receives a fresh one.
		RSInterface.setBounds(id, 25, 5 + y, 0, scroll);
		id++;

		return scroll;
	}

	@Override
	public String getName() {
		return "Halloween Event";
	}
}
