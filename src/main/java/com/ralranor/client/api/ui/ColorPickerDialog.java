/*
 * Lets the user pick a colour in a modal, undecorated popup and returns it. The working colour is
 * kept as three HSB floats that the dialog and its inner panels share. The square and the hue
 * strip write those floats from mouse positions, and the hex field writes them from parsed text.
 * Each path then calls changed, which repaints the panels, rewrites the hex text unless the edit
 * came from it, and passes the current colour to the preview consumer. The original colour's alpha
 * is carried into every result. pick returns the colour set by Apply, or null after Cancel.
 */
package com.ralranor.client.api.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A small popup colour picker: a 2D saturation/brightness square, a vertical
 * hue strip, a before/after swatch and a hex field. Opens next to the
 * component that triggered it and offers Apply / Cancel.
 *
 * <p>Every change of the working colour is passed to {@code preview}; Cancel
 * passes back the colour the picker was opened with.
 */
public final class ColorPickerDialog extends JDialog {

    /**
     * Pixel size of the saturation/brightness square. The hue strip shares its height, and both
     * map positions over 0..size-1 so the last pixel reaches exactly 1.
     */
    private static final int SQUARE_W = 196;
    private static final int SQUARE_H = 140;
    private static final int HUE_W = 14;
    private static final int GAP = 8;

    /**
     * Colour the picker opened with. It supplies the alpha used in every current() result, the
     * left half of the swatch, and the value sent back to preview on Cancel.
     */
    private final Color original;
    private final Consumer<Color> preview;

    /**
     * The working colour as HSB, each value in 0..1. This is the shared state that all three
     * panels paint from and that mouse and hex edits write to.
     */
    private float hue;
    private float saturation;
    private float brightness;

    /** The colour chosen by Apply, or null if the dialog was cancelled. */
    private Color result;

    private final SquarePanel square = new SquarePanel();
    private final HuePanel hueStrip = new HuePanel();
    private final Components.Field hexField = new Components.Field("", false);
    private final PreviewPanel previewPanel = new PreviewPanel();
    /**
     * Set while updateHex writes the field, so the document listener's call to hexEdited ignores
     * the program's own text instead of parsing it back.
     */
    private boolean updatingHex;

    /**
     * Shows the picker near {@code anchor} and blocks until Apply or Cancel.
     *
     * @param preview receiver told the working colour on every change, so the
     *                choice can be previewed live
     * @return the chosen colour, or null if cancelled
     */
    public static Color pick(Component anchor, String title, Color initial,
                             Consumer<Color> preview) {
        Window owner = SwingUtilities.getWindowAncestor(anchor);
        // A null initial falls back to white, so the constructor can always read its channels.
        ColorPickerDialog dialog = new ColorPickerDialog(owner, title,
                initial == null ? Color.WHITE : initial, preview);
        // Placement must happen before setVisible, because a modal setVisible(true) blocks until
        // the dialog is disposed. placeNear relies on the size that pack() set in the constructor.
        dialog.placeNear(anchor);
        dialog.setVisible(true);
        // Apply sets result before disposing and Cancel or Escape clear it, so this value tells
        // which of them closed the dialog.
        return dialog.result;
    }

