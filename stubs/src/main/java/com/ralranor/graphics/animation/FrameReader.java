package com.ralranor.graphics.animation;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game engine's animation frames (not part of this project): a frame is a list
 * of steps, each applying one skin entry with its three values.
 */
public class FrameReader {

    /** The loaded frames by id. */
    public static final Map<Integer, FrameReader> frames = new HashMap<>();

    public final SkinList skinList;
    public final int[] skinIds;
    public final int[] dx;
    public final int[] dy;
    public final int[] dz;

    public FrameReader(SkinList skinList, int[] skinIds, int[] dx, int[] dy, int[] dz) {
        this.skinList = skinList;
        this.skinIds = skinIds;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public static FrameReader forID(int id) {
        return frames.get(id);
    }

    /** True when the frame moves nothing: no frame, or one that is not loaded. */
    public static boolean isNullFrame(int id) {
        return forID(id) == null;
    }
}
