package com.ralranor.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game engine's node list (not part of this project), walked front to back with
 * {@link #getFront} and {@link #getNext}.
 */
public final class Deque {

    private final List<Object> nodes = new ArrayList<>();
    private int cursor;

    /** The first node, or null; starts a walk. */
    public Object getFront() {
        cursor = 0;
        return getNext();
    }

    /** The next node of the walk, or null at the end. */
    public Object getNext() {
        return cursor < nodes.size() ? nodes.get(cursor++) : null;
    }
}
