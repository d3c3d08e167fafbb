/*
 * Builds a closable leaderboard window holding a panel and two scrolling groups over it: a
 * 120-wide list on the left and 296-wide rows on the right.
 */
package com.ralranor.ui.widgets;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.RSInterface;
import com.ralranor.ui.WidgetGroup;

public class LeaderboardWidget extends CustomWidget {
    public LeaderboardWidget() { super(154000); }
    @Override public void init() {
        int x = 10, y = 7;

        add(addThemedClosableWindow(492, 320, false, false, false, getName()), x, y);
        // id++ passes the current id and then advances it, so the panel, list and rows get
        // consecutive ids.
        add(RSInterface.leaderboardPanel(id++, 460, 267), x+16, y+37);

        WidgetGroup leftGroup = new WidgetGroup(120, 219, 219);
        leftGroup.add(RSInterface.leaderboardList(id++, 120, 219), 0, 0);
        add(addGroup(leftGroup), x+16+2, y+37+46);

        WidgetGroup rightGroup = new WidgetGroup(296, 152, 152);
        rightGroup.add(RSInterface.leaderboardRows(id++, 296, 152), 0, 0);
        add(addGroup(rightGroup), x+16+147, y+37+69);
    }
    @Override public String getName() { return "Aragon Leaderboard"; }
}
