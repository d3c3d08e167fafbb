package com.ralranor.ui;

import java.awt.Point;

/**
 * One child of a custom widget or group: the interface id and where it sits. Children are placed
 * in ascending priority; equal priorities keep the order they were added in.
 */
public class WidgetComponent {

    public final int componentId;
    public final Point point;
    public final int priority;

    public WidgetComponent(int componentId, Point point, int priority) {
        this.componentId = componentId;
        this.point = point;
        this.priority = priority;
    }
}
