/*
 * Builds the perk manager: a themed window with a filter bar of two dropdowns and two check boxes,
 * above a scrolling grid of perk cards, two across and 25 down.
 */
package com.ralranor.ui.widgets;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.WidgetGroup;
import com.ralranor.ui.components.dropdown.Dropdown;
import com.ralranor.util.ColorUtils;

public class PerkShopWidget extends CustomWidget {
    public PerkShopWidget() { super(123742); }
    @Override
    public void init() {
        int x = 10, y = 10;

        final int ROWS = 25;
        final int COLUMNS = 2;

        add(addThemedClosableWindow(484, 315, false, false, false, getName()), x, y);

        add(addThemedBox(460, 60, false), x+10, y+38);
        add(addText("Filter", 0), x+69, y+45);
        add(dropdownMenu(110, 0, new String[]{"All", "PvM", "Minigames", "Raids", "Elite PvM"}, Dropdown.GENERAL_USAGE_FILTER, new int[]{0x383023, 0x5A5245, ColorUtils.lightenColor(0x3C382E, 1.1), 0x3C382E, 0x787169}, true), x+29, y+60);
        add(addText("Sort by", 0), x+159, y+45);
        add(dropdownMenu(110, 0, new String[]{"None", "Lowest-Highest", "Highest-Lowest"}, Dropdown.GENERAL_USAGE_FILTER, new int[]{0x383023, 0x5A5245, ColorUtils.lightenColor(0x3C382E, 1.1), 0x3C382E, 0x787169}, true), x+139, y+60);
        add(addCheckBox("Purchaseable Only", true), x+410, y+43);
        add(addCheckBox("Purchased Only", true), x+410, y+68);

        // 444 by 200 viewport; 25 rows at 88 pixels each need 2200, within the 3500 passed.
        WidgetGroup group = new WidgetGroup(444, 200, 3500);

        int yPos = 0, rewards = 0;
        // Each card is 220 by 85, stepped 222 across and 88 down, so the second column starts at x
        // 222.
        for (int y1 = 0; y1 < ROWS; y1++) {
            int xPos = 0;
            for (int x1 = 0; x1 < COLUMNS; x1++) {
                group.add(addThemedBox(220, 85, true).setBoxHoverAble(true), xPos, yPos);

                group.add(addSprite("Interfaces/Perks/P", 10835), xPos+7, yPos+7);

                // rewards counts cards across both loops, so the buttons get ids 8521 to 8570, one
                // per card.
                group.add(addConfigButton("Handle Perk", 1077, 1230, 5, 1, 8521+rewards), xPos+45, yPos+16);

                // Every card gets the same sprite, title and description text.
                group.add(addCenteredText("Total Annihilation III#", 1, 0xA9A9A9), xPos+134, yPos+12);
                group.add(addWrappedText("Apply effect of the rejuvenation pool when teleporting to the Donator Zone or Completionist's Guild. (500 points)", 0, 0xC9A96A, 210, 11), xPos+7, yPos+38);

                xPos += (220+2);

                rewards += 1;
            }
            yPos += (85+3);
        }

        add(addGroup(group), x+10, y+97+10);
    }
    @Override public String getName() { return "Perk Manager"; }
}
