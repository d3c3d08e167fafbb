/*
 * Builds the themed Swing controls and layout helpers that the sub-views assemble: a scroll pane,
 * dropdown, slider, flat glyph buttons, color swatch, wrapping text, status label, text field,
 * scrollable column and animated toggle switch. Most controls turn off the stock fill, border and
 * focus painting and draw themselves in paintComponent or a replaced UI delegate. Each of those
 * paint routines works on a copy from g.create() and disposes it, so colors, strokes and clips
 * never leak back to the caller. drawGlyph is the one vector icon routine, used by FlatButton, by
 * Field for its search and clear icons, and by the dropdown's arrow button. HAND is the shared
 * pointer cursor for clickable parts. Column is sized to sit inside scrollPane, which never
 * scrolls horizontally.
 */
package com.ralranor.client.api.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicScrollBarUI;
import javax.swing.plaf.basic.BasicSliderUI;
import javax.swing.plaf.basic.BasicTextFieldUI;

public final class Components {

    /**
     * The private constructor keeps this holder from being instantiated, so every member is
     * reached statically.
     */
    private Components() {}

    // -------------------------------------------------------------------------
    // Scroll view with a themed scrollbar: a slim rounded thumb that lightens
    // on rollover or drag, and no track or arrows.
    // -------------------------------------------------------------------------

