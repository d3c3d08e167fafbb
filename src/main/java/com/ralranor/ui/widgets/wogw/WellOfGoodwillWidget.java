/*
 * Builds a closable themed window titled with getName's text, with a wogPanel inset inside it,
 * both placed from one shared origin.
 */
package com.ralranor.ui.widgets.wogw;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.RSInterface;

public class WellOfGoodwillWidget extends CustomWidget{

    public WellOfGoodwillWidget() {
        super(125000);
    }

    @Override
    public void init() {
        int x = 10, y = 7;
        add(addThemedClosableWindow(
                492,
                320,
                false,
                false,
                false,
                getName()
        ), x, y);

        // The panel takes the current id and increments it, and sits at the window origin plus
        // (16, 37), which is (26, 44).
        add(RSInterface.wogPanel(id++, 460, 267), x+16, y+37);
    }

    @Override
    public String getName() {
        return "Well of Goodwill";
    }
}
