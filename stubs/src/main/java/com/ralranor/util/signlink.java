package com.ralranor.util;

import com.ralranor.net.CacheUpdateManager;

/**
 * Stand-in for the game engine's platform link (not part of this project): where the game cache
 * lives, the folder the cache updater fills.
 */
public final class signlink {

    private signlink() {
    }

    /** The cache folder, ending in a separator. */
    public static String findcachedir() {
        return CacheUpdateManager.CACHE_DIR;
    }
}
