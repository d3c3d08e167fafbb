package com.ralranor.graphics;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game engine's bitmap font (not part of this project). Glyphs are taken once
 * from a plain AWT font and drawn into {@link DrawingArea#pixels}; {@code y} is the baseline. A
 * colour code such as {@code @red@} in the text switches the colour of what follows.
 */
public class TextDrawingArea {

    /** The colour codes the game's texts use. */
    private static final Map<String, Integer> CODES = Map.of(
            "@red@", 0xFF0000, "@gre@", 0x00FF00, "@yel@", 0xFFFF00, "@cya@", 0x00FFFF, "@or1@", 0xFFB000);

    private final Font font;
    private final Map<Character, Glyph> glyphs = new HashMap<>();

    /** One character: its advance and which pixels of its cell are set, the baseline at {@code ascent}. */
    private static final class Glyph {
        int width;
        int height;
        int ascent;
        boolean[] set;
    }

    public TextDrawingArea(int size) {
        font = new Font(Font.SANS_SERIF, Font.PLAIN, size);
    }

    public int getTextWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (code(text, i) != null) {
                i += 4;
            } else {
                width += glyph(text.charAt(i)).width;
            }
        }
        return width;
    }

    /** Text from {@code x}, with a black shadow one pixel down and right when asked. */
    public void drawChatInput(int rgb, int x, String text, int y, boolean shadow) {
        if (shadow) {
            draw(text, x + 1, y + 1, 0, false);
        }
        draw(text, x, y, rgb, true);
    }

    /** Text centred on {@code x}. */
    public void drawCenteredText(int rgb, int x, String text, int y, boolean shadow) {
        drawChatInput(rgb, x - getTextWidth(text) / 2, text, y, shadow);
    }

    /** Text from {@code x}; {@code shadow} is the shadow colour, -1 for none. */
    public void drawBasicString(String text, int x, int y, int rgb, int shadow) {
        if (shadow != -1) {
            draw(text, x + 1, y + 1, shadow, false);
        }
        draw(text, x, y, rgb, true);
    }

    /** The colour of the code starting at {@code i}, or null when none does. */
    private static Integer code(String text, int i) {
        return text.charAt(i) == '@' && i + 5 <= text.length() ? CODES.get(text.substring(i, i + 5)) : null;
    }

    /** Draws the text; a shadow ({@code coloured} false) keeps its one colour through the codes. */
    private void draw(String text, int x, int y, int rgb, boolean coloured) {
        for (int i = 0; i < text.length(); i++) {
            Integer code = code(text, i);
            if (code != null) {
                rgb = coloured ? code : rgb;
                i += 4;
                continue;
            }
            Glyph g = glyph(text.charAt(i));
            for (int gy = 0; gy < g.height; gy++) {
                int py = y - g.ascent + gy;
                for (int gx = 0; gx < g.width; gx++) {
                    int px = x + gx;
                    if (g.set[gx + gy * g.width] && px >= DrawingArea.clipLeft && px < DrawingArea.clipRight
                            && py >= DrawingArea.clipTop && py < DrawingArea.clipBottom) {
                        DrawingArea.pixels[px + py * DrawingArea.width] = rgb;
                    }
                }
            }
            x += g.width;
        }
    }

    private Glyph glyph(char c) {
        return glyphs.computeIfAbsent(c, key -> {
            Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
            FontMetrics metrics = probe.getFontMetrics(font);
            probe.dispose();
            Glyph g = new Glyph();
            g.width = metrics.charWidth(c);
            g.height = metrics.getAscent() + metrics.getDescent();
            g.ascent = metrics.getAscent();
            g.set = new boolean[g.width * g.height];
            if (g.width > 0) {
                BufferedImage cell = new BufferedImage(g.width, g.height, BufferedImage.TYPE_INT_RGB);
                Graphics2D draw = cell.createGraphics();
                draw.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                draw.setColor(Color.WHITE);
                draw.setFont(font);
                draw.drawString(String.valueOf(c), 0, g.ascent);
                draw.dispose();
                for (int i = 0; i < g.set.length; i++) {
                    g.set[i] = (cell.getRGB(i % g.width, i / g.width) & 0xFF) > 127;
                }
            }
            return g;
        });
    }
}
