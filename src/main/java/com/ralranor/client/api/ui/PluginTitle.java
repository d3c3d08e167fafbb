/*
 * Paints a one-line plugin title: the name in the component's font, then an optional
 * accent-colored BETA pill and a faint "by author" text, each after a 7px gap. getPreferredSize
 * adds up the same widths that paintComponent advances x through, so the two must change together.
 * The height is taken from the main font alone plus 2px.
 */
package com.ralranor.client.api.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * A plugin's name with an optional BETA tag and author line, painted directly so
 * the tag sits right after the name.
 */
final class PluginTitle extends JComponent {

    private static final int GAP = 7;
    private static final String BETA = "BETA";
    private static final int PILL_PAD_X = 5;

    private final String name;
    private final boolean beta;
    private final String byLine;

    PluginTitle(String name, boolean beta, String author, Font font) {
        // A null name becomes empty, and a null or empty author gives no by-line.
        this.name = name == null ? "" : name;
        this.beta = beta;
        this.byLine = author == null || author.isEmpty() ? "" : "by " + author;
        setFont(font);
        setForeground(Theme.TEXT);
        setAlignmentX(LEFT_ALIGNMENT);
    }

    @Override public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());
        int width = fm.stringWidth(name);
        if (beta) {
            width += GAP + getFontMetrics(Theme.SECTION_FONT).stringWidth(BETA) + PILL_PAD_X * 2;
        }
        if (!byLine.isEmpty()) {
            width += GAP + getFontMetrics(Theme.SMALL_FONT).stringWidth(byLine);
        }
        // Only the main font sets the height; the pill and by-line fonts are assumed to fit inside
        // it.
        return new Dimension(width, fm.getHeight() + 2);
    }

    // The layout manager would otherwise stretch this to fill the column.
    @Override public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
        FontMetrics fm = g2.getFontMetrics(getFont());
        // One pixel above the ascent, half of the 2 extra pixels in the preferred height.
        int baseline = fm.getAscent() + 1;
        int x = 0;

        g2.setFont(getFont());
        g2.setColor(getForeground());
        g2.drawString(name, x, baseline);
        x += fm.stringWidth(name);

        if (beta) {
            x += GAP;
            FontMetrics tag = g2.getFontMetrics(Theme.SECTION_FONT);
            int w = tag.stringWidth(BETA) + PILL_PAD_X * 2;
            int h = tag.getAscent() + 5;
            // Centers the pill on the middle of the name's ascent, baseline minus half the ascent,
            // then moves it up by half its height and one more pixel.
            int top = baseline - fm.getAscent() / 2 - h / 2 - 1;
            g2.setColor(Theme.ACCENT);
            g2.fillRoundRect(x, top, w, h, h, h);
            g2.setColor(Theme.TEXT);
            g2.setFont(Theme.SECTION_FONT);
            // The tag text starts 5px inside the pill; its baseline sits 2px below the tag ascent,
            // and the pill height of ascent plus 5 leaves room below.
            g2.drawString(BETA, x + PILL_PAD_X, top + tag.getAscent() + 2);
            x += w;
        }

        if (!byLine.isEmpty()) {
            x += GAP;
            g2.setFont(Theme.SMALL_FONT);
            g2.setColor(Theme.TEXT_FAINT);
            g2.drawString(byLine, x, baseline);
        }
        g2.dispose();
    }

}
