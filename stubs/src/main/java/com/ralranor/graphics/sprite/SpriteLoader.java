package com.ralranor.graphics.sprite;

import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the game engine's sprite archive (not part of this project): sprite {@code i} is
 * read from {@code /sprites/<i>.png} on the class path when the class is first used; null where
 * there is no such image.
 */
public final class SpriteLoader {

    /** Room for every sprite id the callers use (the highest is just above 1200). */
    public static final Sprite[] sprites = new Sprite[1300];

    static {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = load(i);
        }
    }

    private SpriteLoader() {
    }

    private static Sprite load(int id) {
        return read("/sprites/" + id + ".png");
    }

    /**
     * A class path image as a sprite, or null when there is none. Clear pixels become 0, the value
     * sprites skip; opaque black is kept as 1.
     */
    public static Sprite read(String path) {
        try (InputStream in = SpriteLoader.class.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            BufferedImage image = ImageIO.read(in);
            Sprite sprite = new Sprite(image.getWidth(), image.getHeight());
            image.getRGB(0, 0, sprite.myWidth, sprite.myHeight, sprite.myPixels, 0, sprite.myWidth);
            for (int i = 0; i < sprite.myPixels.length; i++) {
                int argb = sprite.myPixels[i];
                sprite.myPixels[i] = (argb >>> 24) == 0 ? 0 : Math.max(1, argb & 0xFFFFFF);
            }
            return sprite;
        } catch (Exception e) {
            System.err.println("SpriteLoader: could not load " + path + " (" + e + ")");
            return null;
        }
    }
}
