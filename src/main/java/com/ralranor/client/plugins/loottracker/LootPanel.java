/*
 * Draws a loot history as one custom-painted Swing component: a summary box, a row of kind tabs, a
 * grid of source icons, view and history buttons, and a stack of reward cards with item tiles.
 * Each change to the history, filters or view runs rebuild, which reads LootTrackerLink.history(),
 * builds source tiles and cards, then calls layoutView to place every clickable area as a Hit.
 * paintComponent draws from those lists, and the mouse listener resolves the pointer through hitAt
 * both for clicks and for the hand-drawn tip. History updates arrive through a listener and are
 * batched by a timer into one rebuild.
 */
package com.ralranor.client.plugins.loottracker;

import com.ralranor.client.api.ui.CustomSettingsSection;
import com.ralranor.client.api.ui.Theme;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * All state is touched on the Swing event thread except the stale flag, which the history listener
 * may set from elsewhere.
 */
final class LootPanel extends JComponent implements CustomSettingsSection.Section {

    /**
     * Delay, in milliseconds, between the first update of a burst and the rebuild that answers it.
     */
    private static final int REFRESH_MS = 300;

    private static final Color VALUE = new Color(222, 186, 96);
    private static final Color AMOUNT_K = Color.WHITE;
    private static final Color AMOUNT_M = new Color(0, 255, 128);
    private static final Color AMOUNT = new Color(255, 255, 0);
    private static final Font TINY = new Font(Font.DIALOG, Font.BOLD, 10);
    private static final Font TINY_PLAIN = new Font(Font.DIALOG, Font.PLAIN, 10);
    /**
     * Short tab captions, matched by index to LootEntry.TYPES; the two arrays must stay the same
     * length and order.
     */
    private static final String[] TAB_LABELS = {"Mobs", "Boss", "Inst", "Chest", "Box", "Game", "Other"};
    private static final String[] TAB_NAMES = LootEntry.TYPES;
    /**
     * Item tiles per card row; tileWidth and hitAt both divide by this, so they must agree.
     */
    private static final int COLUMNS = 4;
    private static final int GAP = 3;
    private static final int PAD = 6;
    private static final int TILE_H = 56;
    private static final int HEADER_H = 40;
    private static final int CARD_GAP = 6;
    private static final int SOURCE_TILE = 36;
    // Rows of the source grid before the rest fold behind "+N".
    private static final int SOURCE_ROWS = 2;

    /**
     * Largest item count shown whole on a Recent card; above it the card shows seven items plus a
     * fold cell.
     */
    private static final int FOLD_RECENT = 8;
    /**
     * The same limit for Totals cards, which merge many rewards and so hold more distinct items.
     */
    private static final int FOLD_TOTALS = 12;

    private final LootTracker plugin;
    /**
     * Held in a field so dispose can remove the very same listener object it registered.
     */
    private final Runnable uiListener = this::markStale;
    /**
     * True from the first update of a burst until the refresh timer fires, so a burst posts only
     * one event.
     */
    private final AtomicBoolean stale = new AtomicBoolean();
    private final Timer refreshTimer;
    private final Timer clearDisarm;
    /**
     * Both formats belong to this component and are used only from paint code on the event thread.
     */
    private final SimpleDateFormat today = new SimpleDateFormat("HH:mm:ss");
    private final SimpleDateFormat older = new SimpleDateFormat("d MMM HH:mm");
    /**
     * Width used for layout and preferred size until Swing gives the component a real width.
     */
    private final int widthHint;

    // -1 means every kind. A null source means every source of that kind.
    private int type = -1;
    /**
     * Stored as keyOf text, such as the kind index, a slash and the source name.
     */
    private String source;
    private boolean totalsView;
    private boolean sourcesOpen;
    /**
     * Set by the first click on Clear; a second click within three seconds deletes the history.
     */
    private boolean clearArmed;
    /**
     * Cards whose item grid is unfolded; keys are Card.key values, so a Totals card stays open
     * across rebuilds while its source key is unchanged.
     */
    private final Set<Object> expanded = new HashSet<>();

    /**
     * Every clickable area placed by layoutView, in placement order; hitAt returns the first that
     * contains the point.
     */
    private final List<Hit> hits = new ArrayList<>();
    private final List<Card> cards = new ArrayList<>();
    private final List<SourceTile> tiles = new ArrayList<>();
    /**
     * Index matches TAB_NAMES; rebuilt each pass so tabs appear and vanish with the data.
     */
    private boolean[] typePresent = new boolean[TAB_NAMES.length];
    private long shownTotal;
    private int shownRewards;
    private long lifetime;
    private boolean running;
    /**
     * Y where the first card starts; the empty-history message is drawn just below it.
     */
    private int cardsTop;
    private int contentHeight = 80;

    // Width the layout was built for, and the pointer, so the custom tip can be drawn for
    // whatever is under it.
    private int builtWidth = -1;
    private int mouseX = -1;
    private int mouseY = -1;