    public static JScrollPane scrollPane(Component view) {
        // With no border and a non-opaque pane and viewport, the parent's background shows through
        // behind the view.
        JScrollPane s = new JScrollPane(view);
        s.setBorder(null);
        s.setOpaque(false);
        s.getViewport().setOpaque(false);
        // Horizontal scrolling is switched off, so a wide view is squeezed to the viewport width
        // instead of scrolled; Column relies on this by tracking that width.
        s.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        s.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        JScrollBar bar = s.getVerticalScrollBar();
        // Each unit step (a wheel notch or arrow key) moves 16 pixels, the same value Column
        // returns as its unit increment.
        bar.setUnitIncrement(16);
        bar.setOpaque(false);
        // Only the width matters here, since the scroll pane stretches the bar to the viewport
        // height.
        bar.setPreferredSize(new Dimension(8, 0));
        bar.setUI(new BasicScrollBarUI() {
            // BasicScrollBarUI installs and lays out its two arrow buttons, so it is handed real
            // buttons sized to zero instead of null, which hides the arrows without breaking the
            // delegate.
            @Override protected JButton createDecreaseButton(int o) { return zeroButton(); }
            @Override protected JButton createIncreaseButton(int o) { return zeroButton(); }

            private JButton zeroButton() {
                JButton b = new JButton();
                Dimension z = new Dimension(0, 0);
                b.setPreferredSize(z);
                b.setMinimumSize(z);
                b.setMaximumSize(z);
                return b;
            }

            // An empty override leaves the track unpainted, so only the thumb is drawn over the
            // transparent bar.
            @Override protected void paintTrack(Graphics g, JComponent c, Rectangle r) {}

            @Override
            protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
                // The thumb rectangle is empty when the content fits, and a disabled bar is left
                // blank too.
                if (r.isEmpty() || !scrollbar.isEnabled()) return;
                Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
                boolean active = isThumbRollover() || isDragging;
                g2.setColor(active ? new Color(110, 110, 110) : new Color(76, 76, 76));
                // Insetting 2 pixels on each side turns the 8-pixel bar into a 4-pixel-wide thumb
                // with a gap around it.
                g2.fillRoundRect(r.x + 2, r.y + 2, r.width - 4, r.height - 4, 4, 4);
                g2.dispose();
            }
        });
        return s;
    }

    // -------------------------------------------------------------------------
    // Dropdown. The stock opaque boxed combo becomes a flat value field with a
    // chevron glyph and a flat popup list.
    // -------------------------------------------------------------------------

    public static <T> JComboBox<T> dropdown(T[] items) {
        JComboBox<T> combo = new JComboBox<>(items);
        combo.setUI(new BasicComboBoxUI() {
            @Override
            protected JButton createArrowButton() {
                // The arrow reuses FlatButton with an empty label; fitText would give it 24 pixels
                // anyway (22 for the glyph, raised to the 24 minimum), and the explicit 24 by 24
                // size fixes the height as well.
                FlatButton arrow = new FlatButton(Glyph.CHEVRON_DOWN, "", null);
                arrow.setPreferredSize(new Dimension(24, 24));
                return arrow;
            }

            @Override
            public void paintCurrentValueBackground(Graphics g, Rectangle r, boolean hasFocus) {
                // The shown value's area is always filled flat with the field color, focused or
                // not, so the stock selection highlight never shows in the closed box.
                g.setColor(Theme.FIELD_BG);
                g.fillRect(r.x, r.y, r.width, r.height);
            }
        });
        combo.setBackground(Theme.FIELD_BG);
        combo.setForeground(Theme.TEXT);
        combo.setFont(Theme.BODY_FONT);
        // Without focus the combo draws no focus ring and takes no keyboard focus, so it is driven
        // by mouse only.
        combo.setFocusable(false);
        combo.setCursor(HAND);
        combo.setBorder(BorderFactory.createLineBorder(Theme.FIELD_LINE));
        combo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // The renderer also paints the closed box's value with index -1, so the accent
                // highlight is applied only to rows in the popup list.
                boolean selected = isSelected && index >= 0;
                setBackground(selected ? Theme.ACCENT : Theme.FIELD_BG);
                setForeground(selected ? Color.WHITE : Theme.TEXT);
                setFont(Theme.BODY_FONT);
                setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
                return this;
            }
        });
        combo.setAlignmentX(Component.LEFT_ALIGNMENT);
        combo.setPreferredSize(new Dimension(120, 28));
        // The height stays at 28 while the width may grow without bound, so a vertical BoxLayout
        // stretches the dropdown sideways only.
        combo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        return combo;
    }

    // -------------------------------------------------------------------------
    // Slider with a themed thumb and filled track.
    // -------------------------------------------------------------------------

    public static class Slider extends JSlider {
        private static final int THUMB = 12;

        public Slider(int min, int max, int value) {
            // The start value is clamped into range because the default range model rejects an
            // out-of-range value; Slider(0, 100, 150) starts at 100.
            super(min, max, Math.max(min, Math.min(max, value)));
            setOpaque(false);
            setFocusable(false);
            setCursor(HAND);
            setUI(new BasicSliderUI(this) {
                @Override
                public void paintTrack(Graphics g) {
                    Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
                    // The track is a bar 4 pixels tall centered vertically in trackRect.
                    int y = trackRect.y + trackRect.height / 2 - 2;
                    g2.setColor(Theme.TRACK_OFF);
                    g2.fillRoundRect(trackRect.x, y, trackRect.width, 4, 4, 4);
                    g2.setColor(Theme.ACCENT);
                    // The accent part runs from the track's left edge to the knob's center; with
                    // trackRect.x 6 and thumbRect.x 50 it is 50 + 6 - 6 = 50 pixels wide.
                    g2.fillRoundRect(trackRect.x, y, thumbRect.x + THUMB / 2 - trackRect.x, 4, 4, 4);
                    g2.dispose();
                }

                @Override
                protected Dimension getThumbSize() {
                    // The thumb area matches the drawn knob, so it centers on the track and the
                    // hit area covers the whole knob.
                    return new Dimension(THUMB, THUMB);
                }

                @Override
                public void paintThumb(Graphics g) {
                    Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
                    // A disabled slider keeps its position but draws the knob in the faint text
                    // color.
                    g2.setColor(slider.isEnabled() ? Theme.ACCENT : Theme.TEXT_FAINT);
                    g2.fillOval(thumbRect.x, thumbRect.y, THUMB, THUMB);
                    g2.dispose();
                }
            });
        }

        @Override
        public Dimension getMaximumSize() {
            // The slider takes any width but keeps its preferred height, so a vertical BoxLayout
            // never stretches it vertically.
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }
    }

    // -------------------------------------------------------------------------
    // Glyph-and-text button. Glyphs are drawn from path primitives. Icon-only
    // when it carries a glyph and no text.
    // -------------------------------------------------------------------------

    public enum Glyph { BACK, CHEVRON_RIGHT, CHEVRON_DOWN, SEARCH, CLEAR, RESET }

    /**
     * One shared hand cursor is set on every clickable control in this class.
     */
    static final Cursor HAND = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

    public static class FlatButton extends JButton {
        private final Glyph glyph;
        /**
         * setColors replaces these two; a disabled button ignores both and uses the faint text
         * color.
         */
        private Color textColor = Theme.TEXT_DIM;
        private Color hoverColor = Theme.TEXT;

        public FlatButton(Glyph glyph, String label, String tooltip) {
            super(label);
            this.glyph = glyph;
            // The font is set before fitText, because the preferred width is measured with it.
            setFont(Theme.SMALL_FONT);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setFocusable(false);
            setOpaque(false);
            setRolloverEnabled(true);
            setCursor(HAND);
            setToolTipText(tooltip);
            fitText();
        }

        /** Swaps the label and keeps the preferred width in sync with it. */
        @Override
        public void setLabel(String text) {
            // setText alone does not refit the preferred width, so label changes go through here
            // to resize the button.
            setText(text);
            fitText();
            revalidate();
            repaint();
        }

        private void fitText() {
            String text = getText();
            FontMetrics fm = getFontMetrics(getFont());
            int textW = text == null || text.isEmpty() ? 0 : fm.stringWidth(text);
            // Width is a 22-pixel glyph gutter (or 8 pixels of padding with no glyph), plus the
            // text, plus 8 trailing pixels when there is text; a glyph with 40-pixel text gives 22
            // + 40 + 8 = 70, and a bare glyph gives 22, raised to the 24 minimum.
            int width = (glyph != null ? 22 : 8) + textW + (textW > 0 ? 8 : 0);
            setPreferredSize(new Dimension(Math.max(24, width), 24));
        }

        public void setColors(Color normal, Color hover) {
            this.textColor = normal;
            this.hoverColor = hover;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
            // Hover counts only while enabled; a pressed state still gets the darker pressed fill.
            boolean hot = getModel().isRollover() && isEnabled();
            if (hot || getModel().isPressed()) {
                g2.setColor(getModel().isPressed() ? Theme.SIDEBAR_PRESSED : Theme.SIDEBAR_HOVER);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 6, 6);
            }
            // Disabled wins over hover, and hover wins over the normal color.
            Color c = !isEnabled() ? Theme.TEXT_FAINT : hot ? hoverColor : textColor;

            // With a glyph, the icon is centered at x 11 and the text starts at x 22, the gutter
            // fitText reserves.
            int x = 4;
            if (glyph != null) {
                drawGlyph(g2, glyph, x + 7, getHeight() / 2, c);
                x += 18;
            }
            String text = getText();
            if (text != null && !text.isEmpty()) {
                g2.setFont(getFont());
                g2.setColor(c);
                FontMetrics fm = g2.getFontMetrics();
                if (glyph == null) {
                    // Without a glyph the text is centered horizontally instead of starting at the
                    // left padding.
                    x = (getWidth() - fm.stringWidth(text)) / 2;
                }
                // Adding ascent minus descent to the height and halving centers the text's visual
                // body vertically.
                g2.drawString(text, x, (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
            }
            g2.dispose();
        }
    }

    /** Shared by buttons and fields, so every glyph uses one stroke style. */
    public static void drawGlyph(Graphics2D g, Glyph glyph, int cx, int cy, Color color) {
        g.setColor(color);
        // The color and stroke stay set on the given graphics after the call; every caller here
        // passes a copy it disposes.
        g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        Path2D p = new Path2D.Float();
        // Each shape spans about ten pixels around (cx, cy) and is built as one path stroked at
        // the end; SEARCH and RESET also draw a circle or arc directly.
        switch (glyph) {
            case BACK -> {
                p.moveTo(cx + 2, cy - 5); p.lineTo(cx - 3, cy); p.lineTo(cx + 2, cy + 5);
            }
            case CHEVRON_RIGHT -> {
                p.moveTo(cx - 2, cy - 4); p.lineTo(cx + 2, cy); p.lineTo(cx - 2, cy + 4);
            }
            case CHEVRON_DOWN -> {
                p.moveTo(cx - 4, cy - 2); p.lineTo(cx, cy + 2); p.lineTo(cx + 4, cy - 2);
            }
            case SEARCH -> {
                // The lens circle spans cx-5 to cx+3 and the handle runs diagonally from its lower
                // right to cx+5, cy+5.
                g.drawOval(cx - 5, cy - 5, 8, 8);
                p.moveTo(cx + 2, cy + 2); p.lineTo(cx + 5, cy + 5);
            }
            case CLEAR -> {
                p.moveTo(cx - 3.5f, cy - 3.5f); p.lineTo(cx + 3.5f, cy + 3.5f);
                p.moveTo(cx - 3.5f, cy + 3.5f); p.lineTo(cx + 3.5f, cy - 3.5f);
            }
            // The arc starts at 100 degrees and sweeps 280, leaving an 80-degree gap from 20 to
            // 100 degrees at the upper right.
            case RESET -> {
                // An open arc with an arrowhead.
                g.drawArc(cx - 5, cy - 5, 10, 10, 100, 280);
                // The arrowhead is a small open angle at the top of the arc, pointing right.
                p.moveTo(cx - 2, cy - 7);
                p.lineTo(cx + 1, cy - 5);
                p.lineTo(cx - 2, cy - 2.5f);
            }
        }
        g.draw(p);
    }

    // -------------------------------------------------------------------------
    // Color swatch: a checkered field with the color painted over it.
    // -------------------------------------------------------------------------

    public static class Swatch extends JButton {
        private Color color;

        public Swatch(Color color) {
            this.color = color;
            setPreferredSize(new Dimension(34, 22));
            setMaximumSize(new Dimension(34, 22));
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setFocusable(false);
            setOpaque(false);
            setRolloverEnabled(true);
            setCursor(HAND);
            setToolTipText("Choose a color");
        }

        public void setColor(Color color) {
            this.color = color;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
            // One pixel is taken off the width and height so the outline drawn at the far edges
            // stays inside the component.
            int w = getWidth() - 1, h = getHeight() - 1;
            g2.setClip(new RoundRectangle2D.Float(0, 0, w, h, 6, 6));
            // Checks are 5 pixels square, and the parity of (x + y) / 5 alternates them: (0,0) and
            // (5,5) are light, while (5,0) is dark.
            for (int y = 0; y < h; y += 5) {
                for (int x = 0; x < w; x += 5) {
                    g2.setColor(((x + y) / 5 & 1) == 0 ? new Color(90, 90, 90) : new Color(60, 60, 60));
                    g2.fillRect(x, y, 5, 5);
                }
            }
            if (color != null) {
                g2.setColor(color);
                // The color is painted over the checks, so a translucent color lets them show
                // through, and a null color shows only the checks.
                g2.fillRect(0, 0, w, h);
            }
            // The clip is removed before the outline so its stroke is not cut off by the rounded
            // clip.
            g2.setClip(null);
            // The outline lightens on rollover to show the swatch is clickable.
            g2.setColor(getModel().isRollover() ? Theme.TEXT_DIM : Theme.FIELD_LINE);
            g2.drawRoundRect(0, 0, w, h, 6, 6);
            g2.dispose();
        }
    }

    // -------------------------------------------------------------------------
    // Wrapping text. Reports its width hint as the preferred width and wraps at
    // its actual width once it has one.
    // -------------------------------------------------------------------------

    public static class TextBlock extends JComponent {
        private String text;
        private final int widthHint;
        /**
         * laidOutWidth is the width that lines was wrapped for; -1 means no cached wrap, which
         * forces the next lines call to rewrap.
         */
        private int laidOutWidth = -1;
        private List<String> lines = new ArrayList<>();

        public TextBlock(String text, Font font, Color color, int widthHint) {
            this.text = text == null ? "" : text;
            this.widthHint = widthHint;
            setFont(font);
            setForeground(color);
            setAlignmentX(LEFT_ALIGNMENT);
        }

        public void setText(String text) {
            text = text == null ? "" : text;
            if (!text.equals(this.text)) {
                this.text = text;
                // Resetting the cached width makes the new text rewrap even at the same width.
                laidOutWidth = -1;
                revalidate();
                repaint();
            }
        }

        public String getText() { return text; }

        /**
         * Rewraps only when asked for a width other than the cached one, and never below 20
         * pixels, so a zero width before layout does not split every character onto its own line.
         */
        private List<String> lines(int width) {
            if (width != laidOutWidth) {
                lines = wrap(text, getFontMetrics(getFont()), Math.max(20, width));
                laidOutWidth = width;
            }
            return lines;
        }

        @Override
        public Dimension getPreferredSize() {
            // The preferred width always reports the hint, while the height follows the real width
            // once laid out; three wrapped lines with a 16-pixel font height give 48.
            int width = getWidth() > 0 ? getWidth() : widthHint;
            FontMetrics fm = getFontMetrics(getFont());
            return new Dimension(widthHint, lines(width).size() * fm.getHeight());
        }

        @Override
        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        @Override
        public Dimension getMinimumSize() {
            // A 20-pixel minimum width lets layouts squeeze the block down to the narrowest wrap
            // width.
            return new Dimension(20, getPreferredSize().height);
        }

        @Override
        public void reshape(int x, int y, int w, int h) {
            // The line count at the old width is taken before super.reshape changes what getWidth
            // returns.
            int before = lines(getWidth() > 0 ? getWidth() : widthHint).size();
            super.reshape(x, y, w, h);
            // A new width that changes the line count changes the preferred
            // height too, so ask for a fresh layout.
            if (lines(w).size() != before) {
                // The revalidate is deferred until after the layout pass that is running this
                // reshape, not issued from inside it.
                SwingUtilities.invokeLater(this::revalidate);
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
            g2.setFont(getFont());
            g2.setColor(getForeground());
            FontMetrics fm = g2.getFontMetrics();
            int y = fm.getAscent();
            for (String line : lines(getWidth())) {
                g2.drawString(line, 0, y);
                y += fm.getHeight();
            }
            g2.dispose();
        }

        static List<String> wrap(String text, FontMetrics fm, int width) {
            List<String> out = new ArrayList<>();
            // The -1 limit keeps trailing empty strings, so "a\n\nb" gives lines "a", "" and "b",
            // and empty text still yields one empty line, making the preferred height at least one
            // line.
            for (String paragraph : text.split("\n", -1)) {
                StringBuilder line = new StringBuilder();
                for (String word : paragraph.split(" ")) {
                    String candidate = line.length() == 0 ? word : line + " " + word;
                    if (fm.stringWidth(candidate) <= width) {
                        line.setLength(0);
                        line.append(candidate);
                        continue;
                    }
                    if (line.length() > 0) {
                        out.add(line.toString());
                        line.setLength(0);
                    }
                    // A single word wider than the block still has to be broken.
                    while (fm.stringWidth(word) > width && word.length() > 1) {
                        // The cut shrinks from one character short of the whole word until the
                        // prefix fits, but never below one character, so each pass removes at
                        // least one character and the loop ends.
                        int cut = word.length() - 1;
                        while (cut > 1 && fm.stringWidth(word.substring(0, cut)) > width) cut--;
                        out.add(word.substring(0, cut));
                        word = word.substring(cut);
                    }
                    // Whatever is left of a long word after breaking starts the next line, where
                    // later words may join it.
                    line.append(word);
                }
                // Each paragraph adds its last line even when it is empty, which keeps blank lines
                // in the output.
                out.add(line.toString());
            }
            return out;
        }
    }

    // -------------------------------------------------------------------------
    // Status text led by a colored dot.
    // -------------------------------------------------------------------------

    public static class StatusLabel extends JComponent {
        private String text = "";
        private Color color = Theme.TEXT_FAINT;

        public StatusLabel() {
            setFont(Theme.SMALL_FONT);
            setAlignmentX(LEFT_ALIGNMENT);
        }

        public void setStatus(String text, Color color) {
            // Both arguments must be non-null, since equals is called on them, and layout and
            // repaint happen only when the text or the color actually changes.
            if (!text.equals(this.text) || !color.equals(this.color)) {
                this.text = text;
                this.color = color;
                revalidate();
                repaint();
            }
        }

        @Override
        public Dimension getPreferredSize() {
            FontMetrics fm = getFontMetrics(getFont());
            // The 12 pixels are the gutter for the 7-pixel dot and the gap after it.
            return new Dimension(12 + fm.stringWidth(text), fm.getHeight());
        }

        @Override
        public Dimension getMaximumSize() {
            // Capping the maximum at the preferred size stops a BoxLayout from stretching the
            // label.
            return getPreferredSize();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
            FontMetrics fm = g2.getFontMetrics(getFont());
            int cy = getHeight() / 2;
            g2.setColor(color);
            // The dot is 7 pixels wide, drawn from cy-3 so it sits centered on the text's middle.
            g2.fillOval(0, cy - 3, 7, 7);
            g2.setFont(getFont());
            g2.setColor(Theme.TEXT_DIM);
            g2.drawString(text, 12, (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
            g2.dispose();
        }
    }

    // -------------------------------------------------------------------------
    // Small helpers the sub-views share.
    // -------------------------------------------------------------------------

    public static JPanel panel(LayoutManager layout, int top, int left, int bottom, int right) {
        JPanel p = new JPanel(layout) {
            @Override
            public Dimension getMaximumSize() {
                // Unless a maximum was set explicitly, the height is pinned to the preferred
                // height, so a vertical BoxLayout widens the panel but never stretches it
                // vertically.
                return isMaximumSizeSet() ? super.getMaximumSize()
                        : new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        p.setOpaque(false);
        p.setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
        // Left alignment matches the other components here, since BoxLayout offsets children whose
        // alignments differ.
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        return p;
    }

    public static JLabel label(String text, Font font, Color color) {
        JLabel l = new JLabel(text);
        l.setFont(font);
        l.setForeground(color);
        l.setHorizontalAlignment(SwingConstants.LEFT);
        return l;
    }

    // -------------------------------------------------------------------------
    // Single-line field: a rounded fill and a one-pixel accent ring when focused.
    // -------------------------------------------------------------------------

    public static class Field extends JTextField {
        private final boolean search;
        private String placeholder = "";

        public Field(String text, boolean search) {
            super(text);
            this.search = search;
            // As a non-opaque field, the UI does not fill its rectangle, so the rounded fill drawn
            // in paintComponent shows instead.
            setOpaque(false);
            setForeground(Theme.TEXT);
            setCaretColor(Theme.TEXT);
            setSelectionColor(Theme.withAlpha(Theme.ACCENT, 140));
            setSelectedTextColor(Color.WHITE);
            setFont(Theme.BODY_FONT);
            // A search field reserves 26 pixels on the left for the search glyph and 24 on the
            // right for the clear glyph; a plain field pads 8 on each side.
            setBorder(new FieldBorder(search ? 26 : 8, search ? 24 : 8));
            // Both the border ring and the search glyph change color with focus, so each focus
            // change repaints.
            addFocusListener(new FocusListener() {
                @Override public void focusGained(FocusEvent e) { repaint(); }
                @Override public void focusLost(FocusEvent e) { repaint(); }
            });
            if (search) {
                // Clicking the clear glyph at the right edge empties the field.
                MouseAdapter clearClicks = new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // Clearing goes through setText, so document listeners hear the change as
                        // they would from typing.
                        if (overClear(e)) setText("");
                    }

                    @Override
                    public void mouseMoved(MouseEvent e) {
                        setCursor(overClear(e) ? HAND : Cursor.getDefaultCursor());
                    }
                };
                addMouseListener(clearClicks);
                addMouseMotionListener(clearClicks);
            }
        }

        final boolean overClear(MouseEvent e) {
            // The clear zone is the right 24 pixels, the same gutter the border reserves, and it
            // counts only while there is text, matching when the clear glyph is drawn.
            return !getText().isEmpty() && e.getX() >= getWidth() - 24;
        }

        @Override
        public void updateUI() {
            // Always the basic UI, whatever the look and feel; the look is painted here.
            setUI(new BasicTextFieldUI());
        }

        public void setPlaceholder(String placeholder) {
            this.placeholder = placeholder;
            repaint();
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            // Only the height is fixed at 28; the width is whatever the text field computes.
            return new Dimension(d.width, 28);
        }

        @Override
        public Dimension getMaximumSize() {
            return isMaximumSizeSet() ? super.getMaximumSize()
                    : new Dimension(Integer.MAX_VALUE, 28);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
            g2.setColor(Theme.FIELD_BG);
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 6, 6);

            int cy = getHeight() / 2;
            if (search) {
                // The search glyph is centered at x 13 in the 26-pixel left gutter, and the clear
                // glyph mirrors it 13 pixels from the right edge.
                drawGlyph(g2, Glyph.SEARCH, 13, cy, hasFocus() ? Theme.TEXT_DIM : Theme.TEXT_FAINT);
                if (!getText().isEmpty()) {
                    drawGlyph(g2, Glyph.CLEAR, getWidth() - 13, cy, Theme.TEXT_DIM);
                }
            }
            if (getText().isEmpty() && !placeholder.isEmpty()) {
                g2.setFont(getFont());
                g2.setColor(Theme.TEXT_FAINT);
                FontMetrics fm = g2.getFontMetrics();
                // The placeholder starts at the left inset, so it lines up with where typed text
                // will appear.
                g2.drawString(placeholder, getInsets().left, (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
            }
            g2.dispose();
            // The superclass paints the text, selection and caret last, on top of the fill, glyphs
            // and placeholder; being non-opaque, it does not paint over them.
            super.paintComponent(g);
        }
    }

    /** The ring painted around {@link Field}. Insets carry the icon gutters. */
    private static final class FieldBorder extends AbstractBorder {
        private final int left, right;

        FieldBorder(int left, int right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
            Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
            g2.setColor(c.hasFocus() ? Theme.withAlpha(Theme.ACCENT, 200) : Theme.FIELD_LINE);
            // The ring is drawn one pixel inside the bottom and right edges so its stroke fits
            // within the component.
            g2.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
            g2.dispose();
        }

        @Override
        public Insets getBorderInsets(Component c) {
            return new Insets(4, left, 4, right);
        }

        /**
         * Both overloads return the same insets; this one fills and returns the caller's object
         * instead of allocating a new one.
         */
        @Override
        public Insets getBorderInsets(Component c, Insets insets) {
            insets.set(4, left, 4, right);
            return insets;
        }
    }

    // -------------------------------------------------------------------------
    // Vertical stack for scroll views. It tracks the viewport width, and tracks
    // the viewport height only while the viewport is taller than its content.
    // -------------------------------------------------------------------------

    public static class Column extends JPanel implements Scrollable {
        public Column() {
            this(null);
        }

        public Column(LayoutManager layout) {
            super(layout);
            // Passing null selects the default vertical BoxLayout, which needs this panel as its
            // target, so it can only be made after super runs.
            if (layout == null) setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
            setOpaque(false);
        }

        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        @Override public int getScrollableUnitIncrement(Rectangle r, int o, int d) { return 16; }
        /**
         * A page step moves one viewport height less 32 pixels of overlap, with 16 as the floor; a
         * 400-pixel viewport pages by 368.
         */
        @Override public int getScrollableBlockIncrement(Rectangle r, int o, int d) { return Math.max(16, r.height - 32); }
        /**
         * Tracking the width makes the content take the viewport's width, which lets TextBlock
         * children rewrap when the viewport is resized.
         */
        @Override public boolean getScrollableTracksViewportWidth() { return true; }
        @Override public boolean getScrollableTracksViewportHeight() {
            // Stretching to the viewport happens only while the viewport is taller than the
            // content; otherwise the column keeps its preferred height and scrolls.
            return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
        }
    }

    // -------------------------------------------------------------------------
    // On/off toggle with animated knob.
    // -------------------------------------------------------------------------

    public static class ToggleSwitch extends JToggleButton {
        private static final int W = 32, H = 18;

        private float knob;
        /**
         * Each 15-millisecond tick calls step; the timer runs only while the knob is moving.
         */
        private final Timer anim = new Timer(15, e -> step());

        public ToggleSwitch(boolean initial) {
            setSelected(initial);
            // The knob starts at its final position, and setSelected runs before the item listener
            // is added, so construction does not animate.
            knob = initial ? 1f : 0f;
            Dimension d = new Dimension(W, H);
            setPreferredSize(d);
            setMinimumSize(d);
            setMaximumSize(d);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setFocusable(false);
            setOpaque(false);
            setRolloverEnabled(true);
            setCursor(HAND);
            // Every selection change, from a click or from code, starts the timer toward the new
            // state.
            addItemListener(e -> anim.start());
        }

        private void step() {
            float target = isSelected() ? 1f : 0f;
            // Each tick moves the knob a quarter of the way, so a full switch takes four ticks, 0
            // to 0.25, 0.5, 0.75 and 1.
            knob += Math.signum(target - knob) * 0.25f;
            // The knob snaps to the target and the timer stops once it is within 0.01 of it or has
            // passed it; if the knob already sits at the target, signum gives 0 and this stops the
            // timer at once.
            if (Math.abs(target - knob) < 0.01f || (target == 1f ? knob > 1f : knob < 0f)) {
                knob = target;
                anim.stop();
            }
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
            int y = (getHeight() - H) / 2;
            // The track color follows the knob: at 0.5 it is halfway between the off color and the
            // accent.
            Color track = blend(Theme.TRACK_OFF, Theme.ACCENT, knob);
            if (getModel().isRollover() && isEnabled()) track = track.brighter();
            if (!isEnabled()) track = Theme.withAlpha(track, 110);
            g2.setColor(track);
            g2.fillRoundRect(0, y, W, H, H, H);
            int d = H - 4;
            g2.setColor(isEnabled() ? new Color(242, 242, 242) : new Color(150, 150, 150));
            // The 14-pixel knob travels from x 2 to x 2 + (32 - 14 - 4) = 16; at knob 0.5 it sits
            // at x 9.
            g2.fillOval(2 + Math.round(knob * (W - d - 4)), y + 2, d, d);
            g2.dispose();
        }
    }

    static Color blend(Color a, Color b, float t) {
        // t is clamped to 0..1 and each channel is interpolated linearly; halfway from (0,0,0) to
        // (100,200,50) gives (50,100,25), and the result is opaque whatever the inputs' alpha.
        t = Math.max(0f, Math.min(1f, t));
        return new Color(
                Math.round(a.getRed() + (b.getRed() - a.getRed()) * t),
                Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t));
    }
}
