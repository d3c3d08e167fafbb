package com.ralranor.graphics;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Stand-in for the game engine's off-screen image (not part of this project): a block of pixels
 * of a given size, which drawing can be pointed at and which is copied onto the screen.
 */
public class RSImageProducer {

    public final int[] myPixels;
    public final int width;
    public final int height;
    private final BufferedImage image;

    public RSImageProducer(int width, int height) {
        this.width = width;
        this.height = height;
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        myPixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    }

    /** Points {@link DrawingArea} and the view centre at these pixels. */
    public void initDrawingArea() {
        DrawingArea.initDrawingArea(height, width, myPixels);
        Rasterizer.setDefaultBounds();
    }

    /** Copies the pixels onto the screen with their top-left at (x, y). */
    public void drawGraphics(int y, Graphics g, int x) {
        g.drawImage(image, x, y, null);
    }
}
