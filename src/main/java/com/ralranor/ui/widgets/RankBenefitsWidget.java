/*
 * Opens a themed 484 by 315 closable window titled by getName and fills it with a 452 by 262 rank
 * benefits panel, inset 16 across and 37 down.
 */
package com.ralranor.ui.widgets;

import com.ralranor.ui.CustomWidget;

public class RankBenefitsWidget extends CustomWidget {
    public RankBenefitsWidget() { super(94940); }
    @Override
    public void init() {
        int x = 14, y = 10;
        add(addThemedClosableWindow(484, 315, false, false, false, getName()), x, y);
        add(addRankBenefitsWidget(452, 262), x+16, y+37);
    }
    @Override public String getName() { return "Donator Benefits"; }
}
