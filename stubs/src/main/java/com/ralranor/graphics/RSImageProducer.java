package com.ralranor.graphics;

/**
 * Stand-in for the game engine's off-screen image (not part of this project): a block of pixels
 * of a given size.
 */
public class RSImageProducer {

    public final int[] myPixels;
    public final int width;
    public final int height;

    public RSImageProducer(int width, int height) {
        this.width = width;
        this.height = height;
        myPixels = new int[width * height];
    }
}
