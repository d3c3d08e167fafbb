package com.ralranor.ui;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling area that a widget fills first and then turns into one interface through
 * {@link CustomWidget#addGroup}. The offsets of its children are inside the area.
 */
public class WidgetGroup {

    public final int width, height;
    /** Content height (content width when the built interface scrolls sideways). */
    public int scrollMax;
    public final List<WidgetComponent> components = new ArrayList<>();
    /** Id of the interface addGroup built from this group, or -1 before that. */
    public int id = -1;

    public WidgetGroup(int width, int height, int scrollHeight) {
        this.width = width;
        this.height = height;
        this.scrollMax = scrollHeight;
    }

    public void add(RSInterface rsi, int x, int y) {
        components.add(new WidgetComponent(rsi.id, new Point(x, y), 0));
    }
}
