package com.ralranor.graphics.animation;

import com.ralranor.content.SkinList;

import java.util.Arrays;

/**
 * Stand-in for the game engine's animation frames (not part of this project): a frame is a list
 * of steps, each applying one skin entry with its three values. Frames are kept by file; frame id
 * {@code file << 16 | index} is entry {@code index} of file {@code file}.
 */
public class FrameReader {

    /** The loaded frame files; null until {@link Animation#loadTables} loads the tables. */
    public static FrameReader[][] animationlist;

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

    /**
     * A frame made in memory: step i applies skin entry {@code labels[i]} with (x[i], y[i], z[i]).
     * Its {@code delay} is kept by the animation that lists it ({@link Animation#registerCustom}).
     */
    public static FrameReader createSynthetic(SkinList skin, int[] labels, int[] x, int[] y, int[] z, int delay) {
        return new FrameReader(skin, labels, x, y, z);
    }

    /** Installs {@code frames} as frame file {@code file}; false while the tables are not loaded. */
    public static boolean registerSynthetic(int file, FrameReader[] frames) {
        if (animationlist == null) {
            return false;
        }
        if (animationlist.length <= file) {
            animationlist = Arrays.copyOf(animationlist, file + 1);
        }
        animationlist[file] = frames;
        return true;
    }

    public static FrameReader forID(int id) {
        int file = id >> 16;
        int index = id & 0xFFFF;
        FrameReader[] frames = id < 0 || animationlist == null || file >= animationlist.length ? null : animationlist[file];
        return frames == null || index >= frames.length ? null : frames[index];
    }

    /** True when the frame moves nothing: no frame, or one that is not loaded. */
    public static boolean isNullFrame(int id) {
        return forID(id) == null;
    }
}
