package com.ralranor.graphics.sprite;

import com.ralranor.graphics.DrawingArea;

/**
 * Stand-in for the game engine's sprite (not part of this project): RGB pixels where 0 is
 * transparent.
 */
public class Sprite {

    public int[] myPixels;
    public int myWidth;
    public int myHeight;
    public int maxWidth;
    public int maxHeight;
    /** Where the picture sits inside its full size. */
    public int drawOffsetX;
    public int drawOffsetY;

    public Sprite() {
    }

    /** A blank sprite of this size. */
    public Sprite(int width, int height) {
        myWidth = maxWidth = width;
        myHeight = maxHeight = height;
        myPixels = new int[width * height];
    }

    /** Draws the non-transparent pixels with the top-left at (x, y), inside the clip. */
    public void drawSprite(int x, int y) {
        draw(x, y, false);
    }

    /** Sets every transparent pixel that touches a drawn one (side by side) to {@code rgb}. */
    public void outline(int rgb) {
        int[] before = myPixels.clone();
        for (int y = 0; y < myHeight; y++) {
            for (int x = 0; x < myWidth; x++) {
                int i = x + y * myWidth;
                if (before[i] == 0 && (x > 0 && before[i - 1] != 0 || x < myWidth - 1 && before[i + 1] != 0
                        || y > 0 && before[i - myWidth] != 0 || y < myHeight - 1 && before[i + myWidth] != 0)) {
                    myPixels[i] = rgb;
                }
            }
        }
    }

    /** Like drawSprite, but each pixel is blended by the alpha in its top byte. */
    public void drawAdvancedSprite(int x, int y) {
        draw(x, y, true);
    }

    private void draw(int x, int y, boolean blend) {
        x += drawOffsetX;
        y += drawOffsetY;
        for (int sy = 0; sy < myHeight; sy++) {
            int py = y + sy;
            for (int sx = 0; sx < myWidth; sx++) {
                int px = x + sx;
                int argb = myPixels[sx + sy * myWidth];
                if (argb != 0 && px >= DrawingArea.clipLeft && px < DrawingArea.clipRight
                        && py >= DrawingArea.clipTop && py < DrawingArea.clipBottom) {
                    int i = px + py * DrawingArea.width;
                    int alpha = argb >>> 24;
                    DrawingArea.pixels[i] = blend ? DrawingArea.blend(DrawingArea.pixels[i], argb, alpha + (alpha >> 7)) : argb;
                }
            }
        }
    }
}
