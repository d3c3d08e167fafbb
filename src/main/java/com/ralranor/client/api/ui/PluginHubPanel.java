/*
 * Builds the Plugins page as a two-card stack: a list page with a header (summary, master switch,
 * search) over a scrolling column of plugin rows, and a settings card created on demand for one
 * plugin. The manager holds the state: switches write to it, and the listener callbacks re-read it
 * on the Swing event thread to update the switches, row status, summary and any open settings
 * view. Search hides rows whose name and description don't contain the query, and shows an
 * empty-state block when nothing is left. At most one settings view exists at a time; opening
 * another or returning to the list disposes and removes it, while a shared set of collapsed
 * section names carries fold state from one view to the next. Call dispose when the panel is
 * dropped so it is removed from the manager's listeners.
 */
package com.ralranor.client.api.ui;

import com.ralranor.client.api.plugin.PluginEntry;
import com.ralranor.client.api.plugin.PluginManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The Plugins page. It drills down in place through a {@link CardLayout}:
 * {@link #LIST} is plugins and {@link #SETTINGS} is one plugin's settings.
 * <p>
 * The one master switch sits at the top of this page. It reflects the live state,
 * because something else can pause every plugin.
 */
public final class PluginHubPanel extends JPanel implements PluginManager.Listener {

    /**
     * Card names for the CardLayout; the SETTINGS card is only present while a settings view is
     * open.
     */
    private static final String LIST = "list";
    private static final String SETTINGS = "settings";

    private final PluginManager manager;
    /**
     * Fixed page width, used for the preferred size and handed to each settings view.
     */
    private final int width;

    private final CardLayout cards = new CardLayout();
    private final Components.ToggleSwitch masterSwitch;
    private final Components.TextBlock summary;
    private final Components.TextBlock masterHint;
    /**
     * Kept as a field so refreshState can repaint it; its colors are picked at paint time from the
     * manager's state.
     */
    private final MasterCard masterCard;

    private final Components.Field search = new Components.Field("", true);
    private final Components.Column list = new Components.Column();
    /**
     * The plugin rows in list order, without the empty-state block and glue that also sit in the
     * column, so refresh and filtering loop over plugins only.
     */
    private final List<PluginRow> rows = new ArrayList<>();
    private final JPanel emptyState;
    private final Components.TextBlock emptyTitle;

    /**
     * Null while no settings card exists.
     */
    private PluginSettingsView settingsView;

    public PluginHubPanel(PluginManager manager, int width) {
        this.manager = manager;
        this.width = width;

        setLayout(cards);
        setBackground(Theme.PANEL_BG);
        // A preferred height of 0 fixes only the width; the height comes from the parent's layout.
        setPreferredSize(new Dimension(width, 0));

        // Width less 12px of padding on each side, used for text wrapping; a width of 300 gives
        // 276.
        int inner = width - 24;

        // === Header card ===================================================
        JPanel header = Components.panel(null,
                14, 12, 10, 12);
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        header.add(new Components.TextBlock("Plugins", Theme.TITLE_FONT, Theme.TEXT, inner));
        header.add(Box.createVerticalStrut(2));
        summary = new Components.TextBlock("", Theme.SMALL_FONT, Theme.TEXT_DIM, inner);
        header.add(summary);

        header.add(Box.createVerticalStrut(12));

        // Starts from the manager's current value; refreshState overwrites it on every state
        // change.
        masterSwitch = new Components.ToggleSwitch(manager.isPluginsAllowed());
        masterSwitch.setToolTipText("Turn every plugin on or off at once");
        // The switch only passes the click to the manager; the hint, summary and card colors are
        // updated by refreshState.
        masterSwitch.addActionListener(e -> manager.setPluginsAllowed(masterSwitch.isSelected()));

        // 70px less than the header leaves room for the switch on the east side of the card.
        masterHint = new Components.TextBlock("", Theme.SMALL_FONT, Theme.TEXT_DIM,
                inner - 70);
        masterCard = new MasterCard();
        JPanel masterText = Components.panel(null, 0, 0, 0, 0);
        masterText.setLayout(new BoxLayout(masterText, BoxLayout.Y_AXIS));
        masterText.add(new Components.TextBlock("Allow plugins", Theme.NAME_FONT,
                Theme.TEXT, inner - 70));
        masterText.add(Box.createVerticalStrut(2));
        masterText.add(masterHint);
        masterCard.add(masterText, BorderLayout.CENTER);
        // Placing the switch at NORTH of its own holder keeps it at its preferred size at the top
        // instead of stretched to the card's height.
        JPanel switchHolder = new JPanel(new BorderLayout());
        switchHolder.setOpaque(false);
        switchHolder.add(masterSwitch, BorderLayout.NORTH);
        masterCard.add(switchHolder, BorderLayout.EAST);
        header.add(masterCard);

        header.add(Box.createVerticalStrut(10));
        search.setPlaceholder("Search plugins");
        search.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Inserts and removals both refilter on every keystroke; changedUpdate reports attribute
        // changes, which don't alter the text.
        search.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { applyFilter(); }
            @Override public void removeUpdate(DocumentEvent e) { applyFilter(); }
            @Override public void changedUpdate(DocumentEvent e) { }
        });
        // Escape empties the field only while it has focus; that fires removeUpdate, so every row
        // shows again.
        search.registerKeyboardAction(e -> search.setText(""),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_FOCUSED);
        header.add(search);

        // === Plugin list ===================================================
        for (PluginEntry entry : manager.getPlugins()) {
            PluginRow row = new PluginRow(entry, inner);
            rows.add(row);
            list.add(row);
        }
        emptyTitle = new Components.TextBlock("", Theme.BODY_FONT, Theme.TEXT_DIM, inner);
        // Stays in the column after the rows; applyFilter only toggles its visibility.
        emptyState = Components.panel(null, 24, 12, 24, 12);
        emptyState.setLayout(new BoxLayout(emptyState, BoxLayout.Y_AXIS));
        emptyState.add(emptyTitle);
        emptyState.add(Box.createVerticalStrut(4));
        // The hint line is picked once: with no plugins at all it keeps the install message,
        // otherwise it suggests another search word.
        emptyState.add(new Components.TextBlock(manager.getPlugins().isEmpty()
                        ? "Plugins appear here once they are installed."
                        : "Try another word from a plugin's name or description.",
                Theme.SMALL_FONT, Theme.TEXT_FAINT, inner));
        list.add(emptyState);
        // The glue takes up leftover height so the rows stay packed at the top of the scroll area.
        list.add(Box.createVerticalGlue());

        JPanel listPage = new JPanel(new BorderLayout());
        listPage.setOpaque(false);
        listPage.add(header, BorderLayout.NORTH);

        JPanel listBody = new JPanel(new BorderLayout());
        listBody.setOpaque(false);
        listBody.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.FRAME_LINE));
        listBody.add(Components.scrollPane(list), BorderLayout.CENTER);
        listPage.add(listBody, BorderLayout.CENTER);

        JPanel footer = Components.panel(new BorderLayout(), 8,
                12, 8, 12);
        footer.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.FRAME_LINE),
                BorderFactory.createEmptyBorder(7, 12, 8, 12)));
        footer.add(new Components.TextBlock("Select a plugin to see its settings.",
                Theme.SMALL_FONT, Theme.TEXT_FAINT, inner), BorderLayout.CENTER);
        listPage.add(footer, BorderLayout.SOUTH);

        add(listPage, LIST);

        // Register first, then refresh so the switches match any change since they were created,
        // then filter with an empty query so every row shows and the empty state is visible only
        // when there are no plugins.
        manager.addListener(this);
        refreshState();
        applyFilter();
    }

    /** Stop listening and drop any open settings view. */
    public void dispose() {
        manager.removeListener(this);
        closeSettings();
    }

    /** Back to the plugin list. */
    public void showList() {
        closeSettings();
        // closeSettings has already disposed the view, so the next showSettings builds a new one.
        cards.show(this, LIST);
    }

    /**
     * Deferred with invokeLater so the Swing components are only touched on the event thread,
     * whatever thread the manager calls from.
     */
    @Override public void pluginStateChanged() { SwingUtilities.invokeLater(this::refreshState); }

    @Override
    public void configChanged(PluginEntry entry, String key) {
        SwingUtilities.invokeLater(() -> {
            // Only an open view for the same entry, compared by identity, re-reads its values; the
            // key is not used.
            if (settingsView != null && settingsView.getEntry() == entry) {
                settingsView.refreshValues();
            }
        });
    }

    /** Open the settings for one plugin. */
    public void showSettings(PluginEntry entry) {
        // Reopening the plugin that is already open shows its card and re-reads the values instead
        // of rebuilding it.
        if (settingsView != null && settingsView.getEntry() == entry) {
            cards.show(this, SETTINGS);
            settingsView.refreshValues();
            return;
        }
        openSettings(entry);
    }

    /**
     * Row clicks call this directly, so they rebuild the view even for the plugin already open.
     */
    private void openSettings(PluginEntry entry) {
        // The old view is disposed and removed before the new one is added under the same SETTINGS
        // card name.
        closeSettings();
        // The view's back action is showList, and every view gets the same collapsedSections set,
        // so folds persist between plugins.
        settingsView = new PluginSettingsView(manager, entry, width, this::showList,
                collapsedSections);
        add(settingsView, SETTINGS);
        cards.show(this, SETTINGS);
        // A child was added after layout, so the container has to lay out again.
        revalidate();
    }

    // ---- Internals -------------------------------------------------------

    /**
     * Which settings sections the user left folded. The view is rebuilt every
     * time a plugin opens, so without this a collapsed section would pop back
     * open on the next visit.
     */
    private final Set<String> collapsedSections = new HashSet<>();

    private void closeSettings() {
        // No-op when no view is open, so showList and dispose can call it at any time.
        if (settingsView != null) {
            settingsView.dispose();
            remove(settingsView);
            settingsView = null;
        }
    }

    /**
     * Re-reads every switch and status from the manager; the summary counts enabled plugins and
     * running plugins, e.g. 5 rows, 4 enabled and 3 running give "3 of 5 running, 1 failed".
     */
    private void refreshState() {
        boolean allowed = manager.isPluginsAllowed();
        masterSwitch.setSelected(allowed);
        masterHint.setText(allowed
                ? "Each plugin below can still be switched on or off."
                : "Paused. Every plugin is off; each one's own choice is kept.");
        masterCard.repaint();

        int on = 0;
        int running = 0;
        for (PluginRow row : rows) {
            row.refresh();
            if (manager.isPluginEnabled(row.entry)) on++;
            if (row.entry.isRunning()) running++;
        }
        int total = rows.size();
        // While paused the summary shows only the paused text in the paused color, whatever the
        // counts.
        if (!allowed) {
            summary.setText("Plugins are paused");
            summary.setForeground(Theme.PAUSED);
        } else {
            summary.setText(running + " of " + total + " running"
                    + (on > running ? ", " + (on - running) + " failed" : ""));
            summary.setForeground(Theme.TEXT_DIM);
        }
        // An open settings view follows the same state change.
        if (settingsView != null) settingsView.refreshState();
        repaint();
    }

    private void applyFilter() {
        // Lowercasing with Locale.ROOT keeps the match independent of the user's locale rules.
        String query = search.getText().trim().toLowerCase(Locale.ROOT);
        int shown = 0;
        for (PluginRow row : rows) {
            // An empty query matches every row; otherwise it is a substring test on the name or
            // description, so "map" matches a description of "minimap overlay".
            boolean match = query.isEmpty()
                    || row.entry.getName().toLowerCase(Locale.ROOT).contains(query)
                    || row.entry.getDescription().toLowerCase(Locale.ROOT).contains(query);
            row.setVisible(match);
            if (match) shown++;
        }
        if (rows.isEmpty()) {
            // With no rows shown is 0, so this title appears whatever the query is.
            emptyTitle.setText("No plugins installed");
        } else {
            // The title quotes the trimmed text as typed, not the lowercased query.
            emptyTitle.setText("No plugins match \"" + search.getText().trim() + "\"");
        }
        emptyState.setVisible(shown == 0);
        // Visibility changes alter the BoxLayout, so the column must be laid out again and
        // repainted.
        list.revalidate();
        list.repaint();
    }

    // ---- The one master switch ------------------------------------------

    /**
     * The master plugin switch gets a card of its own, different from the rows
     * below it, because it is not a plugin. It pauses all of them.
     */
    private final class MasterCard extends JPanel {

        /**
         * Left alignment matches the other column children so BoxLayout lines up their edges.
         */
        MasterCard() {
            super(new BorderLayout(10, 0));
            setOpaque(false);
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 10));
        }

        // The layout manager would otherwise stretch this to fill the column.
        @Override public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
            // The state is read at paint time; when paused, the paused color at alpha 26 of 255
            // gives roughly a 10% tint.
            boolean allowed = manager.isPluginsAllowed();
            g2.setColor(allowed ? Theme.CARD_BG : Theme.withAlpha(Theme.PAUSED, 26));
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
            // A solid stripe on the leading edge, in the same place the plugin
            // rows put theirs.
            g2.setColor(allowed ? Theme.ACCENT : Theme.PAUSED);
            // A 3px stripe over the full card height at x 0.
            g2.fillRoundRect(0, 0, 3, getHeight(), 3, 3);
            // The graphics copy from create is disposed so the rendering hints stay off the
            // caller's Graphics.
            g2.dispose();
        }
    }

    // ---- One row ---------------------------------------------------------

    /**
     * One plugin. Clicking the row opens its settings; the switch turns the
     * plugin on or off.
     */
    private final class PluginRow extends JPanel {

        /**
         * Package-visible so the panel's loops can read it directly.
         */
        final PluginEntry entry;
        private final Components.ToggleSwitch toggle;
        private final PluginTitle name;
        private final Components.StatusLabel status = new Components.StatusLabel();
        /**
         * Computed once from the settings count: 0 gives "Details", 1 gives "1 setting", 3 gives
         * "3 settings".
         */
        private final String settingsText;
        private boolean hover;

        PluginRow(PluginEntry entry, int inner) {
            super(new BorderLayout(10, 0));
            this.entry = entry;
            setOpaque(false);
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            int count = entry.getSettings().size();
            this.settingsText = count == 0 ? "Details"
                    : count + (count == 1 ? " setting" : " settings");

            JPanel text = Components.panel(null, 0, 0, 0, 0);
            text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
            this.name = new PluginTitle(entry.getName(), entry.isBeta(), entry.getAuthor(),
                    Theme.NAME_FONT);
            text.add(name);
            if (!entry.getDescription().isEmpty()) {
                text.add(Box.createVerticalStrut(3));
                // 52px narrower than the row so the description wraps clear of the switch.
                text.add(new Components.TextBlock(entry.getDescription(),
                        Theme.SMALL_FONT, Theme.TEXT_DIM, inner - 52));
            }
            text.add(Box.createVerticalStrut(6));
            text.add(status);
            add(text, BorderLayout.CENTER);

            // Like the master switch, it only reports the click; refresh sets it back from the
            // manager.
            this.toggle = new Components.ToggleSwitch(manager.isPluginEnabled(entry));
            toggle.setToolTipText("Turn " + entry.getName() + " on or off");
            toggle.addActionListener(e -> manager.setPluginEnabled(entry, toggle.isSelected()));
            JPanel toggleHolder = new JPanel(new BorderLayout());
            toggleHolder.setOpaque(false);
            toggleHolder.add(toggle, BorderLayout.NORTH);
            add(toggleHolder, BorderLayout.EAST);

            MouseAdapter mouse = new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { setHover(true); }
                // An exit is also reported when the pointer moves onto a child such as the switch;
                // checking contains keeps the hover on while the pointer is still inside the row's
                // bounds.
                @Override public void mouseExited(MouseEvent e) { setHover(contains(e.getPoint())); }
                @Override public void mouseClicked(MouseEvent e) {
                    // Only the left button opens settings.
                    if (SwingUtilities.isLeftMouseButton(e)) openSettings(entry);
                }
            };
            addMouseListener(mouse);
        }

        private void setHover(boolean value) {
            // Repaints only when the hover state actually changes.
            if (hover != value) {
                hover = value;
                repaint();
            }
        }

        void refresh() {
            toggle.setSelected(manager.isPluginEnabled(entry));
            // PluginStatus checks the error first, then whether the plugin is switched off, then
            // running or paused.
            PluginStatus s = PluginStatus.of(manager, entry);
            status.setStatus(s.label, s.color);
            // A switched off plugin's name is dimmed.
            name.setForeground(s == PluginStatus.OFF ? Theme.TEXT_DIM : Theme.TEXT);
            name.repaint();
            // Only an error status gets a tooltip, showing the error text; null clears any earlier
            // one.
            setToolTipText(s == PluginStatus.ERROR ? entry.getError() : null);
            repaint();
        }

        // The layout manager would otherwise stretch this to fill the column.
        @Override public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
            if (hover) {
                g2.setColor(Theme.CARD_HOVER);
                g2.fillRect(0, 0, getWidth(), getHeight());
            }
            // Every plugin that is not off gets a stripe on the leading edge:
            // accent when running, the status color otherwise.
            PluginStatus s = PluginStatus.of(manager, entry);
            if (s != PluginStatus.OFF) {
                g2.setColor(s == PluginStatus.RUNNING ? Theme.ACCENT : s.color);
                // Inset 10px top and bottom, matching the row border, so a 60px row gets a 40px
                // stripe.
                g2.fillRect(0, 10, 3, getHeight() - 20);
            }
            // "2 settings" sits left of the chevron, level with the status label.
            g2.setFont(Theme.SMALL_FONT);
            FontMetrics fm = g2.getFontMetrics();
            Color color = hover ? Theme.TEXT : Theme.TEXT_FAINT;
            // Maps the status label's position from the text panel into row coordinates so the
            // settings text is level with it.
            java.awt.Point statusAt = javax.swing.SwingUtilities.convertPoint(
                    status.getParent(), status.getX(), status.getY(), this);
            int statusMid = statusAt.y + status.getHeight() / 2;
            // 12px in from the right edge, matching the border.
            int right = getWidth() - 12;
            Components.drawGlyph(g2, Components.Glyph.CHEVRON_RIGHT, right - 3, statusMid, color);
            g2.setColor(color);
            // The text ends 10px left of right; a 300px row has right at 288 and the text ends at
            // 278.
            g2.drawString(settingsText, right - 10 - fm.stringWidth(settingsText),
                    statusMid + (fm.getAscent() - fm.getDescent()) / 2);

            g2.setColor(Theme.FRAME_LINE);
            // A 1px divider along the bottom, inset 12px on each side.
            g2.fillRect(12, getHeight() - 1, getWidth() - 24, 1);
            g2.dispose();
        }
    }
}
