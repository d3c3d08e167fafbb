/*
 * Shows the session's error log in a read-only text area, with a summary line and Copy and Clear
 * buttons, reading everything from ErrorLog's static methods. A half-second Swing timer polls
 * ErrorLog.version() while the panel is displayed. The text is rebuilt only when that number has
 * changed. Copy puts a session description and the log text on the system clipboard, then relabels
 * the button with the outcome for a short time. dispose stops both timers.
 */
package com.ralranor.client.api.ui;

import com.ralranor.client.Configuration;
import com.ralranor.client.errorlog.ErrorLog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.DefaultCaret;

/**
 * The panel that shows what the client has failed at this session.
 *
 * <p>It only ever lists errors, and only for the current session. Nothing is
 * written to disk.
 */
public final class ErrorConsolePanel extends JPanel {

    /** Lines shown in the panel itself. */
    private static final int SHOWN_LINES = 25;

    /** Lines put on the clipboard. */
    private static final int COPIED_LINES = 60;

    private final Components.TextBlock summary;
    private final JTextArea text = new JTextArea();
    private final JScrollPane scroll;
    private final Components.FlatButton copyButton;
    private final Timer refresh;
    private final Timer copiedReset;

    /**
     * Version last rendered. Starting at -1 makes the first refresh render unless the log reports
     * that same number.
     */
    private int shownVersion = -1;

    public ErrorConsolePanel(int width) {
        super(new BorderLayout());
        setBackground(Theme.PANEL_BG);
        setPreferredSize(new Dimension(width, 0));

        // Width left for text inside the header's 12px side padding.
        final int inner = width - 24;

        JPanel header = Components.panel(null, 14, 12, 10, 12);
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        header.add(new Components.TextBlock("Errors", Theme.TITLE_FONT, Theme.TEXT, inner));
        header.add(Box.createVerticalStrut(2));

        summary = new Components.TextBlock("", Theme.SMALL_FONT, Theme.TEXT_DIM, inner);
        header.add(summary);
        header.add(Box.createVerticalStrut(4));

        header.add(new Components.TextBlock(
                "Only errors are listed, for this session only. Nothing is saved to your PC.",
                Theme.SMALL_FONT, Theme.TEXT_FAINT, inner));

        header.add(Box.createVerticalStrut(8));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        buttons.setOpaque(false);
        buttons.setAlignmentX(LEFT_ALIGNMENT);
        copyButton = new Components.FlatButton(null, "Copy log",
                "Copy every error to the clipboard, to paste in a bug report");
        copyButton.setColors(Theme.TEXT, Theme.TEXT);
        copyButton.addActionListener(e -> copy());
        Components.FlatButton clearButton = new Components.FlatButton(null, "Clear",
                "Empty the list");
        // Clear empties the shared log and redraws at once instead of waiting for the next timer
        // tick.
        clearButton.addActionListener(e -> {
            ErrorLog.clear();
            refresh();
        });
        buttons.add(copyButton);
        buttons.add(Box.createHorizontalStrut(6));
        buttons.add(clearButton);
        header.add(buttons);
        add(header, BorderLayout.NORTH);

        // The caret policy set on the next line stops setText from moving the view, which leaves
        // scrolling to refresh.
        text.setEditable(false);
        ((DefaultCaret) text.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        text.setLineWrap(true);
        text.setWrapStyleWord(false);
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        text.setForeground(Theme.TEXT);
        text.setBackground(Theme.FIELD_BG);
        text.setCaretColor(Theme.TEXT);
        text.setSelectionColor(Theme.ACCENT);
        text.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        scroll = Components.scrollPane(text);

        JPanel body = new JPanel(new BorderLayout());
        body.setOpaque(false);
        body.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.FRAME_LINE));
        body.add(scroll, BorderLayout.CENTER);
        add(body, BorderLayout.CENTER);

        // Swing timers fire on the event dispatch thread, so refresh can touch components
        // directly.
        refresh = new Timer(500, e -> refresh());
        // One-shot timer that restores the "Copy log" label 1.5 seconds after a copy. restart in
        // copy() postpones it on repeated clicks.
        copiedReset = new Timer(1500, e -> copyButton.setLabel("Copy log"));
        copiedReset.setRepeats(false);

        refresh();
    }

    @Override
    public void addNotify() {
        // Renders at once when shown, then polls every 500 ms while displayed.
        super.addNotify();
        refresh();
        refresh.start();
    }

    @Override
    public void removeNotify() {
        // Stops polling while detached; addNotify starts it again if the panel is shown again.
        refresh.stop();
        super.removeNotify();
    }

    /** Stops the panel's timers. */
    public void dispose() {
        refresh.stop();
        copiedReset.stop();
    }

    /**
     * Returns early when the log's version has not moved, so the 500 ms ticks cost nothing while
     * no new errors arrive.
     */
    private void refresh() {
        int version = ErrorLog.version();
        if (version == shownVersion) {
            return;
        }
        shownVersion = version;

        int total = ErrorLog.total();
        int distinct = ErrorLog.size();
        // For example, a total of 5 with 3 distinct gives "5 errors this session (3 different).";
        // the parenthesis appears only when the two counts differ.
        summary.setText(total == 0
                ? "No errors this session."
                : total + (total == 1 ? " error" : " errors") + " this session"
                        + (distinct != total ? " (" + distinct + " different)" : "") + ".");

        // Keep the view where the reader left it when new lines arrive; snap
        // back to the end only when they were already following the log.
        JScrollBar bar = scroll.getVerticalScrollBar();
        // The reader counts as following the log when the view is within 4 pixels of the bottom.
        boolean atBottom = bar.getValue() + bar.getVisibleAmount() >= bar.getMaximum() - 4;
        int scrolledTo = bar.getValue();

        // Tabs become two spaces for display, and an empty log shows a placeholder sentence
        // instead.
        String log = ErrorLog.format(SHOWN_LINES).replace("\t", "  ");
        text.setText(log.isEmpty() ? "Errors from this session will show up here." : log);
        text.setCaretPosition(0);

        // The scroll position is restored later, after the new text has updated the layout and
        // scroll range; setting it now would use the old maximum.
        SwingUtilities.invokeLater(() -> bar.setValue(atBottom ? bar.getMaximum() : scrolledTo));
    }

    /**
     * Clipboard access can fail, for example when the clipboard is unavailable. Any Throwable is
     * therefore caught and reported on the button rather than passed on, and either label is reset
     * by the timer.
     */
    private void copy() {
        String copiedText = ErrorLog.describeSession(Configuration.CLIENT_VERSION)
                + ErrorLog.format(COPIED_LINES);
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                    new StringSelection(copiedText), null);
            copyButton.setLabel("Copied");
        } catch (Throwable t) {
            copyButton.setLabel("Copy failed");
        }
        copiedReset.restart();
    }
}
