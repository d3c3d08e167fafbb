/*
 * Opens a themed 464 by 315 closable window titled by getName and fills it with a 432 by 262
 * trophy track panel, inset 16 across and 37 down.
 */
package com.ralranor.ui.widgets;

import com.ralranor.ui.CustomWidget;

public class TrophyMilestones extends CustomWidget {
    public TrophyMilestones() { super(89112); }
    @Override
    public void init() {
        int x = 20, y = 10;
        add(addThemedClosableWindow(464, 315, false, false, false, getName()), x, y);
        add(addTrophyTrackWidget(432, 262), x+16, y+37);
    }
    @Override public String getName() { return "Trophy Milestones"; }
}