    LootPanel(LootTracker plugin, int width) {
        this.plugin = plugin;
        widthHint = width;
        setAlignmentX(LEFT_ALIGNMENT);
        // Bursts of updates collapse into one rebuild on the EDT.
        refreshTimer = new Timer(REFRESH_MS, e -> {
            // Clearing the flag before rebuilding lets an update that arrives during the rebuild
            // schedule another pass.
            stale.set(false);
            rebuild();
        });
        // One shot per burst; markStale restarts it when the next burst begins.
        refreshTimer.setRepeats(false);
        // Disarms the clear button again after three seconds.
        clearDisarm = new Timer(3000, e -> {
            // Only reached when no second click came, so the button returns to plain Clear.
            clearArmed = false;
            rebuild();
        });
        clearDisarm.setRepeats(false);

        // One adapter serves clicks, motion and exit, all resolved through hitAt so what is
        // clicked matches what the tip names.
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Hit hit = hitAt(e.getX(), e.getY());
                if (hit != null && hit.action != null) {
                    hit.action.run();
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                mouseX = e.getX();
                mouseY = e.getY();
                Hit hit = hitAt(mouseX, mouseY);
                // Only areas with an action get the hand cursor; tip-only areas such as item tiles
                // keep the arrow.
                setCursor(Cursor.getPredefinedCursor(hit != null && hit.action != null
                        ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
                repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // A negative x tells paintTip and the hover checks that the pointer has left.
                mouseX = -1;
                repaint();
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        // Registered before the first rebuild so no update between the two is missed.
        LootTrackerLink.setUiListener(uiListener);
        rebuild();
    }

    private void markStale() {
        // Only the caller that flips false to true posts; later calls in the same burst return at
        // once.
        if (stale.compareAndSet(false, true)) {
            // The timer is started on the event thread, so this method can be called from any
            // thread.
            EventQueue.invokeLater(() -> {
                // Start the timer unless it is already counting down.
                if (!refreshTimer.isRunning()) {
                    // Restarting a running timer would push the rebuild back for as long as
                    // updates keep coming.
                    refreshTimer.restart();
                }
            });
        }
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public void refresh() {
        rebuild();
    }

    @Override
    public void dispose() {
        // Stops both timers so neither fires a rebuild into a panel that is no longer shown.
        LootTrackerLink.clearUiListener(uiListener);
        refreshTimer.stop();
        clearDisarm.stop();
    }

    /** One source of one kind, even where two kinds share a source name. */
    private static String keyOf(LootEntry entry) {
        // For example kind 1 with source "Guard" gives "1/Guard", kept apart from "0/Guard".
        return entry.type + "/" + entry.source;
    }

    private void rebuild() {
        // A null history means the plugin is not running; the panel then shows no entries and a
        // zero all-time value.
        LootHistory history = LootTrackerLink.history();
        running = history != null;
        List<LootEntry> all = running ? history.entries() : Collections.emptyList();
        lifetime = running ? history.lifetimeValue() : 0L;

        typePresent = new boolean[TAB_NAMES.length];
        for (LootEntry entry : all) {
            // Kinds outside the tab range are ignored for tabs but still counted in the All view.
            if (entry.type >= 0 && entry.type < typePresent.length) {
                typePresent[entry.type] = true;
            }
        }
        // A kind that recorded nothing earns no tab.
        if (type >= 0 && !typePresent[type]) {
            // Falls back to All, so a stale selection never leaves the panel empty.
            type = -1;
        }

        // Source tiles are built from what the selected kind holds.
        Map<String, SourceTile> bySource = new LinkedHashMap<>();
        // Walking from the end puts the newest entries first, so tile order and each tile's
        // picture entry come from the most recent reward.
        for (int i = all.size() - 1; i >= 0; i--) {
            LootEntry entry = all.get(i);
            if (type >= 0 && entry.type != type) {
                continue;
            }
            String key = keyOf(entry);
            SourceTile tile = bySource.get(key);
            if (tile == null) {
                tile = new SourceTile(key, entry);
                bySource.put(key, tile);
            }
            // Counted by openings rather than entries, since one entry can stand for several
            // rewards.
            tile.count += entry.openings();
            tile.total = LootEntry.plus(tile.total, entry.total);
        }
        tiles.clear();
        tiles.addAll(bySource.values());
        // A selected source that no longer exists under the current kind is dropped, as after a
        // clear or a tab change.
        if (source != null && !bySource.containsKey(source)) {
            source = null;
        }

        // The summary figures describe exactly what the cards show, after both the kind and source
        // filters.
        cards.clear();
        shownTotal = 0;
        shownRewards = 0;
        Map<String, Totals> merged = new LinkedHashMap<>();
        for (int i = all.size() - 1; i >= 0; i--) {
            LootEntry entry = all.get(i);
            if (type >= 0 && entry.type != type) {
                continue;
            }
            if (source != null && !source.equals(keyOf(entry))) {
                continue;
            }
            shownRewards += entry.openings();
            shownTotal = LootEntry.plus(shownTotal, entry.total);
            if (totalsView) {
                // The first entry met for a key becomes the Totals header, and every entry, that
                // one included, is then added in.
                merged.computeIfAbsent(keyOf(entry), k -> new Totals(entry)).add(entry);
            } else {
                // A Recent card is keyed by its own entry and uses that entry for both header and
                // items.
                cards.add(new Card(entry, entry, entry.items, entry.total, entry.openings(), FOLD_RECENT));
            }
        }
        if (totalsView) {
            List<Totals> sorted = new ArrayList<>(merged.values());
            // Totals cards are ordered by summed value, highest first, instead of by time.
            sorted.sort((a, b) -> Long.compare(b.total, a.total));
            for (Totals totals : sorted) {
                cards.add(new Card(keyOf(totals.latest), totals.latest, totals.items(),
                        totals.total, totals.count, FOLD_TOTALS));
            }
        }

        // Layout runs on every rebuild because button labels and card counts may have changed.
        layoutView();
        revalidate();
        repaint();
    }

    /** Lays out the tabs, source tiles, toggles and the card positions. */
    private void layoutView() {
        // Remembered so paintComponent can tell when a resize needs a fresh layout.
        int w = viewWidth();
        builtWidth = w;
        // Hits are rebuilt from scratch; stale areas would otherwise keep old actions.
        hits.clear();
        // Below the summary box.
        int y = 50;
        // Starts at 50, just under the 44-pixel summary box drawn by paintSummary.
        y = addTabs(y, w);

        // Tiles are 36 pixels plus a 4-pixel gap; at width 230 this gives (230 + 4) / 40 = 5 per
        // row, the +4 allowing the last tile to drop its trailing gap.
        int perRow = Math.max(1, (w + 4) / (SOURCE_TILE + 4));
        // Closed, only two rows of slots are used; at 5 per row that is 10.
        int limit = sourcesOpen ? tiles.size() : perRow * SOURCE_ROWS;
        boolean folds = tiles.size() > perRow * SOURCE_ROWS;
        // With 13 tiles at 5 per row: closed, 10 slots are drawn, the tenth being "+4" over the 4
        // hidden tiles; open, 14 slots, the last being "Less".
        int count = !folds ? tiles.size() : sourcesOpen ? tiles.size() + 1 : limit;
        for (int i = 0; i < count; i++) {
            int cx = (i % perRow) * (SOURCE_TILE + 4);
            int cy = y + (i / perRow) * (SOURCE_TILE + 4);
            Rectangle r = new Rectangle(cx, cy, SOURCE_TILE, SOURCE_TILE);
            // Closed, the fold cell takes the last visible slot; open, it sits after every real
            // tile.
            boolean isFoldTile = folds && (sourcesOpen ? i == tiles.size()
                    : i == limit - 1);
            if (isFoldTile) {
                // The count is tiles minus limit plus one because the fold cell itself hides one
                // more tile.
                String label = sourcesOpen ? "Less" : "+" + (tiles.size() - limit + 1);
                hits.add(new Hit(r, sourcesOpen ? "Show fewer" : "Show every source",
                        () -> {
                            sourcesOpen = !sourcesOpen;
                            rebuild();
                        }).label(label));
                continue;
            }
            SourceTile tile = tiles.get(i);
            hits.add(new Hit(r, tile.tooltip(), () -> {
                // Clicking the selected tile again clears the filter.
                source = tile.key.equals(source) ? null : tile.key;
                rebuild();
            }).source(tile));
        }
        if (count > 0) {
            // Rows used are (count - 1) / perRow + 1, rounded up, plus 2 pixels before the
            // buttons.
            y += ((count - 1) / perRow + 1) * (SOURCE_TILE + 4) + 2;
        }

        // View toggles on the left; the history controls sit on the right.
        int x = 0;
        x = pill(x, y, "Recent", !totalsView, "Every reward, newest first",
                () -> setTotals(false));
        x = pill(x, y, "Totals", totalsView, "Everything added up per source",
                () -> setTotals(true));
        // The label and tip switch with clearArmed, so the same spot asks for confirmation on the
        // first click.
        String clear = clearArmed ? "Sure?" : "Clear";
        int clearW = pillWidth(clear);
        String keep = "Keep " + number(plugin.getHistoryLimit());
        int keepW = pillWidth(keep);
        // Clear is right-aligned; Keep is placed just to its left, using both measured widths.
        hits.add(new Hit(new Rectangle(w - clearW, y, clearW, 20),
                clearArmed ? "Click again to delete this account's loot history"
                        : "Delete this account's loot history",
                this::onClear).label(clear).danger(clearArmed));
        hits.add(new Hit(new Rectangle(w - clearW - keepW - GAP, y, keepW, 20),
                "How many rewards to keep. Click to change.",
                () -> {
                    plugin.cycleHistoryLimit();
                    rebuild();
                }).label(keep));
        // The 20-pixel buttons plus 6 pixels of space.
        y += 26;

        cardsTop = y;
        for (Card card : cards) {
            card.top = y;
            // Heights depend on width because tileWidth does; cards are stacked with CARD_GAP
            // between them.
            card.height = card.heightFor(w);
            y += card.height + CARD_GAP;
        }
        // Ensures room for the empty-history message even when there are no cards.
        contentHeight = Math.max(y, cardsTop + HEADER_H);
    }

    /** One line of kind tabs, only for kinds that recorded something. */
    private int addTabs(int y, int w) {
        // The All tab is always present and selected whenever type is negative.
        int x = pill(0, y, "All", type < 0, "Everything", () -> setType(-1));
        for (int i = 0; i < TAB_NAMES.length; i++) {
            if (typePresent[i]) {
                int index = i;
                // Index is copied so each lambda keeps its own kind rather than the loop variable.
                x = pill(x, y, TAB_LABELS[i], type == i, TAB_NAMES[i], () -> setType(index));
            }
        }
        return y + 26;
    }

    private void setType(int value) {
        type = value;
        // A source key belongs to one kind, so switching kind drops it.
        source = null;
        rebuild();
    }

    private void setTotals(boolean value) {
        totalsView = value;
        rebuild();
    }

    /** Width of a text toggle, for working out where the next one starts. */
    private int pillWidth(String text) {
        // Measured in the bold tab font with PAD on each side; paintHit centres the label in the
        // same width.
        return getFontMetrics(TINY).stringWidth(text) + PAD * 2;
    }

    private int pill(int x, int y, String text, boolean on, String tip, Runnable action) {
        int w = pillWidth(text);
        // Every pill is 20 pixels high and returns the x where the next one starts, GAP further
        // on.
        hits.add(new Hit(new Rectangle(x, y, w, 20), tip, action).label(text).on(on));
        return x + w + GAP;
    }

    private void onClear() {
        // First click only arms the button and starts the three-second disarm timer.
        if (!clearArmed) {
            clearArmed = true;
            clearDisarm.restart();
            rebuild();
            return;
        }
        clearArmed = false;
        clearDisarm.stop();
        // The history is fetched again here, so a plugin stopped meanwhile is skipped rather than
        // touched.
        LootHistory history = LootTrackerLink.history();
        if (history != null) {
            history.clear();
        }
        // The cleared source filter no longer matches anything.
        source = null;
        rebuild();
    }

    /** Width to lay this view out for; the hint until the component has been sized. */
    private int viewWidth() {
        // getWidth is zero before the first layout pass, hence the hint.
        int w = getWidth();
        return w > 0 ? w : widthHint;
    }

    private Hit hitAt(int x, int y) {
        // Buttons and source tiles are tested first; card contents below them are resolved by
        // position.
        for (Hit hit : hits) {
            if (hit.rect.contains(x, y)) {
                return hit;
            }
        }
        // Cards have no stored hits; the point is mapped to a card and then to a header area or a
        // tile.
        Card card = cardAt(y);
        if (card == null) {
            return null;
        }
        int w = viewWidth();
        // The top HEADER_H pixels of a card are its header; the icon runs from x 6 to 40, so
        // clicks left of 42 land on it.
        if (y < card.top + HEADER_H) {
            String key = keyOf(card.headerEntry);
            if (x < 42) {
                // The card's icon toggles the filter to its source.
                String note = card.headerEntry.source
                        + (card.headerEntry.usedText().isEmpty() ? "" : " (" + card.headerEntry.usedText() + ")")
                        + ". Click to " + (key.equals(source)
                                ? "show everything" : "show only this source");
                // An empty Rectangle is enough: these hits are made per query and only carry a tip
                // and action.
                return new Hit(new Rectangle(), note, () -> {
                    source = key.equals(source) ? null : key;
                    rebuild();
                });
            }
            // The rest of the header explains the card total and, for merged cards, how many
            // rewards it holds.
            return new Hit(new Rectangle(), priced(card.total)
                    + (card.count > 1 ? " from " + grouped(card.count) + " rewards" : ""), null);
        }
        int tileW = tileWidth(w);
        // Gaps count toward the tile on their left: at tile width 52, x = 70 gives (70 - 6) / 55 =
        // column 1.
        int col = (x - PAD) / (tileW + GAP);
        int row = (y - card.top - HEADER_H) / (TILE_H + GAP);
        // Points in the left padding or past the fourth column hit nothing; negative offsets would
        // round toward zero.
        if (x < PAD || col >= COLUMNS) {
            return null;
        }
        // Row-major cell index, the same order paintCard draws in.
        int index = row * COLUMNS + col;
        if (card.isFoldCell(index)) {
            // The toggle reports what it does next.
            Object key = card.key;
            return new Hit(new Rectangle(), expanded.contains(key) ? "Show less" : "Show every item",
                    () -> {
                        // Removes if open, otherwise adds, so one click flips the fold either way.
                        if (!expanded.remove(key)) {
                            expanded.add(key);
                        }
                        rebuild();
                    });
        }
        // Cells after the last item in a row are empty and give no hit.
        if (index < card.itemCells()) {
            LootEntry.LootItem item = card.items[index];
            String text = item.name + " x " + grouped(item.amount);
            // A stack without a positive value is reported as having no price rather than as zero.
            if (item.value <= 0) {
                return new Hit(new Rectangle(), text + ": N/A, no price", null);
            }
            // The value is for the whole stack; each is that over the amount.
            long each = item.value / Math.max(1, item.amount);
            // For 3 items worth 10 in total, each is 10 / 3 = 3; a stack worth less than its
            // amount shows "under 1 each".
            return new Hit(new Rectangle(), text + ": " + grouped(item.value) + " Mob Tickets"
                    + (item.amount > 1 ? " (" + (each > 0 ? grouped(each) : "under 1") + " each)" : ""), null);
        }
        return null;
    }

    private Card cardAt(int y) {
        // Cards are in layout order, so a binary search finds the one under y.
        int low = 0;
        // Requires cards in increasing top order, which layoutView guarantees by stacking them.
        int high = cards.size() - 1;
        while (low <= high) {
            // Unsigned shift keeps the midpoint correct for any list size.
            int mid = (low + high) >>> 1;
            Card card = cards.get(mid);
            if (y < card.top) {
                // Points in the CARD_GAP between cards fall through to null.
                high = mid - 1;
            } else if (y >= card.top + card.height) {
                low = mid + 1;
            } else {
                return card;
            }
        }
        return null;
    }

    @Override
    public Dimension getPreferredSize() {
        // Height follows the laid-out content so an enclosing scroll pane scrolls the whole list.
        return new Dimension(widthHint, contentHeight);
    }

    @Override
    public Dimension getMaximumSize() {
        // Any width, but only as tall as the content.
        return new Dimension(Integer.MAX_VALUE, contentHeight);
    }

    private static int tileWidth(int w) {
        // At width 230: (230 - 12 - 9) / 4 = 52 pixels per tile, any remainder left at the right
        // edge.
        return (w - PAD * 2 - GAP * (COLUMNS - 1)) / COLUMNS;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Lay out again when the width changed since the last layout.
        if (viewWidth() != builtWidth) {
            // Resizes do not call rebuild, so layout is redone here before anything is drawn.
            layoutView();
            revalidate();
        }
        // Keep scaled item art sharp.
        Graphics2D g2 = Theme.smooth((Graphics2D) g.create());
        // Nearest-neighbour scaling stretches item and source art without blurring.
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        // Null when painting is not clipped, in which case everything is drawn.
        Rectangle clip = g2.getClipBounds();
        int w = viewWidth();
        paintSummary(g2, w);
        for (Hit hit : hits) {
            // Only buttons and tiles in the repaint area are drawn.
            if (clip == null || hit.rect.intersects(clip)) {
                paintHit(g2, hit);
            }
        }
        if (cards.isEmpty()) {
            g2.setFont(Theme.SMALL_FONT);
            g2.setColor(Theme.TEXT_FAINT);
            g2.drawString(running ? "No loot yet. It appears here as you get it."
                    : "Switch the plugin on to record loot.",
                    2, cardsTop + 14);
        } else {
            // Vertical clip range used to skip cards and tile rows off screen.
            int top = clip == null ? 0 : clip.y;
            int bottom = clip == null ? contentHeight : clip.y + clip.height;
            // Find the first card on screen rather than testing every one of them.
            for (Card card : firstVisible(top)) {
                // Cards are in order, so the first one starting below the clip ends the loop.
                if (card.top >= bottom) {
                    break;
                }
                paintCard(g2, card, w, top, bottom);
            }
        }
        // Drawn last so the tip lies over the cards and buttons.
        paintTip(g2);
        // Disposes the copy made by g.create, leaving Swing's Graphics untouched.
        g2.dispose();
    }

    /** A tip drawn by hand for whatever is under the pointer. */
    private void paintTip(Graphics2D g2) {
        // No tip when the pointer is outside the component.
        if (mouseX < 0) {
            return;
        }
        Hit hit = hitAt(mouseX, mouseY);
        if (hit == null || hit.tip == null || hit.tip.isEmpty()) {
            return;
        }
        // Placement uses the visible rectangle so the tip stays on screen when the panel sits in a
        // scroll pane.
        Rectangle visible = getVisibleRect();
        g2.setFont(Theme.SMALL_FONT);
        FontMetrics fm = g2.getFontMetrics();
        int pad = 6;
        // Wrap width is the visible width less 16, but never under 60 pixels.
        int room = Math.max(60, visible.width - 16);

        // Wrap the tip to the visible width.
        List<String> lines = new ArrayList<>();
        int widest = 0;
        StringBuilder line = new StringBuilder();
        // Greedy word wrap: a word goes on the current line unless that makes it wider than room.
        for (String word : hit.tip.split(" ")) {
            String longer = line.length() == 0 ? word : line + " " + word;
            // A single word wider than room still gets its own line; clip shortens it when drawn.
            if (fm.stringWidth(longer) > room && line.length() > 0) {
                lines.add(line.toString());
                widest = Math.max(widest, fm.stringWidth(line.toString()));
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(longer);
            }
        }
        lines.add(line.toString());
        // Widest is capped at room so an overlong word does not widen the box.
        widest = Math.min(room, Math.max(widest, fm.stringWidth(line.toString())));

        int w = widest + pad * 2;
        // One line height per line plus 4 pixels above and below.
        int h = lines.size() * fm.getHeight() + 8;
        // Centred on the pointer, then pulled back inside the left and right edges of the visible
        // area.
        int x = Math.max(visible.x, Math.min(mouseX - w / 2, visible.x + visible.width - w));
        // Above the pointer where there is room, otherwise below it.
        int y = mouseY - h - 10;
        // Too close to the top: the tip moves 18 pixels below the pointer.
        if (y < visible.y) {
            y = mouseY + 18;
        }
        // Also kept from running off the bottom of the visible area.
        y = Math.min(y, visible.y + visible.height - h);
        g2.setColor(Theme.FIELD_BG);
        g2.fillRoundRect(x, y, w, h, 6, 6);
        g2.setColor(Theme.FIELD_LINE);
        g2.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
        g2.setColor(Theme.TEXT);
        // First baseline sits 4 pixels inside the box.
        int baseline = y + 4 + fm.getAscent();
        for (String text : lines) {
            g2.drawString(clip(text, fm, room), x + pad, baseline);
            baseline += fm.getHeight();
        }
    }

    private List<Card> firstVisible(int y) {
        int low = 0;
        int high = cards.size() - 1;
        // Lower-bound search for the first card whose bottom edge reaches y; only called when
        // cards is non-empty.
        while (low < high) {
            int mid = (low + high) >>> 1;
            Card card = cards.get(mid);
            if (card.top + card.height < y) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        // A view of the remaining cards, read only while painting.
        return cards.subList(low, cards.size());
    }

    private void paintSummary(Graphics2D g2, int w) {
        g2.setColor(Theme.CARD_BG);
        // Four pixels taller than a card header, matching the 50-pixel start in layoutView after a
        // small gap.
        g2.fillRoundRect(0, 0, w, HEADER_H + 4, 8, 8);
        g2.setFont(Theme.TITLE_FONT);
        g2.setColor(VALUE);
        String total = number(shownTotal);
        g2.drawString(total, 8, 20);
        // The unit label follows the total with a 6-pixel gap, measured in the title font.
        int after = 8 + g2.getFontMetrics().stringWidth(total) + 6;
        g2.setFont(Theme.SMALL_FONT);
        g2.setColor(Theme.TEXT_DIM);
        g2.drawString("Mob Tickets", after, 20);
        g2.setColor(Theme.TEXT_FAINT);
        // Rewards here are openings in the current filter; the all-time value ignores filters.
        g2.drawString(grouped(shownRewards) + (shownRewards == 1 ? " reward" : " rewards")
                + "   All time " + number(lifetime), 8, 36);
    }

    private void paintHit(Graphics2D g2, Hit hit) {
        Rectangle r = hit.rect;
        // Hover is worked out while painting, so mouseMoved only needs to repaint.
        boolean hover = mouseX >= 0 && r.contains(mouseX, mouseY);
        // A source tile draws its icon and marks the selection. A button boxes its label.
        if (hit.tile != null) {
            boolean selected = hit.tile.key.equals(source);
            g2.setColor(hover ? Theme.CARD_HOVER : Theme.CARD_BG);
            g2.fillRoundRect(r.x, r.y, r.width, r.height, 6, 6);
            // The source picture is scaled into the tile with a 2-pixel margin.
            BufferedImage icon = LootTrackerLink.sourceIcon(hit.tile.entry);
            if (icon != null) {
                g2.drawImage(icon, r.x + 2, r.y + 2, r.x + r.width - 2, r.y + r.height - 2,
                        0, 0, icon.getWidth(), icon.getHeight(), null);
            }
            // A gold outline marks the source the cards are filtered to.
            if (selected) {
                g2.setColor(VALUE);
                g2.drawRoundRect(r.x, r.y, r.width - 1, r.height - 1, 6, 6);
            }
            return;
        }
        boolean selected = hit.selected;
        g2.setColor(selected ? Theme.ACCENT : hover ? Theme.SIDEBAR_HOVER : Theme.CARD_BG);
        g2.fillRoundRect(r.x, r.y, r.width, r.height, 6, 6);
        g2.setFont(TINY);
        FontMetrics fm = g2.getFontMetrics();
        // Clear's armed state outranks selection and shows in the error colour.
        g2.setColor(hit.danger ? Theme.ERROR : selected ? Color.WHITE : Theme.TEXT_DIM);
        // Centres the label horizontally and puts the text's visual middle on the box's middle.
        g2.drawString(hit.label, r.x + (r.width - fm.stringWidth(hit.label)) / 2,
                r.y + (r.height + fm.getAscent() - fm.getDescent()) / 2);
    }

    private void paintCard(Graphics2D g2, Card card, int w, int clipTop, int clipBottom) {
        int y = card.top;
        g2.setColor(Theme.CARD_BG);
        // Background covers header and tiles in one rounded box.
        g2.fillRoundRect(0, y, w, card.height, 8, 8);

        // The header is skipped once it is scrolled above the clip.
        if (clipTop < y + HEADER_H) {
            BufferedImage icon = LootTrackerLink.sourceIcon(card.headerEntry);
            if (icon != null) {
                // Header icon spans x 6 to 40, the same area hitAt treats as the filter toggle.
                g2.drawImage(icon, PAD, y + 3, HEADER_H, y + HEADER_H - 3,
                        0, 0, icon.getWidth(), icon.getHeight(), null);
            }
            int textX = 46;
            g2.setFont(Theme.NAME_FONT);
            g2.setColor(card.total > 0 ? VALUE : Theme.TEXT_FAINT);
            g2.drawString(card.total > 0 ? number(card.total) : "N/A", textX, y + 17);
            g2.setFont(Theme.SMALL_FONT);
            g2.setColor(Theme.TEXT_FAINT);
            String line;
            // Totals cards show a count only; Recent cards add the reward time, with a count when
            // one entry covers several openings.
            if (totalsView) {
                line = "x" + grouped(card.count);
            } else {
                line = (card.count > 1 ? "x" + grouped(card.count) + "  " : "") + when(card.headerEntry.time);
            }
            // Entries without an npc or key to picture name their source in text.
            if (card.headerEntry.npcId <= 0 && card.headerEntry.keyId < 0) {
                // Entries with no npc or key to picture name their source in the text instead.
                line = card.headerEntry.source + "  " + line;
            }
            // Clipped so long source names end in "..." before the card edge.
            g2.drawString(clip(line, g2.getFontMetrics(), w - textX - PAD), textX, y + 32);
        }

        int tileW = tileWidth(w);
        int cells = card.cells();
        for (int i = 0; i < cells; i++) {
            int tx = PAD + (i % COLUMNS) * (tileW + GAP);
            int ty = y + HEADER_H + (i / COLUMNS) * (TILE_H + GAP);
            // Tile rows outside the clip are skipped, which keeps long cards cheap to scroll.
            if (ty + TILE_H < clipTop || ty > clipBottom) {
                continue;
            }
            // Hover is tested with the same bounds used for the fill, not through hitAt.
            boolean hover = mouseX >= tx && mouseX < tx + tileW && mouseY >= ty && mouseY < ty + TILE_H;
            g2.setColor(hover ? Theme.SIDEBAR_HOVER : Theme.FIELD_BG);
            g2.fillRoundRect(tx, ty, tileW, TILE_H, 6, 6);
            if (card.isFoldCell(i)) {
                g2.setFont(Theme.NAME_FONT);
                g2.setColor(Theme.TEXT_DIM);
                // The label counts items hidden: 9 items with fold 8 shows "+2", since seven are
                // drawn.
                String label = expanded.contains(card.key) ? "Less" : "+" + (card.items.length - card.itemCells());
                g2.drawString(label, tx + (tileW - g2.getFontMetrics().stringWidth(label)) / 2,
                        ty + TILE_H / 2 + 5);
                continue;
            }
            // For non-fold cells i is below itemCells, so the index is inside items.
            paintItem(g2, card.items[i], tx, ty, tileW);
        }
    }

    /** One item tile: amount on top, the icon, and the value at the bottom. */
    private void paintItem(Graphics2D g2, LootEntry.LootItem item, int x, int y, int w) {
        g2.setFont(TINY);
        // Amounts of 10M and up are green, 100K and up white, smaller ones yellow.
        g2.setColor(item.amount >= 10_000_000 ? AMOUNT_M
                : item.amount >= 100_000 ? AMOUNT_K : AMOUNT);
        String amount = amountText(item.amount);
        g2.drawString(amount, x + (w - g2.getFontMetrics().stringWidth(amount)) / 2, y + 11);
        // The icon is placed as if 32 pixels wide and 12 pixels from the top, between amount and
        // value.
        BufferedImage icon = LootTrackerLink.icon(item.id);
        if (icon != null) {
            g2.drawImage(icon, x + (w - 32) / 2, y + 12, null);
        }
        g2.setFont(TINY_PLAIN);
        // "N/A", not 0, for an item without a price.
        g2.setColor(item.value > 0 ? VALUE : Theme.TEXT_FAINT);
        String value = item.value > 0 ? number(item.value) : "N/A";
        // Value text sits 3 pixels above the tile bottom.
        g2.drawString(value, x + (w - g2.getFontMetrics().stringWidth(value)) / 2, y + TILE_H - 3);
    }

    private String when(long time) {
        Date date = new Date(time);
        // Within the last 24 hours only the time is shown; older rewards also show day and month.
        return System.currentTimeMillis() - time < 86_400_000 ? today.format(date) : older.format(date);
    }

    private static String priced(long value) {
        return value > 0 ? grouped(value) + " Mob Tickets" : "N/A, no price";
    }

    /** The full number with separators, like "14,127,659". */
    static String grouped(long value) {
        // Separators follow the default locale, as with any %,d format.
        return String.format("%,d", value);
    }

    /** Exact under 100K, the short form above that. */
    private static String amountText(long amount) {
        // Tile amounts stay exact below 100,000, where the short form would round them.
        return amount < 100_000 ? Long.toString(amount) : number(amount);
    }

    /** Short form for limited space. The full number is one hover away. */
    static String number(long value) {
        // Long.MAX_VALUE prints as "Max" instead of a scaled figure.
        if (value == Long.MAX_VALUE) {
            // The cap, shown as such rather than as a number.
            return "Max";
        }
        // Small values, including zero and negatives, are printed as they are.
        if (value < 1_000) {
            return Long.toString(value);
        }
        String[] units = {"K", "M", "B", "T", "Q"};
        double scaled = value;
        int unit = -1;
        // Divides by 1,000 per unit up to Q; 14,127,659 becomes 14.127659 with unit M.
        while (scaled >= 1_000 && unit < units.length - 1) {
            scaled /= 1_000;
            unit++;
        }
        // Three significant figures: 14.127659 prints "14.1", 1.5 prints "1.50", 123.4 prints
        // "123".
        String text = scaled >= 100 ? String.format("%.0f", scaled)
                : scaled >= 10 ? String.format("%.1f", scaled) : String.format("%.2f", scaled);
        // Trailing zeros and then a bare point are dropped only when a point exists, so "1.50"
        // gives "1.5" and "2.00" gives "2", while "100" keeps its zeros.
        if (text.indexOf('.') > 0) {
            text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        return text + units[unit];
    }

    private static String clip(String text, FontMetrics metrics, int width) {
        if (metrics.stringWidth(text) <= width) {
            return text;
        }
        int end = text.length();
        // Drops characters from the end until the text plus "..." fits; with no room the result is
        // only "...".
        while (end > 0 && metrics.stringWidth(text.substring(0, end) + "...") > width) {
            end--;
        }
        return text.substring(0, end) + "...";
    }

    /**
     * A placed clickable area with its tip and optional action, plus drawing flags set by chained
     * calls.
     */
    private static final class Hit {
        final Rectangle rect;
        final String tip;
        final Runnable action;
        /**
         * Empty for source tiles, which draw an icon instead of text.
         */
        String label = "";
        boolean selected;
        boolean danger;
        /**
         * When set, paintHit draws the tile picture and returns before any label is drawn.
         */
        SourceTile tile;

        Hit(Rectangle rect, String tip, Runnable action) {
            this.rect = rect;
            this.tip = tip;
            this.action = action;
        }

        Hit label(String text) {
            this.label = text;
            return this;
        }

        Hit on(boolean value) {
            this.selected = value;
            return this;
        }

        Hit danger(boolean value) {
            this.danger = value;
            return this;
        }

        Hit source(SourceTile value) {
            this.tile = value;
            return this;
        }
    }

    /** One source, for the strip of icons above the cards. */
    private static final class SourceTile {
        final String key;
        final LootEntry entry;
        /**
         * Openings and combined value for this source under the current kind filter.
         */
        int count;
        long total;

        SourceTile(String key, LootEntry entry) {
            this.key = key;
            this.entry = entry;
        }

        /**
         * Tip shows the source, the text from usedText when it is not empty, the opening count and
         * the priced total.
         */
        String tooltip() {
            String used = entry.usedText();
            return entry.source + (used.isEmpty() ? "" : " (" + used + ")")
                    + ": x" + grouped(count) + ", " + priced(total);
        }
    }

    private final class Card {
        /**
         * Either a LootEntry for Recent cards or a keyOf string for Totals; it is what the
         * expanded set stores.
         */
        final Object key;
        final LootEntry headerEntry;
        final LootEntry.LootItem[] items;
        final long total;
        final int count;
        /**
         * Item limit before folding: FOLD_RECENT or FOLD_TOTALS.
         */
        final int fold;
        /**
         * Both set by layoutView; cardAt and firstVisible search on them.
         */
        int top;
        int height;

        Card(Object key, LootEntry headerEntry, LootEntry.LootItem[] items, long total, int count, int fold) {
            this.key = key;
            this.headerEntry = headerEntry;
            // Items are drawn and indexed in this sorted order, most valuable first.
            this.items = byValue(items);
            this.total = total;
            this.count = count;
            this.fold = fold;
        }

        /** Whether there are more items than {@linkplain #fold} allows. */
        boolean folds() {
            // Exactly fold items still show whole; one more turns on folding.
            return items.length > fold;
        }

        /** Items to draw; when folded, one slot is left for the fold cell. */
        int itemCells() {
            // With fold 8 and 9 items, seven show while closed so the fold cell fills the eighth
            // slot; opened, all nine show.
            return folds() && !expanded.contains(key) ? fold - 1 : items.length;
        }

        /**
         * The fold cell stays when opened, then labelled "Less".
         */
        int cells() {
            return itemCells() + (folds() ? 1 : 0);
        }

        /**
         * The fold cell always follows the last drawn item.
         */
        boolean isFoldCell(int index) {
            return folds() && index == itemCells();
        }

        /** HEADER_H of its own, and the tiles below it. */
        int heightFor(int w) {
            // Rows rounded up: eight cells at four per row give two rows.
            int rows = (cells() + COLUMNS - 1) / COLUMNS;
            // Each row adds TILE_H + GAP; the last gap is swapped for PAD at the bottom, so two
            // rows give 40 + 118 + 3 = 161.
            return HEADER_H + rows * (TILE_H + GAP) + PAD - GAP;
        }
    }

    private static LootEntry.LootItem[] byValue(LootEntry.LootItem[] items) {
        // Sorting a copy leaves the entry's own array in its order.
        LootEntry.LootItem[] sorted = items.clone();
        // Value descending, then amount descending for ties such as unpriced items.
        Arrays.sort(sorted, (a, b) -> {
            int byValue = Long.compare(b.value, a.value);
            return byValue != 0 ? byValue : Long.compare(b.amount, a.amount);
        });
        return sorted;
    }

    /** Everything from one source, added up. */
    private static final class Totals {
        /**
         * Supplies the header picture, source and usedText for the merged card.
         */
        final LootEntry latest;
        /**
         * Keyed by item id; slot 0 holds the summed amount and slot 1 the summed value, both added
         * with LootEntry.plus.
         */
        final Map<Integer, long[]> amounts = new LinkedHashMap<>();
        /**
         * Ordered like amounts, so items are built in first-seen order before byValue sorts them.
         */
        final Map<Integer, String> names = new LinkedHashMap<>();
        long total;
        int count;

        Totals(LootEntry latest) {
            this.latest = latest;
        }

        void add(LootEntry entry) {
            // Counts openings, matching the summary and source tiles.
            count += entry.openings();
            total = LootEntry.plus(total, entry.total);
            for (LootEntry.LootItem item : entry.items) {
                long[] sum = amounts.computeIfAbsent(item.id, k -> new long[2]);
                sum[0] = LootEntry.plus(sum[0], item.amount);
                sum[1] = LootEntry.plus(sum[1], item.value);
                // A later entry's name for the same id replaces the earlier one.
                names.put(item.id, item.name);
            }
        }

        /**
         * Builds fresh LootItem objects from the sums; each call yields a new array.
         */
        LootEntry.LootItem[] items() {
            LootEntry.LootItem[] items = new LootEntry.LootItem[amounts.size()];
            int i = 0;
            for (Map.Entry<Integer, long[]> entry : amounts.entrySet()) {
                items[i++] = new LootEntry.LootItem(entry.getKey(), names.get(entry.getKey()),
                        entry.getValue()[0], entry.getValue()[1]);
            }
            return items;
        }
    }
}
