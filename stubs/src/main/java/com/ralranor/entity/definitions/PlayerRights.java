package com.ralranor.entity.definitions;

import com.ralranor.graphics.sprite.Sprite;
import com.ralranor.graphics.sprite.SpriteLoader;

/**
 * Stand-in for the game engine's player ranks (not part of this project): each rank shows the
 * sprite-archive icon with its id.
 */
public enum PlayerRights {

    COMMUNITY_MANAGER(691);

    private final int spriteId;

    PlayerRights(int spriteId) {
        this.spriteId = spriteId;
    }

    /** The rank's icon from the sprite archive. */
    public Sprite getSprite() {
        return SpriteLoader.sprites[spriteId];
    }
}
