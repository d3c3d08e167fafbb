/*
 * Builds the Swing panel that edits one plugin: the constructor assembles a header (back button,
 * title, enable switch, status line and a notice box), a scrollable body of collapsible setting
 * sections, and a footer with save feedback and a two-click reset. Each declared setting becomes a
 * SettingRow subclass chosen from its descriptor. Rows send edits through commit(), which calls
 * the manager and reports the outcome in the shared footer label, and they read values back
 * through read() in refresh(). The caller passes in the collapsed set, so the open or closed state
 * of each section lasts beyond this view. refreshState() and refreshValues() resync the display,
 * and dispose() must run when the view closes so pending text is committed and the timers stop.
 */
package com.ralranor.client.api.ui;

import com.ralranor.client.api.config.ConfigItemDescriptor;
import com.ralranor.client.api.plugin.PluginEntry;
import com.ralranor.client.api.plugin.PluginManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * The detail view for one plugin: a back bar, a header with the plugin's
 * name, description and enable switch, and a grouped, collapsible list of
 * its settings.
 *
 * <p>Every change saves on its own with a small "Saved" note - controls are
 * applied live (sliders save only when you let go of the handle). Text
 * fields save 600 ms after you stop typing, and once more when the view
 * closes. "Reset" requires a second click to confirm.
 */
final class PluginSettingsView extends JPanel {

    /**
     * Resting text of the footer label; the feedback timer and disarmReset both put it back.
     */
    private static final String SAVED_HINT = "Changes are saved automatically";

    private final PluginManager manager;
    private final PluginEntry entry;
    /**
     * Width left for wrapped text after the 12-pixel side padding on each side, which matches the
     * body border; a width of 300 gives 276.
     */
    private final int innerWidth;

    private final Components.ToggleSwitch enabledSwitch;
    private final Components.StatusLabel status = new Components.StatusLabel();
    private final JPanel notice;
    private final Components.TextBlock noticeText;
    private final Components.FlatButton noticeAction;
    /**
     * Every row built by createSection, in creation order; refreshValues and dispose walk this
     * list.
     */
    private final List<SettingRow> rows = new ArrayList<>();
    /** The plugin's own settings UI, if it supplies one (may be null). */
    private CustomSettingsSection.Section customSection;

    private final JLabel feedback = Components.label(SAVED_HINT, Theme.SMALL_FONT, Theme.TEXT_FAINT);
    private final Timer feedbackTimer;
    private final Components.FlatButton resetButton = new Components.FlatButton(
            Components.Glyph.RESET, "Reset", "Restore this plugin's default settings");
    private final Timer resetDisarm;
    /**
     * True between the first and second click on Reset; disarmReset clears it after a confirm or
     * when the 3-second timer fires.
     */
    private boolean resetArmed;

    /**
     * Owned by the caller and changed here: holds "pluginId/sectionName" keys for the sections the
     * user has closed.
     */
    private final Set<String> collapsed;

