/*
 * Builds a 200 by 50 altar box with a centred title, a 180-wide progress bar and a centred text
 * line that starts empty.
 */
package com.ralranor.ui.widgets;

import com.ralranor.ui.CustomWidget;

public class GlobalBossAltarWidget extends CustomWidget {
    public static final int ID = 145000, WIDTH = 200;
    public GlobalBossAltarWidget() { super(ID); }
    @Override public void init() {
        add(addBox(WIDTH, 50, 1, 0x0, 0x0, 0xCD, 0x0, 0x69), 0, 0);
        add(addCenteredText("Boss Altar", 1, 0xFF8624), 100, 4);
        add(addCustomizeableProgressBar(180, 13, true, true, new int[]{0x7A2BD1}, new int[]{0x2A2A2A}), 10, 20);
        // x 100 is half of WIDTH, so both lines centre in the box.
        add(addCenteredText("", 0, 0xFFFFFF), 100, 36);
    }
    @Override public String getName() { return "Global Boss Altar"; }
}
