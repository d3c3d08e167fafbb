package com.ralranor.client.api.event;

import com.ralranor.graphics.TextDrawingArea;

/**
 * Event posted once for every drawn game frame; lends the frame's text drawing area.
 */
public class RenderEvent {
    private final TextDrawingArea textDrawingArea;

    public RenderEvent(TextDrawingArea textDrawingArea) {
        this.textDrawingArea = textDrawingArea;
    }

    /**
     * Listeners use the area only inside their handler, since it is lent for this one frame.
     */
    public TextDrawingArea getTextDrawingArea() {
        return textDrawingArea;
    }
}
