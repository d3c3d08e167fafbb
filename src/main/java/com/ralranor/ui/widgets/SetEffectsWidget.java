/*
 * Opens a themed closable window holding one scrolling group, which contains a set-effect panel
 * built from a single data entry.
 */
package com.ralranor.ui.widgets;

import com.ralranor.ui.CustomWidget;
import com.ralranor.ui.WidgetGroup;
import com.ralranor.ui.components.SetEffectData;

import java.util.Arrays;

public class SetEffectsWidget extends CustomWidget {
    public SetEffectsWidget() { super(81412); }
    @Override
    public void init() {
        int x = 20, y = 10;
        add(addThemedClosableWindow(464, 315, false, false, false, getName()), x, y);
        WidgetGroup group = new WidgetGroup(428, 277, 277);
        SetEffectData data = new SetEffectData();
        // The single entry is stored under the empty string as its key, named by getName, with
        // three empty lists and the value 5.
        SetEffectData.SetEffectDataInfo info = new SetEffectData.SetEffectDataInfo(getName(), Arrays.asList(), Arrays.asList(), Arrays.asList(), 5);
        data.put("", info);
        group.add(addSetEffectWidget(414, data), 7, 4);
        add(addGroup(group), x + 15, y + 34);
    }
    @Override public String getName() { return "Set Effect"; }
}