    private ColorPickerDialog(Window owner, String title, Color initial,
                              Consumer<Color> preview) {
        super(owner, Dialog.ModalityType.APPLICATION_MODAL);
        this.original = initial;
        this.preview = preview;
        // Splits the initial colour into hue, saturation and brightness. Alpha is not part of HSB
        // and is read back from original in current().
        float[] hsb = Color.RGBtoHSB(initial.getRed(), initial.getGreen(), initial.getBlue(), null);
        this.hue = hsb[0];
        this.saturation = hsb[1];
        this.brightness = hsb[2];

        setUndecorated(true);
        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBackground(Theme.SIDEBAR_BG);
        content.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Theme.FRAME_LINE),
                BorderFactory.createEmptyBorder(12, 12, 12, 12)));
        setContentPane(content);

        content.add(Components.label(title, Theme.NAME_FONT, Theme.TEXT), BorderLayout.NORTH);

        JPanel pickers = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pickers.setOpaque(false);
        pickers.add(square);
        pickers.add(Box.createHorizontalStrut(GAP));
        pickers.add(hueStrip);

        JPanel hexRow = new JPanel();
        hexRow.setOpaque(false);
        hexRow.setLayout(new BoxLayout(hexRow, BoxLayout.X_AXIS));
        hexRow.add(previewPanel);
        hexRow.add(Box.createHorizontalStrut(GAP));
        hexRow.add(Components.label("Hex", Theme.SMALL_FONT, Theme.TEXT_DIM));
        hexRow.add(Box.createHorizontalStrut(6));
        hexField.setColumns(7);
        hexField.setMaximumSize(new Dimension(90, 28));
        hexRow.add(hexField);
        hexRow.add(Box.createHorizontalGlue());

        JPanel center = new JPanel();
        center.setOpaque(false);
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        pickers.setAlignmentX(LEFT_ALIGNMENT);
        hexRow.setAlignmentX(LEFT_ALIGNMENT);
        center.add(pickers);
        center.add(Box.createVerticalStrut(10));
        center.add(hexRow);
        content.add(center, BorderLayout.CENTER);

        Components.FlatButton cancel = new Components.FlatButton(null, "Cancel", null);
        AccentButton apply = new AccentButton("Apply");
        cancel.addActionListener(e -> cancel());
        apply.addActionListener(e -> apply());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.setOpaque(false);
        buttons.add(cancel);
        buttons.add(apply);
        content.add(buttons, BorderLayout.SOUTH);

        // Enter fires Apply through the default button, and Escape anywhere in the window runs the
        // same cancel as the button, which also resets the preview.
        getRootPane().setDefaultButton(apply);
        getRootPane().registerKeyboardAction(e -> cancel(), KeyStroke.getKeyStroke("ESCAPE"),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Every text change, whether typed or written by updateHex, ends in hexEdited.
        hexField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { hexEdited(); }
            public void removeUpdate(DocumentEvent e) { hexEdited(); }
            public void changedUpdate(DocumentEvent e) { hexEdited(); }
        });
        // Fills the field so it matches the initial colour before pack sizes the dialog;
        // updatingHex keeps this write from being parsed.
        updateHex();
        pack();
    }

    /**
     * Right-aligns the popup with the anchor and places it 4 pixels below. It flips above when it
     * would pass the bottom of the anchor's screen, then clamps onto that screen. Example: an
     * anchor at (900,500) sized 100x30 with a 240x260 dialog on a 1920x1080 screen gives x=760 and
     * y=534; 534+260=794 fits, so the popup stays below.
     */
    private void placeNear(Component anchor) {
        Point p = anchor.getLocationOnScreen();
        Rectangle screen = anchor.getGraphicsConfiguration().getBounds();
        int x = p.x + anchor.getWidth() - getWidth();
        int y = p.y + anchor.getHeight() + 4;
        if (y + getHeight() > screen.y + screen.height) {
            y = p.y - getHeight() - 4;
        }
        // Clamping after the flip keeps the dialog on screen even when neither side has room, in
        // which case it may cover the anchor.
        x = Math.max(screen.x, Math.min(x, screen.x + screen.width - getWidth()));
        y = Math.max(screen.y, Math.min(y, screen.y + screen.height - getHeight()));
        setLocation(x, y);
    }

    /**
     * Converts the HSB fields to RGB, masks off the top byte HSBtoRGB fills in, and restores the
     * original alpha. A half-transparent starting colour therefore stays half transparent through
     * every edit. Example: hue 0, saturation 1, brightness 1 gives 0xFF0000, and with an original
     * alpha of 128 the result is 0x80FF0000.
     */
    private Color current() {
        int rgb = Color.HSBtoRGB(hue, saturation, brightness) & 0xFFFFFF;
        return new Color(rgb | (original.getAlpha() << 24), true);
    }

    /**
     * Every edit ends here. It repaints all three panels from the shared fields and rewrites the
     * hex text only when the edit did not come from the field, since rewriting it would replace
     * what the user is typing. It then reports the new colour to preview.
     */
    private void changed(boolean fromHex) {
        square.repaint();
        hueStrip.repaint();
        previewPanel.repaint();
        if (!fromHex) {
            updateHex();
        }
        preview.accept(current());
    }

    private void updateHex() {
        updatingHex = true;
        // Writes a hash followed by six upper-case hex digits, with alpha dropped, e.g. #1E90FF.
        hexField.setText(String.format("#%06X", current().getRGB() & 0xFFFFFF));
        updatingHex = false;
    }

    /**
     * Parses the field as RRGGBB, with or without a leading hash. Any text that is not exactly six
     * characters is ignored, so partial typing leaves the colour alone until it is complete.
     */
    private void hexEdited() {
        if (updatingHex) {
            return;
        }
        String text = hexField.getText().trim();
        if (text.startsWith("#")) {
            text = text.substring(1);
        }
        if (text.length() != 6) {
            return;
        }
        try {
            // Text that is not valid hex throws NumberFormatException, which is caught below, so
            // the colour stays as it was.
            int rgb = Integer.parseInt(text, 16);
            // Pulls the 8-bit channels out of the parsed value, e.g. 1E90FF gives 30, 144 and 255.
            float[] hsb = Color.RGBtoHSB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, null);
            if (hsb[1] > 0) {
                // A grey has no hue of its own; keep the current one so the
                // strip does not jump to 0.
                hue = hsb[0];
            }
            saturation = hsb[1];
            brightness = hsb[2];
            // The hue may have changed, so the square's cached gradient is marked stale.
            square.invalidateImage();
            // Passing true keeps changed from rewriting the field the user is typing in.
            changed(true);
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Records the working colour for pick to return; dispose ends the modal wait.
     */
    private void apply() {
        result = current();
        dispose();
    }

    /**
     * Every edit has already been previewed, so the opening colour is sent back through preview
     * before pick returns null.
     */
    private void cancel() {
        result = null;
        preview.accept(original);
        dispose();
    }

    // ------------------------------------------------------------------- panels

    /** x = saturation (left to right), y = brightness (top to bottom), for the chosen hue. */
    private final class SquarePanel extends JComponent {
        private BufferedImage image;
        /**
         * Hue the cached image was drawn for. -1 is outside hue's 0..1 range, so it never matches
         * and forces a rebuild.
         */
        private float imageHue = -1;

        SquarePanel() {
            setPreferredSize(new Dimension(SQUARE_W, SQUARE_H));
            setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            MouseAdapter mouse = new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) { pickAt(e); }
                @Override public void mouseDragged(MouseEvent e) { pickAt(e); }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
        }

        void invalidateImage() {
            imageHue = -1;
        }

        /**
         * Maps the pointer to saturation and brightness, clamped so a drag outside the square
         * sticks to its edges. Example: x=98 gives saturation 98/195≈0.50, y=0 gives brightness 1,
         * and y=139 gives brightness 0.
         */
        private void pickAt(MouseEvent e) {
            saturation = clamp((float) e.getX() / (SQUARE_W - 1));
            brightness = 1f - clamp((float) e.getY() / (SQUARE_H - 1));
            changed(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The gradient is rebuilt pixel by pixel only when the hue differs from the cached
            // one; dragging saturation or brightness reuses it.
            if (image == null || imageHue != hue) {
                image = new BufferedImage(SQUARE_W, SQUARE_H, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < SQUARE_H; y++) {
                    float b = 1f - (float) y / (SQUARE_H - 1);
                    for (int x = 0; x < SQUARE_W; x++) {
                        image.setRGB(x, y, Color.HSBtoRGB(hue, (float) x / (SQUARE_W - 1), b));
                    }
                }
                imageHue = hue;
            }
            Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
            g2.drawImage(image, 0, 0, null);
            g2.setColor(Theme.FRAME_LINE);
            g2.drawRect(0, 0, SQUARE_W - 1, SQUARE_H - 1);
            // Inverse of pickAt's mapping, so the ring sits where the pointer was; brightness 1
            // puts it on the top row.
            int cx = Math.round(saturation * (SQUARE_W - 1));
            int cy = Math.round((1f - brightness) * (SQUARE_H - 1));
            ring(g2, cx, cy);
            g2.dispose();
        }
    }

    /** The vertical hue strip; selecting a hue leaves saturation/brightness alone. */
    private final class HuePanel extends JComponent {
        private BufferedImage image;

        HuePanel() {
            setPreferredSize(new Dimension(HUE_W, SQUARE_H));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            MouseAdapter mouse = new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) { pickAt(e); }
                @Override public void mouseDragged(MouseEvent e) { pickAt(e); }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
        }

        /**
         * The top of the strip is hue 1 and the bottom is hue 0; both ends show red, because hue
         * wraps around.
         */
        private void pickAt(MouseEvent e) {
            hue = 1f - clamp((float) e.getY() / (SQUARE_H - 1));
            changed(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The strip's colours never change, so it is built once, each row a hue at full
            // saturation and brightness.
            if (image == null) {
                image = new BufferedImage(HUE_W, SQUARE_H, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < SQUARE_H; y++) {
                    int rgb = Color.HSBtoRGB(1f - (float) y / (SQUARE_H - 1), 1f, 1f);
                    for (int x = 0; x < HUE_W; x++) {
                        image.setRGB(x, y, rgb);
                    }
                }
            }
            Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
            g2.drawImage(image, 0, 0, null);
            g2.setColor(Theme.FRAME_LINE);
            g2.drawRect(0, 0, HUE_W - 1, SQUARE_H - 1);
            int y = Math.round((1f - hue) * (SQUARE_H - 1));
            g2.setColor(Color.WHITE);
            g2.setStroke(new BasicStroke(2f));
            // The marker is a 4-pixel-high white outline centred on the current hue's row.
            g2.drawRect(0, y - 2, HUE_W - 1, 4);
            g2.dispose();
        }
    }

    /** Before/after swatch: the original against the working colour. */
    private final class PreviewPanel extends JComponent {
        PreviewPanel() {
            Dimension size = new Dimension(44, 24);
            setPreferredSize(size);
            setMaximumSize(size);
            setToolTipText("Before / after");
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
            int w = getWidth() - 1;
            int h = getHeight() - 1;
            // Both halves are drawn opaque, so transparency does not show in the swatch. The
            // original fills the rounded shape and the working colour covers the right half; for a
            // 44-pixel width, w=43 and the fill starts at x=21 with width 22, reaching the right
            // edge.
            g2.setColor(new Color(original.getRGB() | 0xFF000000));
            g2.fillRoundRect(0, 0, w, h, 6, 6);
            g2.setColor(new Color(current().getRGB() | 0xFF000000));
            g2.fillRect(w / 2, 0, w - w / 2, h + 1);
            g2.setColor(Theme.FIELD_LINE);
            g2.drawRoundRect(0, 0, w, h, 6, 6);
            g2.dispose();
        }
    }

    /**
     * Two concentric outlines, white inside and translucent dark outside, keep the marker visible
     * on both light and dark parts of the square.
     */
    private static void ring(Graphics2D g2, int cx, int cy) {
        g2.setStroke(new BasicStroke(2f));
        g2.setColor(Color.WHITE);
        g2.drawOval(cx - 5, cy - 5, 10, 10);
        g2.setStroke(new BasicStroke(1f));
        g2.setColor(new Color(0, 0, 0, 160));
        g2.drawOval(cx - 7, cy - 7, 14, 14);
    }

    /**
     * Limits v to the range 0..1.
     */
    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /** A button painted in the app's accent colour, used for "Apply". */
    static final class AccentButton extends JButton {
        /**
         * Look-and-feel painting is switched off so that paintComponent draws the whole button.
         * The preferred width is the text width plus 28 pixels of padding.
         */
        AccentButton(String text) {
            super(text);
            setFont(Theme.NAME_FONT);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            setRolloverEnabled(true);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            FontMetrics fm = getFontMetrics(getFont());
            setPreferredSize(new Dimension(fm.stringWidth(text) + 28, 26));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
            // Pressed is checked before rollover, so a pressed button shows the darker accent even
            // while hovered.
            g2.setColor(getModel().isPressed() ? Theme.ACCENT.darker()
                    : getModel().isRollover() ? Theme.ACCENT_HOVER : Theme.ACCENT);
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 6, 6);
            g2.setColor(Color.WHITE);
            g2.setFont(getFont());
            FontMetrics fm = g2.getFontMetrics();
            // Centres the text horizontally by its measured width, and vertically by placing the
            // midpoint of ascent minus descent at the button's middle.
            g2.drawString(getText(), (getWidth() - fm.stringWidth(getText())) / 2,
                    (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
            g2.dispose();
        }
    }

}
