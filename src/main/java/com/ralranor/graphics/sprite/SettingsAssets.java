package com.ralranor.graphics.sprite;

import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Cached assets for the settings window, loaded as TRANSPARENT Sprites
 * (fully transparent pixels become 0, other alpha is kept; any visible pixel
 * with RGB 0 is bumped to a near-black so it still renders).
 *
 * Missing files leave the matching field null.
 */
public final class SettingsAssets {

    // tab and button sizes
    public static final int TAB_W = 100, TAB_H = 24;
    public static final int BUTTON_W = 156, BUTTON_H = 26;
    // slider track width and knob size
    public static final int TRACK_W = 120, KNOB = 14;

    public static Sprite tab, tabHover, tabSelected;
    public static Sprite button, buttonHover;
    public static Sprite sliderTrack, sliderFill, sliderKnob, sliderKnobHover;

    private static boolean loaded, available;

    private SettingsAssets() {
    }

    /** Loads once; true when all nine assets are present. */
    public static boolean available() {
        // The flag is set before loading, so a failed load is never retried. Fields that failed
        // stay null, and later calls return the cached result.
        if (!loaded) {
            loaded = true;
            tab = load("tab");
            tabHover = load("tab_hover");
            tabSelected = load("tab_selected");
            button = load("button");
            buttonHover = load("button_hover");
            sliderTrack = load("slider_track");
            sliderFill = load("slider_fill");
            sliderKnob = load("slider_knob");
            sliderKnobHover = load("slider_knob_hover");
            available = tab != null && tabHover != null && tabSelected != null
                    && button != null && buttonHover != null
                    && sliderTrack != null && sliderFill != null
                    && sliderKnob != null && sliderKnobHover != null;
        }
        return available;
    }

    private static Sprite load(String name) {
        try (InputStream in = SettingsAssets.class.getResourceAsStream("/settings/" + name + ".png")) {
            if (in == null) {
                System.err.println("SettingsAssets: missing /settings/" + name + ".png");
                return null;
            }
            // ImageIO.read returns null for a format it cannot read. The dereference that follows
            // then throws, and the catch turns that into a null asset.
            BufferedImage image = ImageIO.read(in);
            Sprite sprite = new Sprite();
            // Both sizes are taken from the image, so the sprite has no padding and needs no draw
            // offsets.
            sprite.myWidth = sprite.maxWidth = image.getWidth();
            sprite.myHeight = sprite.maxHeight = image.getHeight();
            sprite.myPixels = new int[sprite.myWidth * sprite.myHeight];
            for (int y = 0; y < sprite.myHeight; y++) {
                for (int x = 0; x < sprite.myWidth; x++) {
                    int argb = image.getRGB(x, y);
                    // Pixels with zero alpha become 0, the transparent value. A visible pure black
                    // pixel has its lowest blue bit set so that it is not mistaken for
                    // transparent. Other pixels keep their full ARGB, including partial alpha.
                    sprite.myPixels[x + y * sprite.myWidth] =
                            (argb >>> 24) == 0 ? 0 : (argb & 0xFFFFFF) == 0 ? argb | 0x000001 : argb;
                }
            }
            return sprite;
        } catch (Exception e) {
            System.err.println("SettingsAssets: could not load " + name + ".png (" + e + ")");
            return null;
        }
    }
}
