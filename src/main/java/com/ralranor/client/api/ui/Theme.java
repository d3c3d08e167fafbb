/*
 * Holds the shared colors and fonts for the panel's dark interface, plus two helpers: smooth turns
 * on anti-aliasing hints on a graphics context and returns it for chaining, and withAlpha copies a
 * color's RGB with a new alpha. Several constants are aliases of others, such as PANEL_BG for
 * SIDEBAR_BG and TEXT and TEXT_DIM for the frame text colors, so changing the base changes both.
 * Fonts use the logical Dialog family, so the platform picks the actual typeface.
 */
package com.ralranor.client.api.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Brand colors and type for the Java parts of the window.
 */
public final class Theme {

    /** Title bar. */
    public static final Color TITLE_BG = new Color(24, 24, 24);

    /** Sidebar. */
    public static final Color SIDEBAR_BG = new Color(30, 30, 30);
    /**
     * Hover is lighter than the sidebar's 30 and pressed sits between them at 38.
     */
    public static final Color SIDEBAR_HOVER = new Color(50, 50, 50);
    public static final Color SIDEBAR_PRESSED = new Color(38, 38, 38);
    public static final Color FRAME_LINE = new Color(46, 46, 46);

    /** Text on the frame. */
    public static final Color FRAME_TEXT = new Color(206, 206, 206);
    public static final Color FRAME_TEXT_DIM = new Color(150, 150, 150);

    /** Accent red. */
    public static final Color ACCENT = new Color(204, 52, 68);

    /** Hub panel and cards. */
    public static final Color PANEL_BG = SIDEBAR_BG;
    public static final Color CARD_BG = new Color(36, 36, 36);
    /**
     * Six steps lighter than CARD_BG.
     */
    public static final Color CARD_HOVER = new Color(42, 42, 42);

    public static final Color FIELD_BG = new Color(22, 22, 22);
    public static final Color FIELD_LINE = new Color(58, 58, 58);

    /**
     * Aliases, so body text and frame text share one value.
     */
    public static final Color TEXT = FRAME_TEXT;
    public static final Color TEXT_DIM = FRAME_TEXT_DIM;
    public static final Color TEXT_FAINT = new Color(112, 112, 112);

    /** Lighter accent red, for hover. */
    public static final Color ACCENT_HOVER = new Color(222, 74, 90);

    /** A switch's "off" track. */
    public static final Color TRACK_OFF = new Color(68, 68, 68);

    /** Plugin status colors. */
    public static final Color RUNNING = new Color(88, 186, 112);
    public static final Color PAUSED = new Color(222, 168, 72);
    public static final Color ERROR = new Color(236, 96, 84);

    public static final Font TITLE_FONT = new Font(Font.DIALOG, Font.BOLD, 15);
    public static final Font NAME_FONT = new Font(Font.DIALOG, Font.BOLD, 12);
    public static final Font BODY_FONT = new Font(Font.DIALOG, Font.PLAIN, 12);
    public static final Font SMALL_FONT = new Font(Font.DIALOG, Font.PLAIN, 11);
    /**
     * Used for the BETA pill and measured there for its size.
     */
    public static final Font SECTION_FONT = new Font(Font.DIALOG, Font.BOLD, 10);

    private Theme() {
    }

    /** Anti-aliases a graphics context the same way everywhere. */
    public static Graphics2D smooth(Graphics2D g) {
        // The hints are set on the given context itself; callers here pass a copy from create so
        // the original Graphics is left unchanged.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        return g;
    }

    public static Color withAlpha(Color c, int alpha) {
        // Alpha runs from 0 to 255; the Color constructor throws IllegalArgumentException outside
        // that range.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }
}
