/*
 * Counts render events as frames and turns the count into a rounded per-second rate once at least
 * a second of System.nanoTime has passed since the window began. The latest text is drawn every
 * frame, with position, colour and shadow taken from the nested settings class. onStart must run
 * before the first render so that the window start and the placeholder text are set, and each
 * recompute resets the count and restarts the window.
 */
package com.ralranor.client.plugins;

import com.ralranor.client.api.config.ConfigGroup;
import com.ralranor.client.api.config.ConfigItem;
import com.ralranor.client.api.event.RenderEvent;
import com.ralranor.client.api.event.Subscribe;
import com.ralranor.client.api.plugin.Plugin;
import com.ralranor.client.api.plugin.PluginInfo;
import com.ralranor.graphics.TextDrawingArea;

import java.awt.Color;

/**
 * Draws how many frames per second the game screen is drawn at, counted from render events.
 */
@PluginInfo(
        name = "FPS Counter",
        description = "Shows how many frames per second the game screen draws.",
        enabledByDefault = false,
        order = 8,
        author = "Example Author"
)
public class FPSCounterPlugin implements Plugin {
    private static final long ONE_SECOND_NANOS = 1_000_000_000L;

    private FPSCounterConfig config;

    /**
     * Start of the current measuring window in System.nanoTime units; only differences between
     * such readings are used, because nanoTime has an arbitrary origin.
     */
    private long windowStart;
    private int frames;
    /**
     * Last computed label; it is redrawn unchanged between recomputes and stays "FPS: -" until the
     * first window completes.
     */
    private String text;

    @Override
    public void onStart() {
        windowStart = System.nanoTime();
        frames = 0;
        text = "FPS: -";
    }

    @Override
    public void onStop() {
        // Nothing to undo.
    }

    /**
     * Each render event counts as one drawn frame; the shown rate is recomputed about once a second.
     */
    @Subscribe
    public void onRender(RenderEvent event) {
        frames++;

        long now = System.nanoTime();
        long elapsed = now - windowStart;
        if (elapsed >= ONE_SECOND_NANOS) {
            // Dividing by the real elapsed time rather than by exactly one second corrects for a
            // late event: 75 frames over 1_250_000_000 ns gives 75 * 1e9 / 1.25e9 = 60. The double
            // keeps the fraction until Math.round.
            text = "FPS: " + Math.round(frames * (double) ONE_SECOND_NANOS / elapsed);

            frames = 0;
            // The window restarts at the event that closed it, so that frame is counted in the
            // window just measured and not again in the next.
            windowStart = now;
        }

        TextDrawingArea font = event.getTextDrawingArea();
        // Without a font the frame is still counted and the rate still updated; only the drawing
        // is skipped.
        if (font != null) {
            font.drawChatInput(
                    config.getTextColor().getRGB(),
                    config.getXPosition(),
                    text,
                    config.getYPosition(),
                    config.isShowBackground()
            );
        }
    }

    @ConfigGroup("fpscounter")
    public static class FPSCounterConfig {
        /**
         * Defaults used until the settings are changed; the ConfigItem annotations below give
         * their allowed ranges in pixels.
         */
        private int xPosition = 10;
        private int yPosition = 30;
        private Color textColor = Color.YELLOW;
        private boolean showBackground = true;

        @ConfigItem(
                key = "xPosition",
                name = "Horizontal position",
                description = "Distance from the left edge of the game screen.",
                section = "Position",
                min = 0,
                max = 1920,
                units = "px"
        )
        public int getXPosition() {
            return xPosition;
        }

        public void setXPosition(int xPosition) {
            this.xPosition = xPosition;
        }

        @ConfigItem(
                key = "yPosition",
                name = "Vertical position",
                description = "Distance from the top edge, to the text's baseline.",
                section = "Position",
                min = 0,
                max = 1080,
                units = "px"
        )
        public int getYPosition() {
            return yPosition;
        }

        public void setYPosition(int yPosition) {
            this.yPosition = yPosition;
        }

        @ConfigItem(key = "textColor", name = "Text color", section = "Appearance")
        public Color getTextColor() {
            return textColor;
        }

        public void setTextColor(Color textColor) {
            this.textColor = textColor;
        }

        @ConfigItem(
                key = "showBackground",
                name = "Text shadow",
                description = "Draws a dark shadow behind the text so it stays readable.",
                section = "Appearance"
        )
        public boolean isShowBackground() {
            return showBackground;
        }

        public void setShowBackground(boolean showBackground) {
            this.showBackground = showBackground;
        }
    }
}
