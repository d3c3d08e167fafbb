package com.ralranor.client.api.event;

/**
 * Event for a tile marker the player has just placed; the id is its key in the world's user markers.
 */
public class TileMarkerAddedEvent {
    private final int markerId;

    public TileMarkerAddedEvent(int markerId) {
        this.markerId = markerId;
    }

    /**
     * The id is only a key; the marker itself is looked up by it.
     */
    public int getMarkerId() {
        return markerId;
    }
}
