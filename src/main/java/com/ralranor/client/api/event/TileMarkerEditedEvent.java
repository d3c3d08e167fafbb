/*
 * Immutable carrier of one marker's style: the constructor copies the marker id, colour, alpha,
 * border size and label into final fields, and each getter hands one back unchanged.
 */
package com.ralranor.client.api.event;

/**
 * Event for the "Edit Mark" action on a tile marker, carrying the marker's current style.
 */
public class TileMarkerEditedEvent {
    private final int markerId;
    private final int color;
    private final int alpha;
    private final int borderSize;
    private final String label;

    /**
     * Values are stored as given, with no range checks and a null label kept as null.
     */
    public TileMarkerEditedEvent(int markerId, int color, int alpha, int borderSize, String label) {
        this.markerId = markerId;
        this.color = color;
        this.alpha = alpha;
        this.borderSize = borderSize;
        this.label = label;
    }

    public int getMarkerId() {
        return markerId;
    }

    public int getColor() {
        return color;
    }

    public int getAlpha() {
        return alpha;
    }

    public int getBorderSize() {
        return borderSize;
    }

    public String getLabel() {
        return label;
    }
}
