/*
 * Carries the TextDrawingArea that overlay subscribers draw onto for one scene overlay pass.
 */
package com.ralranor.client.api.event;

import com.ralranor.graphics.TextDrawingArea;

public class SceneOverlayEvent {
    private final TextDrawingArea textDrawingArea;

    public SceneOverlayEvent(TextDrawingArea textDrawingArea) {
        this.textDrawingArea = textDrawingArea;
    }

    public TextDrawingArea getTextDrawingArea() {
        return textDrawingArea;
    }
}