    PluginSettingsView(PluginManager manager, PluginEntry entry, int width,
                       Runnable onBack, Set<String> collapsed) {
        super(new BorderLayout());
        this.manager = manager;
        this.entry = entry;
        this.collapsed = collapsed;
        this.innerWidth = width - 24;
        setOpaque(false);

        // Header: back, name, description, the plugin's main switch.
        JPanel header = Components.panel(null, 8, 12, 12, 12);
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.FRAME_LINE),
                BorderFactory.createEmptyBorder(8, 12, 12, 12)));

        Components.FlatButton back = new Components.FlatButton(Components.Glyph.BACK, "Plugins",
                "Back to the plugin list");
        back.addActionListener(e -> onBack.run());
        JPanel backRow = Components.panel(new BorderLayout(), 0, 0, 6, 0);
        backRow.add(back, BorderLayout.WEST);
        header.add(backRow);

        // Starts from the manager's state; refreshState sets it again on each refresh.
        enabledSwitch = new Components.ToggleSwitch(manager.isPluginEnabled(entry));
        enabledSwitch.setToolTipText("Turn " + entry.getName() + " on or off");
        // The switch writes straight to the manager. The status line below is not touched here and
        // changes on the next refreshState call.
        enabledSwitch.addActionListener(
                e -> manager.setPluginEnabled(entry, enabledSwitch.isSelected()));

        JPanel titleRow = Components.panel(new BorderLayout(8, 0), 0, 0, 0, 0);
        titleRow.add(new PluginTitle(entry.getName(), entry.isBeta(), entry.getAuthor(),
                Theme.TITLE_FONT), BorderLayout.CENTER);
        // Wrapping the switch with top() keeps it at the top of the row when a long title wraps,
        // instead of letting BorderLayout stretch it to the row height.
        titleRow.add(top(enabledSwitch), BorderLayout.EAST);
        header.add(titleRow);
        // An empty description adds neither the text nor its spacing.
        if (!entry.getDescription().isEmpty()) {
            header.add(Box.createVerticalStrut(4));
            header.add(new Components.TextBlock(entry.getDescription(), Theme.SMALL_FONT, Theme.TEXT_DIM, innerWidth));
        }
        header.add(Box.createVerticalStrut(8));
        header.add(status);

        // Error / pause notices live outside the scroll pane, so they stay
        // in view no matter how far down the settings have been scrolled.
        noticeText = new Components.TextBlock("", Theme.SMALL_FONT, Theme.TEXT, innerWidth - 22);
        // refreshState sets the label and the visibility according to the plugin's status.
        noticeAction = new Components.FlatButton(null, "", null);
        noticeAction.setColors(Theme.TEXT, Color.WHITE);
        noticeAction.addActionListener(e -> {
            // After an error, retry by switching the plugin on again;
            // otherwise the pause is lifted by allowing plugins.
            if (entry.getError() != null) manager.setPluginEnabled(entry, true);
            else manager.setPluginsAllowed(true);
        });
        // NoticePanel paints its tint from the "color" client property, which refreshState sets.
        notice = new NoticePanel();
        notice.add(noticeText);
        notice.add(Box.createVerticalStrut(4));
        JPanel actionRow = Components.panel(new BorderLayout(), 0, 0, 0, 0);
        actionRow.add(noticeAction, BorderLayout.WEST);
        notice.add(actionRow);
        header.add(Box.createVerticalStrut(10));
        header.add(notice);

        add(header, BorderLayout.NORTH);

        // Settings, grouped by section in the order the sections first appear.
        Components.Column body = new Components.Column();
        body.setBorder(BorderFactory.createEmptyBorder(6, 12, 12, 12));
        // Only a plugin object that implements CustomSettingsSection gets an extra section of its
        // own.
        boolean hasCustom = entry.getPlugin() instanceof CustomSettingsSection;
        // The placeholder text appears only when there are no declared settings and no custom
        // section.
        if (entry.getSettings().isEmpty() && !hasCustom) {
            body.add(Box.createVerticalStrut(18));
            body.add(new Components.TextBlock("This plugin has no settings.", Theme.BODY_FONT,
                    Theme.TEXT_DIM, innerWidth));
            body.add(Box.createVerticalStrut(4));
            body.add(new Components.TextBlock(
                    "Use the switch above to turn it on or off.", Theme.SMALL_FONT,
                    Theme.TEXT_FAINT, innerWidth));
        } else {
            // LinkedHashMap keeps sections in first-appearance order, and items keep their list
            // order within a section. For example, A(General), B(Colors), C(General) becomes
            // General [A, C] followed by Colors [B].
            Map<String, List<ConfigItemDescriptor>> sections = new LinkedHashMap<>();
            for (ConfigItemDescriptor item : entry.getSettings()) {
                sections.computeIfAbsent(item.getSection(), k -> new ArrayList<>()).add(item);
            }
            for (Map.Entry<String, List<ConfigItemDescriptor>> section : sections.entrySet()) {
                // As a side effect, createSection also registers each of its rows in rows.
                body.add(createSection(section.getKey(), section.getValue()));
            }
            if (hasCustom) {
                CustomSettingsSection provider = (CustomSettingsSection) entry.getPlugin();
                // If the plugin fails to build its UI, the rest of the view still comes up: the
                // error is logged, the section is left out, and customSection stays null, so
                // refreshValues and dispose skip it.
                try {
                    customSection = provider.createSettingsSection(manager, entry, innerWidth);
                    // A count of 0 means the header of the custom section never shows a settings
                    // count.
                    body.add(collapsible(provider.getSettingsSectionTitle(), 0,
                            customSection.getComponent()));
                } catch (RuntimeException e) {
                    System.err.println("[Plugins] " + entry.getName()
                            + " could not build its settings section: " + e);
                    e.printStackTrace();
                    customSection = null;
                }
            }
        }
        add(Components.scrollPane(body), BorderLayout.CENTER);

        // Footer: auto-save note on the left, reset on the right. Plugins
        // without settings get no button at all.
        JPanel footer = Components.panel(new BorderLayout(6, 0), 6, 12, 6, 8);
        footer.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.FRAME_LINE),
                BorderFactory.createEmptyBorder(6, 12, 6, 8)));
        footer.add(feedback, BorderLayout.CENTER);
        // The Reset button appears only for declared settings; a plugin with only a custom section
        // gets no button.
        if (!entry.getSettings().isEmpty()) {
            resetButton.addActionListener(e -> onReset());
            footer.add(resetButton, BorderLayout.EAST);
        }
        add(footer, BorderLayout.SOUTH);

        // Puts the footer back to the hint 1.8 s after the last message; one-shot.
        feedbackTimer = new Timer(1800, e -> {
            feedback.setText(SAVED_HINT);
            feedback.setForeground(Theme.TEXT_FAINT);
        });
        feedbackTimer.setRepeats(false);
        // Drops an unconfirmed reset 3 s after the first click.
        resetDisarm = new Timer(3000, e -> disarmReset());
        resetDisarm.setRepeats(false);

        // Fills in the status line and the notice before the view is first shown.
        refreshState();
    }

    /** The plugin this view shows. */
    PluginEntry getEntry() {
        return entry;
    }

    /** Refresh status badges and the error / pause notice. */
    void refreshState() {
        enabledSwitch.setSelected(manager.isPluginEnabled(entry));
        PluginStatus s = PluginStatus.of(manager, entry);
        // PluginStatus.of picks the state. Each case sets its own text and uses the status's
        // colour.
        switch (s) {
            case RUNNING: status.setStatus("Running", s.color); break;
            case OFF: status.setStatus("Off. Settings are kept for next time.", s.color); break;
            case PAUSED: status.setStatus("Paused", s.color); break;
            case ERROR: status.setStatus("Stopped by an error", s.color); break;
            default: break;
        }
        // An error shows its message with a retry button, and the notice action re-enables the
        // plugin.
        if (s == PluginStatus.ERROR) {
            noticeText.setText(entry.getError());
            noticeAction.setLabel("Try again");
            noticeAction.setVisible(true);
            notice.setVisible(true);
        } else if (s == PluginStatus.PAUSED) {
            // When plugins are allowed globally, the client simply has not started them, so
            // nothing here can help and the button stays hidden. Otherwise "Allow plugins" is
            // offered.
            noticeText.setText(manager.isPluginsAllowed()
                    ? "The client has not started plugins."
                    : "All plugins are switched off. This one will run again when plugins are allowed.");
            noticeAction.setLabel("Allow plugins");
            noticeAction.setVisible(!manager.isPluginsAllowed());
            notice.setVisible(true);
        } else {
            notice.setVisible(false);
        }
        // The colour is stored even while the notice is hidden, so it is already right when the
        // notice next shows.
        notice.putClientProperty("color", s.color);
        // Showing or hiding the notice changes the header height, so the layout has to run again.
        revalidate();
        repaint();
    }

    /** Refresh every control's value (after a reset, for instance). */
    void refreshValues() {
        // IntRow, OptionsRow and TextRow set updating while they write, so their listeners do not
        // commit the values they are given.
        for (SettingRow row : rows) row.refresh();
        if (customSection != null) customSection.refresh();
    }

    /** The last keystrokes must reach the config before the manager saves,
     * and the plugin's own section may hold background resources. */
    void dispose() {
        // Stopping the timers keeps them from changing labels on a closed view.
        feedbackTimer.stop();
        resetDisarm.stop();
        // TextRow.dispose commits any text that is still waiting for its timer; the base dispose
        // does nothing.
        for (SettingRow row : rows) row.dispose();
        if (customSection != null) customSection.dispose();
    }

    private void onReset() {
        // The first click only arms the reset. It turns the button into a red warning, blanks the
        // feedback so the warning stands alone, and starts the 3-second disarm timer.
        if (!resetArmed) {
            resetArmed = true;
            resetButton.setLabel("Click again to reset");
            resetButton.setColors(Theme.ERROR, Theme.ERROR);
            feedbackTimer.stop();
            feedback.setText("");
            resetDisarm.restart();
            return;
        }
        // On a second click within 3 s, the button is disarmed first, then the manager resets the
        // config, and then every control reloads so it shows the defaults.
        disarmReset();
        manager.resetConfig(entry);
        refreshValues();
        showFeedback("Restored the default settings");
    }

    private void disarmReset() {
        resetDisarm.stop();
        resetArmed = false;
        resetButton.setLabel("Reset");
        resetButton.setColors(Theme.TEXT_DIM, Theme.TEXT);
        // The hint is refilled only if arming left the label blank; a message written since then,
        // such as a save note, stays.
        if (feedback.getText().isEmpty()) {
            feedback.setText(SAVED_HINT);
            feedback.setForeground(Theme.TEXT_FAINT);
        }
    }

    private void showFeedback(String text) {
        feedback.setText(text);
        feedback.setForeground(Theme.RUNNING);
        // Restarting the timer gives each new message the full 1.8 s, counted from the latest one.
        feedbackTimer.restart();
    }

    /** Apply one changed value, saving it when {@code persist} is set;
     * failures are reported in the footer. */
    private void commit(ConfigItemDescriptor item, Object value, boolean persist) {
        // When persist is false the value is applied without a footer note, so live dragging or
        // typing does not flash "Saved".
        try {
            manager.setConfigValue(entry, item, value, persist);
            if (persist) showFeedback("Saved: " + item.getName());
        } catch (RuntimeException e) {
            System.err.println("[Plugins] Could not change " + entry.getName()
                    + " setting " + item.getKey() + ": " + e);
            e.printStackTrace();
            feedback.setText("Could not save " + item.getName());
            feedback.setForeground(Theme.ERROR);
            feedbackTimer.restart();
        }
    }

    private Object read(ConfigItemDescriptor item) {
        // Reads the current value from the plugin's config object through the descriptor. Row
        // refreshes and IntRow's change check rely on it.
        return item.get(entry.getConfig());
    }

    /** A collapsible card: clickable header, card body. */
    private JComponent createSection(String name, List<ConfigItemDescriptor> items) {
        JPanel card = new CardPanel();
        // Separators go only between rows; three items give row, rule, row, rule, row.
        for (int i = 0; i < items.size(); i++) {
            SettingRow row = createRow(items.get(i));
            rows.add(row);
            if (i > 0) {
                card.add(new Separator());
            }
            card.add(row.component);
        }
        // The item count is shown in the header only while the section is collapsed.
        return collapsible(name, items.size(), card);
    }

    /** A collapsible section: clickable header + body, any component. */
    private JComponent collapsible(String name, int count, JComponent body) {
        JPanel section = Components.panel(null, 6, 0, 4, 0);
        section.setLayout(new BoxLayout(section, BoxLayout.Y_AXIS));

        body.setAlignmentX(LEFT_ALIGNMENT);
        // The key combines plugin id and section name, so sections with the same name in different
        // plugins are remembered separately.
        boolean isCollapsed = collapsed.contains(entry.getId() + "/" + name);
        body.setVisible(!isCollapsed);

        SectionHeader header = new SectionHeader(name, count, !isCollapsed);
        header.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // The new state comes from the body's actual visibility, so the header and the
                // body cannot drift apart.
                boolean open = !body.isVisible();
                body.setVisible(open);
                header.setOpen(open);
                if (open) {
                    collapsed.remove(entry.getId() + "/" + name);
                } else {
                    // Closing a section records its key in the caller's set, so views built later
                    // start it collapsed.
                    collapsed.add(entry.getId() + "/" + name);
                }
                // Hiding or showing the body changes its height, so the column needs a new layout.
                section.revalidate();
            }
        });

        section.add(header);
        section.add(body);
        return section;
    }

    private SettingRow createRow(ConfigItemDescriptor item) {
        SettingRow row;
        Class<?> type = item.getType();
        // The order of checks matters: boolean and int come before the class checks, and a String
        // with options becomes a dropdown before plain text is considered. Any other type becomes
        // an UnsupportedRow.
        if (item.isBoolean()) {
            row = new BooleanRow(item);
        } else if (item.isInt()) {
            row = new IntRow(item);
        } else if (type == Color.class) {
            row = new ColorRow(item);
        } else if (type == String.class && item.getOptions().length > 0) {
            row = new OptionsRow(item);
        } else if (type == String.class) {
            row = new TextRow(item);
        } else {
            row = new UnsupportedRow(item);
        }
        // finish() populates the row's value once the widgets exist; doing
        // it inside a constructor would hand them to refresh() half built.
        row.finish();
        return row;
    }

    /** Pin a component to the top of its cell. */
    private static JComponent top(JComponent c) {
        // A transparent holder with the component in NORTH keeps the component at its preferred
        // height at the top of a taller cell.
        JPanel holder = new JPanel(new BorderLayout());
        holder.setOpaque(false);
        holder.add(c, BorderLayout.NORTH);
        return holder;
    }

    /** One setting; {@code component} is added to its section's card. */
    private abstract class SettingRow {
        final ConfigItemDescriptor item;
        final JPanel component;
        /** True while refresh() writes values, so listeners ignore the echo. */
        boolean updating;

        SettingRow(ConfigItemDescriptor item) {
            this.item = item;
            // Padding inside each row: 9 top and 10 on the other sides.
            component = Components.panel(null, 9, 10, 10, 10);
            component.setLayout(new BoxLayout(component, BoxLayout.Y_AXIS));
        }

        abstract void refresh();

        /** Release background resources before the view closes. */
        void dispose() {
        }

        /** Name on the left, {@code right} (a control or hint) pinned right,
         * description underneath. */
        void addHeading(JComponent right) {
            JPanel line = Components.panel(new BorderLayout(8, 0), 0, 0, 0, 0);
            // Wrap the name within the width the control leaves.
            line.add(new Components.TextBlock(item.getName(), Theme.BODY_FONT, Theme.TEXT,
                    innerWidth - 20 - (right == null ? 0 : right.getPreferredSize().width + 8)),
                    BorderLayout.CENTER);
            if (right != null) {
                line.add(PluginSettingsView.top(right), BorderLayout.EAST);
            }
            component.add(line);
            // An empty description adds no text and no spacing.
            if (!item.getDescription().isEmpty()) {
                component.add(Box.createVerticalStrut(2));
                component.add(new Components.TextBlock(item.getDescription(), Theme.SMALL_FONT,
                        Theme.TEXT_FAINT, innerWidth - 20));
            }
        }

        /**
         * createRow calls this after the constructor, so refresh runs on fully built widgets.
         */
        void finish() {
            refresh();
        }
    }

    private final class BooleanRow extends SettingRow {
        private final Components.ToggleSwitch toggle = new Components.ToggleSwitch(false);

        BooleanRow(ConfigItemDescriptor item) {
            super(item);
            toggle.setEnabled(item.isEditable());
            // Every flip is committed and saved at once.
            toggle.addActionListener(e -> commit(item, toggle.isSelected(), true));
            addHeading(toggle);
        }

        @Override
        void refresh() {
            // A null or non-Boolean value shows as off, because Boolean.TRUE.equals(null) is
            // false.
            toggle.setSelected(Boolean.TRUE.equals(read(item)));
        }
    }

    private final class IntRow extends SettingRow {
        private final Components.Field value = new Components.Field("", false);
        private final Components.Slider slider;

        IntRow(ConfigItemDescriptor item) {
            super(item);
            value.setHorizontalAlignment(SwingConstants.RIGHT);
            // Size the box to its widest possible value.
            int fieldWidth = item.hasRange()
                    ? Math.max(46, 18 + 8 * String.valueOf(item.getMax()).length())
                    : 70;
            value.setPreferredSize(new Dimension(fieldWidth, 26));
            value.setEditable(item.isEditable());
            // Enter and focus loss both call typed(). It commits only when the value changed, so
            // pressing Enter and then tabbing away saves once.
            value.addActionListener(e -> typed());
            value.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    typed();
                }
            });
            JPanel right = Components.panel(new BorderLayout(4, 0), 0, 0, 0, 0);
            right.add(value, BorderLayout.CENTER);
            if (!item.getUnits().isEmpty()) {
                right.add(Components.label(item.getUnits(), Theme.SMALL_FONT, Theme.TEXT_FAINT),
                        BorderLayout.EAST);
            }
            // Field plus units; addHeading reserves this width, so the name
            // wraps around it.
            right.setPreferredSize(new Dimension(fieldWidth + (item.getUnits().isEmpty() ? 0
                    : 4 + right.getFontMetrics(Theme.SMALL_FONT).stringWidth(item.getUnits())), 28));
            addHeading(right);

            if (item.hasRange()) {
                // The slider starts at the minimum, and finish() then moves it to the stored
                // value.
                slider = new Components.Slider(item.getMin(), item.getMax(), item.getMin());
                slider.setEnabled(item.isEditable());
                slider.setAlignmentX(LEFT_ALIGNMENT);
                slider.addChangeListener(e -> {
                    // Skips writes made by refresh() or typed(), which have already set or
                    // committed the value.
                    if (updating) return;
                    value.setText(String.valueOf(slider.getValue()));
                    // Apply live while dragging; save once, on release.
                    commit(item, slider.getValue(), !slider.getValueIsAdjusting());
                });
                component.add(Box.createVerticalStrut(4));
                component.add(slider);
            } else {
                slider = null;
            }
        }

        private void typed() {
            if (updating || !item.isEditable()) return;
            int current = (Integer) read(item);
            int parsed;
            try {
                parsed = Integer.parseInt(value.getText().trim());
            } catch (NumberFormatException e) {
                // Text that is not a number goes back to the stored value, and nothing is
                // committed.
                value.setText(String.valueOf(current));
                return;
            }
            if (item.hasRange()) {
                // The value is clamped into the range: with 0..100, typing 150 becomes 100, and
                // the field is rewritten to show it.
                parsed = Math.max(item.getMin(), Math.min(item.getMax(), parsed));
            }
            value.setText(String.valueOf(parsed));
            // An unchanged value, such as a second call from focus loss, commits nothing.
            if (parsed != current) {
                if (slider != null) {
                    // The updating flag keeps the slider's listener from committing a second time.
                    updating = true;
                    slider.setValue(parsed);
                    updating = false;
                }
                commit(item, parsed, true);
            }
        }

        @Override
        void refresh() {
            // The updating flag suppresses both the slider listener and typed() while values are
            // written.
            updating = true;
            int v = (Integer) read(item);
            value.setText(String.valueOf(v));
            if (slider != null) slider.setValue(v);
            updating = false;
        }
    }

    private final class ColorRow extends SettingRow {
        private final Components.Swatch swatch = new Components.Swatch(Color.WHITE);
        private final JLabel hex;

        ColorRow(ConfigItemDescriptor item) {
            super(item);
            hex = Components.label("", Theme.SMALL_FONT, Theme.TEXT_FAINT);
            swatch.setEnabled(item.isEditable());
            swatch.addActionListener(e -> {
                Color before = (Color) read(item);
                // Each pick in the dialog is applied live; the final choice
                // is saved.
                Color chosen = ColorPickerDialog.pick(swatch, item.getName(), before,
                        c -> {
                            commit(item, c, false);
                            show(c);
                        });
                if (chosen != null) {
                    commit(item, chosen, true);
                }
                show((Color) read(item));
            });
            JPanel right = Components.panel(new BorderLayout(6, 0), 0, 0, 0, 0);
            // Reserve room for the widest hex value beside the swatch.
            right.add(hex, BorderLayout.CENTER);
            right.add(swatch, BorderLayout.EAST);
            right.setPreferredSize(new Dimension(
                    40 + hex.getFontMetrics(Theme.SMALL_FONT).stringWidth("#DDDDDD"), 22));
            addHeading(right);
        }

        private void show(Color c) {
            swatch.setColor(c);
            // The alpha byte is masked off and the value printed as six hex digits, so Color(255,
            // 128, 0) gives "#FF8000". A null colour leaves the label empty.
            hex.setText(c == null ? "" : String.format("#%06X", c.getRGB() & 0xFFFFFF));
        }

        @Override
        void refresh() {
            show((Color) read(item));
        }
    }

    private final class OptionsRow extends SettingRow {
        private final JComboBox<String> combo;

        OptionsRow(ConfigItemDescriptor item) {
            super(item);
            // With no control on the right, the name gets the full width; the dropdown sits on its
            // own line below.
            addHeading(null);
            combo = Components.dropdown(item.getOptions());
            combo.setEnabled(item.isEditable());
            combo.addActionListener(e -> {
                // Selections made by refresh() are ignored; only user choices are committed.
                if (!updating) {
                    commit(item, combo.getSelectedItem(), true);
                }
            });
            component.add(Box.createVerticalStrut(6));
            component.add(combo);
        }

        @Override
        void refresh() {
            updating = true;
            combo.setSelectedItem(read(item));
            updating = false;
        }
    }

    private final class TextRow extends SettingRow {
        private final Components.Field field = new Components.Field("", false);
        private final JLabel counter = Components.label("", Theme.SMALL_FONT, Theme.TEXT_FAINT);
        private final Timer saveTimer;
        /** True from the first keystroke that has not been saved yet. */
        private boolean unsaved;

        TextRow(ConfigItemDescriptor item) {
            super(item);
            // Character counter beside the name.
            addHeading(counter);
            component.add(Box.createVerticalStrut(6));
            field.setAlignmentX(LEFT_ALIGNMENT);
            field.setEditable(item.isEditable());
            field.setPlaceholder("Empty");
            component.add(field);

            // The limit is read once and captured by the filter.
            final int max = item.getMaxLength();
            ((AbstractDocument) field.getDocument()).setDocumentFilter(new DocumentFilter() {
                public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
                        throws BadLocationException {
                    // Inserts go through replace, so typing and pasting follow one length rule.
                    replace(fb, offset, 0, text, attr);
                }

                public void replace(FilterBypass fb, int offset, int length, String text,
                                    AttributeSet attrs) throws BadLocationException {
                    // Room is the limit minus the length that remains after the replaced range is
                    // removed. With max 10, length 8 and 2 characters replaced, room is 4, so
                    // pasting "abcdef" keeps "abcd". A negative room truncates the insert to
                    // nothing.
                    int room = max - (fb.getDocument().getLength() - length);
                    if (text != null && text.length() > room) {
                        text = text.substring(0, Math.max(0, room));
                    }
                    super.replace(fb, offset, length, text, attrs);
                }
            });

            // This is the debounce: each edit restarts it, so the save happens 600 ms after the
            // last keystroke.
            saveTimer = new Timer(600, e -> save());
            saveTimer.setRepeats(false);
            field.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    edited();
                }

                public void removeUpdate(DocumentEvent e) {
                    edited();
                }

                // For a plain-text field this event reports only attribute changes, never text, so
                // it has nothing to save.
                public void changedUpdate(DocumentEvent e) {
                }
            });
            // Enter and focus loss save at once instead of waiting for the timer.
            field.addActionListener(e -> save());
            field.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    save();
                }
            });
        }

        private void edited() {
            updateCounter();
            // The counter also updates during refresh(), but the commit is skipped then.
            if (updating) return;
            // Apply on every keystroke; save once, 600 ms after typing
            // pauses. dispose() saves any pending text at once.
            commit(item, field.getText(), false);
            unsaved = true;
            saveTimer.restart();
        }

        private void save() {
            saveTimer.stop();
            // The unsaved flag makes the timer, Enter, focus loss and dispose save at most once
            // per burst of edits.
            if (unsaved) {
                unsaved = false;
                commit(item, field.getText(), true);
            }
        }

        private void updateCounter() {
            counter.setText(field.getText().length() + "/" + item.getMaxLength());
        }

        @Override
        void refresh() {
            Object v = read(item);
            // A null value shows as an empty field.
            String text = v == null ? "" : v.toString();
            // Text that already matches is not replaced, which avoids extra document events and
            // keeps the caret where it is.
            if (!text.equals(field.getText())) {
                updating = true;
                field.setText(text);
                updating = false;
            }
            updateCounter();
        }

        @Override
        void dispose() {
            // Save pending text now rather than waiting for the timer.
            save();
        }
    }

    private final class UnsupportedRow extends SettingRow {
        UnsupportedRow(ConfigItemDescriptor item) {
            super(item);
            // Types that createRow does not handle are still listed with their name and
            // description, but they cannot be edited.
            addHeading(Components.label("Not editable here", Theme.SMALL_FONT, Theme.TEXT_FAINT));
        }

        @Override
        void refresh() {
        }
    }

    /** The card frame behind one collapsible section. */
    private static final class CardPanel extends JPanel {
        CardPanel() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setOpaque(false);
            setAlignmentX(LEFT_ALIGNMENT);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Drawing on a copy of the Graphics keeps the smoothing settings from reaching other
            // components; the copy is disposed after use.
            Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
            g2.setColor(Theme.CARD_BG);
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
            g2.dispose();
        }
    }

    /** A section's clickable heading with a disclosure chevron. */
    static final class SectionHeader extends JComponent {
        private final String title;
        private final int count;
        private boolean open;
        /**
         * The mouse listener below sets this, and paintComponent reads it to brighten the chevron
         * and title.
         */
        boolean hover;

        SectionHeader(String title, int count, boolean open) {
            // The title is upper-cased once here, so painting and the count offset both use that
            // form.
            this.title = title.toUpperCase();
            this.count = count;
            this.open = open;
            setAlignmentX(LEFT_ALIGNMENT);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setToolTipText(open ? "Collapse" : "Expand");
            addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    hover = true;
                    repaint();
                }

                public void mouseExited(MouseEvent e) {
                    hover = false;
                    repaint();
                }
            });
        }

        void setOpen(boolean open) {
            this.open = open;
            setToolTipText(open ? "Collapse" : "Expand");
            repaint();
        }

        public Dimension getPreferredSize() {
            // Fixed 26-pixel height. The maximum width is unbounded, so the vertical BoxLayout
            // stretches the header across the column.
            return new Dimension(100, 26);
        }

        public Dimension getMaximumSize() {
            return new Dimension(Integer.MAX_VALUE, 26);
        }

        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
            Color color = hover ? Theme.TEXT : Theme.TEXT_DIM;
            Components.drawGlyph(g2, open ? Components.Glyph.CHEVRON_DOWN
                    : Components.Glyph.CHEVRON_RIGHT, 6, getHeight() / 2, color);

            g2.setFont(Theme.SECTION_FONT);
            // This centres the text vertically: a height of 26 with ascent 12 and descent 3 gives
            // a baseline of (26 + 12 - 3) / 2 = 17.
            int baseline = (getHeight() + g2.getFontMetrics().getAscent()
                    - g2.getFontMetrics().getDescent()) / 2;
            g2.drawString(title, 18, baseline);

            // The count only matters while the contents are hidden.
            if (!open && count > 0) {
                // The title starts at x = 18, to the right of the chevron drawn at x = 6, and the
                // count follows 6 pixels after the measured title.
                int x = 18 + g2.getFontMetrics().stringWidth(title) + 6;
                g2.setColor(Theme.TEXT_FAINT);
                g2.setFont(Theme.SMALL_FONT);
                // A count of exactly 1 reads "1 setting"; any other count uses the plural.
                g2.drawString(count + (count == 1 ? " setting" : " settings"), x, baseline);
            }
            g2.dispose();
        }
    }

    /** The status-coloured bar behind errors and pause explanations. */
    private static final class NoticePanel extends JPanel {
        NoticePanel() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setOpaque(false);
            setAlignmentX(LEFT_ALIGNMENT);
            setBorder(BorderFactory.createEmptyBorder(8, 12, 6, 10));
        }

        public Dimension getMaximumSize() {
            // Full width, its preferred height - the column stacks it tight.
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        protected void paintComponent(Graphics g) {
            Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
            Object c = getClientProperty("color");
            // When no colour has been stored yet, the paused colour is used.
            Color color = c instanceof Color ? (Color) c : Theme.PAUSED;
            // The fill is a light tint of the status colour (alpha 28), with a solid 3-pixel
            // stripe down the left edge.
            g2.setColor(Theme.withAlpha(color, 28));
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
            g2.setColor(color);
            g2.fillRoundRect(0, 0, 3, getHeight(), 3, 3);
            g2.dispose();
        }
    }

    /** The subtle rule between two rows of one card. */
    private static final class Separator extends JComponent {
        Separator() {
            setAlignmentX(LEFT_ALIGNMENT);
        }

        public Dimension getPreferredSize() {
            return new Dimension(10, 1);
        }

        public Dimension getMaximumSize() {
            // One pixel tall and as wide as the column allows.
            return new Dimension(Integer.MAX_VALUE, 1);
        }

        protected void paintComponent(Graphics g) {
            g.setColor(Theme.FRAME_LINE);
            // The line is inset 10 pixels on each side, matching the row padding.
            g.fillRect(10, 0, getWidth() - 20, 1);
        }
    }
}
