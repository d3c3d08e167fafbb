package com.ralranor.client;

import com.ralranor.client.api.config.ConfigManager;
import com.ralranor.client.plugins.overlaymover.OverlayPositions;
import com.ralranor.graphics.DrawingArea;
import com.ralranor.ui.components.PotionTimerData;
import com.ralranor.ui.widgets.GlobalBossAltarWidget;
import com.ralranor.ui.widgets.instances.InstanceQuickStartWidget;

import java.util.ArrayList;
import java.util.List;

/** Lets the player move the client's overlays around by dragging them in an
 * edit session, fold them into small tabs, or switch them off.
 *
 * <p>In resizable mode a dropped box is stored against the nearest right or
 * bottom edge, so a box near the right edge stays near it when the window
 * grows.
 *
 * <p>The layout lives in {@link OverlayPositions}, loaded through
 * {@link #init} and saved straight away on a drop. A stored or default spot
 * that no longer fits is moved to the nearest free spot instead. */
public final class OverlayLayout {

	/** The potion timer overlay's widget id. */
	public static final int POTION_WIDGET = 24544;

	/** A potion timer tile's pixel size. */
	static final int POTION_TILE_W = 40, POTION_TILE_H = 48;

	/** The gap between one grid tile and the next. */
	static final int POTION_TILE_GAP = 4;

	/** The grid the potion overlay starts at: two columns, five rows. */
	private static final int DEFAULT_POTION_COLUMNS = 2, DEFAULT_POTION_ROWS = 5;

	/** The potion overlay's box size at the default grid. */
	private static final int POTION_BOX_W = boxSize(DEFAULT_POTION_COLUMNS, POTION_TILE_W),
		POTION_BOX_H = boxSize(DEFAULT_POTION_ROWS, POTION_TILE_H);

	/** The potion overlay's current column and row counts, changed through
	 * {@link #setPotionLayout}. */
	private static int potionColumns = DEFAULT_POTION_COLUMNS,
		potionRows = DEFAULT_POTION_ROWS;

	/** The instance quick start widget id. */
	private static final int QUICK_WIDGET = InstanceQuickStartWidget.ID;

	/** The boss altar countdown widget id. */
	private static final int ALTAR_WIDGET = GlobalBossAltarWidget.ID;

	/** The id the boss-alert banner is keyed under. The alert is a banner, not a
	 * game widget, so this sentinel stands in for a widget id. */
	public static final int ALERT_WIDGET = -2;

	/** A registered overlay and its place. {@code boxX}/{@code boxY} are the
	 * box's offset from the widget's origin, {@code boxW}/{@code boxH} its size,
	 * and {@code x}/{@code y} where the box currently sits once it's placed. */
	private static final class Overlay {
		final String key, name;
		final int widgetId, boxX, boxY;
		int boxW, boxH;

		/** The stored position for the current mode, looked up on each
		 * {@link #refresh}; null when there is none. */
		OverlayPositions.Entry saved;

		/** True when the box has no stored position and its default spot
		 * didn't fit, so it was moved off it instead. Re-derived on every
		 * {@link #refresh}. */
		boolean displaced;

		boolean folded, disabled;
		int x, y;

		Overlay(String key, String name, int widgetId, int boxX, int boxY, int boxW, int boxH) {
			this.key = key;
			this.name = name;
			this.widgetId = widgetId;
			this.boxX = boxX;
			this.boxY = boxY;
			this.boxW = boxW;
			this.boxH = boxH;
		}
	}

	private static final Overlay[] OVERLAYS = {
		new Overlay("slayer", "Slayer task", 63613, 6, 264, 136, 30),
		new Overlay("bloodslayer", "Blood slayer task", 63618, 6, 298, 136, 30),
		new Overlay("instance", "Instance quick start", QUICK_WIDGET, 0, 0, 244, 40),
		new Overlay("potions", "Potion timers", POTION_WIDGET, 0, 0, POTION_BOX_W, POTION_BOX_H),
		new Overlay("waves", "Wave and kill counter", 27800, 0, 64, 150, 84),
		new Overlay("altar", "Boss altar countdown", ALTAR_WIDGET, 0, 0, GlobalBossAltarWidget.WIDTH, 50),
		// The boss-alert banner isn't a widget; it reads its spot through alertX/alertY.
		new Overlay("alert", "Boss alerts", ALERT_WIDGET, 0, 0, AlertHandler.WIDTH, AlertHandler.HEIGHT),
		new Overlay("dps", "DPS counter", 23998, 6, 246, 80, 16),
	};

	/** The gap kept between an overlay and anything it must not touch. */
	private static final int MARGIN = 2;

	/** How far apart the spots the settle search tries are. */
	private static final int SEARCH_STEP = 6;

	/** How many rings the settle search walks out before giving up. */
	private static final int SEARCH_RINGS = 140;

	/** The edit session's bar holding the Done and Reset all buttons. */
	private static final int BAR_Y = 20, BAR_W = 280, BAR_H = 24, BUTTON_W = 58, BUTTON_H = 18;

	private static volatile boolean enabled, editing;
	private static ConfigManager configManager;
	private static OverlayPositions store;
	/** The client size and mode the current layout was resolved against: when
	 * any of them changes the layout is re-derived. */
	private static int layoutWidth = -1, layoutHeight = -1, layoutMode = -1;

	/** Set when anything changes which box belongs where, so the layout is
	 * re-derived on the next {@link #refresh}. */
	private static volatile boolean dirty = true;
	/** The bits of the overlays shown at the last {@link #process}: a change
	 * marks the layout dirty. */
	private static int shownMask = -1;
	private static Overlay dragged;
	/** The point inside {@link #dragged} it was picked up at, kept as an offset so the
	 * box doesn't jump under the cursor. */
	private static int grabX, grabY;

	/** Where the dragged box sits right now, and why it can't be dropped there, or
	 * null when it can. */
	private static int dragX, dragY;
	private static String dragProblem;

	/** The last refused drop's reason and until when it's shown. */
	private static String lastProblem;
	private static long lastProblemUntil;
	private static Runnable onEditingEnded;
	/** A folded overlay's tab size. */
	private static final int TAB_W = 72, TAB_H = 18;

	private OverlayLayout() {}

	/** The short name a folded overlay wears as a tab. */
	private static String tabLabel(Overlay overlay) {
		switch (overlay.key) {
			case "slayer": return "Slayer";
			case "bloodslayer": return "Blood";
			case "instance": return "Instance";
			case "potions": return "Potions";
			case "waves": return "Waves";
			case "altar": return "Altar";
			case "alert": return "Alerts";
			case "dps": return "DPS";
			default: return "DPS";
		}
	}

	/** Where a box is drawn: its spot normally, or its tab when folded, moved to
	 * the box's right or bottom edge when the box sits in the right or bottom half
	 * of the view. Everything that draws the tab, or looks for a press on one, goes
	 * through here so they can't disagree about where it is. */
	private static int[] rect(Overlay overlay, int boxX, int boxY) {
		// Unplaced potion timers in resizable mode get a grid sized to fit the
		// height above the chat box, anchored to the left edge.
		if (!overlay.folded && overlay.widgetId == POTION_WIDGET && !placed(overlay) && Client.clientSize != 0) {
			// The grid is fitted to the height above the chat box less 200 px, packing ten tiles.
			// With a client height of 700, h is 528, rows is (528 - 200 + 4) / 52 = 6, columns is
			// (10 + 5) / 6 = 2, and the box is 84 by 308 with its top at 528 - 308 = 220.
			int h = Client.clientHeight - 172;
			// Adding one gap to the height before dividing by tile plus gap counts the last row,
			// which has no gap after it. Math.max keeps at least one row on a very short window.
			int rows = Math.max(1, (h - 200 + POTION_TILE_GAP) / (POTION_TILE_H + POTION_TILE_GAP));
			// This is the ceiling of 10 / rows, so ten tiles always fit in the grid.
			int columns = (10 + rows - 1) / rows;
			int boxW = boxSize(columns, POTION_TILE_W);
			int boxH = boxSize(rows, POTION_TILE_H);
			return new int[] {8, h - boxH, boxW, boxH};
		}
		if (!overlay.folded) return new int[] {boxX, boxY, overlay.boxW, overlay.boxH};
		int w = Client.clientSize == 0 ? Client.VIEW_WIDTH : Client.clientWidth;
		int h = Client.clientSize == 0 ? Client.VIEW_HEIGHT : Client.clientHeight;
		// The tab hugs the box's right edge in the right half and its bottom edge in
		// the bottom half; unplaced potion timers always fold to the bottom.
		boolean inRightHalf = boxX + overlay.boxW / 2 > w / 2;
		boolean atBottom = boxY + overlay.boxH / 2 > h / 2
			|| (overlay.widgetId == POTION_WIDGET && !placed(overlay));
		int x = inRightHalf ? boxX + overlay.boxW - TAB_W : boxX;
		int y = atBottom ? boxY + overlay.boxH - TAB_H : boxY;
		return new int[] {x, y, TAB_W, TAB_H};
	}

	private static int[] rect(Overlay overlay) {
		return rect(overlay, boxLeft(overlay), boxTop(overlay));
	}

	/** Whether the overlay is folded or switched off, so its widget shouldn't draw. */
	public static boolean isFolded(int widgetId) {
		// Returning false here makes every widget draw as its own design would, whatever the
		// stored fold or off state says.
		if (!enabled) return false; // the layout is off, every overlay keeps its own design
		refresh();
		Overlay overlay = byWidget(widgetId);
		return overlay != null && (overlay.folded || overlay.disabled);
	}

	/** Folds or unfolds one overlay. */
	public static void setFolded(int index, boolean folded) {
		// An out-of-range index, or a call before init has loaded the store, is ignored rather
		// than thrown.
		if (index < 0 || index >= OVERLAYS.length || store == null) return;
		store.setFolded(OVERLAYS[index].key, folded);
		saveStore();
		dirty = true;
	}

	/** A registered overlay's display name. */
	public static String nameOf(int index) {
		return OVERLAYS[index].name;
	}

	/** The alert banner's registered index, or -1 if it isn't registered. */
	public static int alertIndex() {
		for (int i = 0; i < OVERLAYS.length; i++) {
			if (OVERLAYS[i].widgetId == ALERT_WIDGET) return i;
		}
		return -1;
	}

	/** Where the boss-alert banner should sit: its placed spot, else its default. */
	public static int alertX() {
		if (enabled) refresh();
		// byWidget returns null if the alert is not registered, and boxLeft would then fail; the
		// alert entry in OVERLAYS is what keeps this call working.
		return boxLeft(byWidget(ALERT_WIDGET));
	}

	public static int alertY() {
		if (enabled) refresh();
		return boxTop(byWidget(ALERT_WIDGET));
	}

	/** The potion overlay's registered index, or -1 if it isn't registered. */
	public static int potionIndex() {
		for (int i = 0; i < OVERLAYS.length; i++)
			if (OVERLAYS[i].widgetId == POTION_WIDGET) return i;
		return -1;
	}

	/** Whether an overlay is currently on screen. */
	private static boolean shown(Client client, Overlay overlay) {
		if (overlay.disabled) return false;
		if (overlay.widgetId == ALERT_WIDGET) return Client.alertHandler.showing();
		return overlay.widgetId == POTION_WIDGET
			? client.potionTimersShowing()
			: client.isParallelWidgetShown(overlay.widgetId);
	}

	/** Index of a folded overlay's tab under the mouse, or -1. */
	public static int tabAt(Client client, int x, int y) {
		if (!enabled) return -1;
		refresh();
		// In fixed mode the mouse coordinates are 4 px off the box coordinates, so they are
		// shifted before any hit test.
		int mx = x - mouseOffset(), my = y - mouseOffset();
		for (int i = 0; i < OVERLAYS.length; i++) {
			Overlay overlay = OVERLAYS[i];
			// Outside an edit session, a tab only takes a press while its overlay is showing.
			// During editing, every folded, enabled tab can be pressed.
			if (!overlay.folded || overlay.disabled || !(editing || shown(client, overlay))) continue;
			if (inBox(overlay, mx, my)) return i;
		}
		return -1;
	}

	/** Index of the overlay under the mouse during an edit session, or -1. */
	public static int editingIndexAt(int x, int y) {
		if (!editing) return -1;
		refresh();
		Overlay overlay = at(x - mouseOffset(), y - mouseOffset());
		for (int i = 0; overlay != null && i < OVERLAYS.length; i++)
			if (OVERLAYS[i] == overlay) return i;
		return -1;
	}

	/** Whether that overlay is folded to a tab. */
	public static boolean isFoldedIndex(int index) {
		return OVERLAYS[index].folded;
	}

	/** The shown folded overlays' tabs outside an edit session, hinted when the
	 * mouse is free and over one. */
	static void drawTabs(Client client, boolean free) {
		if (!enabled || editing) return;
		refresh();
		for (int i = 0; i < OVERLAYS.length; i++) {
			if (!OVERLAYS[i].folded || !shown(client, OVERLAYS[i])) continue;
			drawTab(client, OVERLAYS[i], free && inBox(OVERLAYS[i], client.mouseX - mouseOffset(), client.mouseY - mouseOffset()));
		}
	}

	/** One tab: a framed strip with a "+" and the overlay's short name. The potion
	 * tab shows the soonest timer and the timer count instead, tinted as it runs low. */
	private static void drawTab(Client client, Overlay overlay, boolean hover) {
		int[] r = rect(overlay);
		int x = r[0], y = r[1];
		DrawingArea.drawPixels(r[3], y, x, 0x383023, r[2]);
		DrawingArea.drawPixels(r[3] - 2, y + 1, x + 1, hover ? 0x4a4538 : 0x2b2620, r[2] - 2);
		client.smallText.drawChatInput(0xffd060, x + 5, "+", y + 13, true);
		String label = tabLabel(overlay);
		int colour = 0xe8dcc0;
		if (overlay.widgetId == POTION_WIDGET) {
			int soonest = client.potionSoonestSeconds();
			if (soonest >= 0) {
				label = PotionTimerData.format(soonest) + " (" + client.potionTimerCount() + ")";
				// At 15 seconds or less the tab turns red, up to 60 seconds orange, and otherwise
				// it keeps the normal label colour.
				colour = soonest <= 15 ? 0xe0705e : soonest <= 60 ? 0xff9040 : colour;
			}
		}
		client.smallText.drawChatInput(colour, x + 15, label, y + 13, true);
	}

	/** The pixel size of a run of tiles, the gaps between them included. */
	private static int boxSize(int count, int tileSize) {
		// The result is count tiles plus count - 1 gaps. With the defaults, 2 columns give 2 * 40
		// + 4 = 84 px and 5 rows give 5 * 48 + 4 * 4 = 256 px.
		return count * tileSize + (count - 1) * POTION_TILE_GAP;
	}

	/** The potion overlay's current column and row counts. */
	public static int potionColumns() { return potionColumns; }
	public static int potionRows() { return potionRows; }

	/** Sets the potion grid and resizes the potion overlay's box to match. */
	public static void setPotionLayout(int columns, int rows) {
		// Nothing here checks the counts. A zero count makes boxSize negative (0 tiles give -4
		// px).
		potionColumns = columns;
		potionRows = rows;
		Overlay overlay = byWidget(POTION_WIDGET);
		// The box is resized in place, and dirty makes the next refresh re-check collisions at the
		// new size.
		overlay.boxW = boxSize(columns, POTION_TILE_W);
		overlay.boxH = boxSize(rows, POTION_TILE_H);
		dirty = true;
	}

	public static void init(ConfigManager manager) {
		// Only the first call loads the store and registers the reload listener, so repeated start
		// calls don't stack listeners.
		if (store != null) return;
		configManager = manager;
		store = manager.load(OverlayPositions.class);
		// A config reload may change the stored layout, so re-resolve it.
		manager.addReloadListener(() -> dirty = true);
	}

	private static void saveStore() {
		// The store is locked while saving, so a save cannot interleave with another thread that
		// uses the same lock.
		synchronized (store) {
			configManager.save(store);
		}
	}

	/** The number of registered overlays. */
	public static int count() {
		return OVERLAYS.length;
	}

	/** Whether that overlay is switched off in the stored layout. */
	public static boolean isDisabledSaved(int index) {
		return store != null && store.isDisabled(OVERLAYS[index].key);
	}

	/** Whether that overlay is folded in the stored layout. */
	public static boolean isFoldedSaved(int index) {
		return store != null && store.isFolded(OVERLAYS[index].key);
	}

	/** Switches one overlay off or back on. */
	public static void setDisabled(int index, boolean disabled) {
		if (store == null) return;
		store.setDisabled(OVERLAYS[index].key, disabled);
		saveStore();
		dirty = true;
	}

	/** Loads the layout and turns it on. Off means every overlay keeps exactly
	 * the place and fold its own design gave it. */
	public static void start(ConfigManager manager, Runnable onEditingEnded) {
		init(manager);
		OverlayLayout.onEditingEnded = onEditingEnded;
		dirty = true;
		enabled = true;
	}

	public static void stop() {
		enabled = false;
		editing = false;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static boolean isEditing() {
		return editing;
	}

	/** Turns the edit session on or off; it only turns on while the layout is enabled. */
	public static void setEditing(boolean editing) {
		// Asking to edit while the layout is off leaves editing false.
		OverlayLayout.editing = editing && enabled;
	}

	private static Overlay byWidget(int widgetId) {
		for (Overlay overlay : OVERLAYS) {
			if (overlay.widgetId == widgetId) return overlay;
		}
		return null;
	}

	/** Whether an overlay sits at a spot of its own (being dragged, stored, or
	 * moved off a default that didn't fit) rather than at its default. */
	private static boolean placed(Overlay overlay) {
		// A box counts as placed while it is being dragged, when it has a stored spot, or when
		// refresh moved it off a default that did not fit.
		return overlay == dragged || overlay.saved != null || overlay.displaced;
	}

	/** The widget origin that puts the overlay's box where it's been placed, or
	 * {@code defaultX} for an overlay that hasn't been placed. */
	public static int originX(int widgetId, int defaultX) {
		if (!enabled) return defaultX;
		refresh();
		Overlay overlay = byWidget(widgetId);
		// Subtracting the box's offset within the widget turns the box position back into a widget
		// origin. While dragging, the live drag spot is used, so the widget follows the cursor.
		return overlay == null || !placed(overlay) ? defaultX
			: (overlay == dragged ? dragX : overlay.x) - overlay.boxX;
	}

	public static int originY(int widgetId, int defaultY) {
		if (!enabled) return defaultY;
		Overlay overlay = byWidget(widgetId);
		return overlay == null || !placed(overlay) ? defaultY
			: (overlay == dragged ? dragY : overlay.y) - overlay.boxY;
	}

	/** Where the potion overlay's box is, as {@code {x, y, w, h}}, or null while
	 * it's unplaced and at the default grid. */
	public static int[] potionBox() {
		if (!enabled) return null;
		refresh();
		Overlay overlay = byWidget(POTION_WIDGET);
		if (overlay == null) return null;
		boolean defaultShape = potionColumns == DEFAULT_POTION_COLUMNS
			&& potionRows == DEFAULT_POTION_ROWS;
		// The null result lets the caller keep its own default grid and position when nothing has
		// been customised.
		if (!placed(overlay) && defaultShape) return null;
		return new int[] {boxLeft(overlay), boxTop(overlay), overlay.boxW, overlay.boxH};
	}

	/** The box the potion timers take while {@link #potionBox} gives none: the default grid at
	 * its default spot, fitted above the chat box in resizable mode. */
	static int[] potionDefaultBox() {
		Overlay overlay = new Overlay("potions", "Potion timers", POTION_WIDGET, 0, 0, POTION_BOX_W, POTION_BOX_H);
		return rect(overlay, defaultX(overlay), defaultY(overlay));
	}

	/** The shown, unfolded overlay under the mouse, or -1. The potion overlay is
	 * never reported. */
	public static int visibleIndexAt(Client client, int x, int y) {
		if (!enabled) return -1;
		refresh();
		int px = x - mouseOffset(), py = y - mouseOffset();
		for (int i = 0; i < OVERLAYS.length; i++) {
			Overlay overlay = OVERLAYS[i];
			// This hit test asks isParallelWidgetShown directly rather than shown(), so the alert
			// banner counts only if that call reports it.
			if (!overlay.folded && !overlay.disabled && overlay.widgetId != POTION_WIDGET
					&& client.isParallelWidgetShown(overlay.widgetId) && inBox(overlay, px, py))
				return i;
		}
		return -1;
	}

	/** Whether the mouse is over any shown overlay box. */
	public static boolean overVisible(Client client, int x, int y) {
		if (!enabled) return false;
		refresh();
		if (visibleIndexAt(client, x, y) >= 0) return true;
		return false;
	}

	/** The name of the overlay under the mouse during an edit session, or null. */
	public static String editingOver(int x, int y) {
		if (!editing) return null;
		refresh();
		Overlay overlay = at(x - mouseOffset(), y - mouseOffset());
		return overlay == null ? null : overlay.name;
	}

	/** How far mouse coordinates are shifted from the boxes' in fixed mode. */
	private static int mouseOffset() {
		return Client.clientSize == 0 ? 4 : 0;
	}

	/** Where the box draws: the drag spot, its placed spot, or its default. */
	private static int boxLeft(Overlay overlay) {
		// The drag spot takes precedence over the stored spot, and the stored spot over the
		// computed default.
		return overlay == dragged ? dragX : placed(overlay) ? overlay.x : defaultX(overlay);
	}

	private static int boxTop(Overlay overlay) {
		return overlay == dragged ? dragY : placed(overlay) ? overlay.y : defaultY(overlay);
	}

	private static boolean inBox(Overlay overlay, int mouseX, int mouseY) {
		int[] r = rect(overlay);
		return mouseX >= r[0] && mouseX < r[0] + r[2] && mouseY >= r[1] && mouseY < r[1] + r[3];
	}

	/** The topmost enabled overlay under a point, or null for none. */
	private static Overlay at(int mouseX, int mouseY) {
		// The search walks backwards so that a later entry, drawn over earlier ones, wins the hit.
		for (int i = OVERLAYS.length - 1; i >= 0; i--) {
			if (!OVERLAYS[i].disabled && inBox(OVERLAYS[i], mouseX, mouseY)) return OVERLAYS[i];
		}
		return null;
	}

	private static int defaultX(Overlay overlay) {
		boolean fixed = Client.clientSize == 0;
		switch (overlay.widgetId) {
			case ALERT_WIDGET: // Boss alerts: centred in the space left of the map.
				// The banner is centred in the width left of the map area (clientWidth - 249 -
				// 34), but never placed left of x = 153.
				return fixed ? 153 : Math.max(153, (Client.clientWidth - 249 - 34 - overlay.boxW) / 2);
			case 23998: // DPS counter
				// In resizable mode the DPS and task counters keep their fixed-mode offset from a
				// frame anchored 494 px in from the right edge.
				return (fixed ? 0 : Client.clientWidth - 494) + overlay.boxX;
			case POTION_WIDGET: // Potion timers
				return fixed ? Client.VIEW_WIDTH - overlay.boxW - 4 : 8;
			case 27800: // Wave and kill counter
				return overlay.boxX;
			case 63613: case 63618: // Slayer and blood slayer tasks
				return (fixed ? 0 : Client.clientWidth - 494) + overlay.boxX;
			default: // Instance quick start at the left, anything else centred.
				return overlay.widgetId == QUICK_WIDGET ? 6 : (fixed ? Client.VIEW_WIDTH : Client.clientWidth) / 2 - overlay.boxW / 2;
		}
	}

	/** The alert banner's default height: above the chat box, raised further when
	 * it reaches into the column the task counters use. */
	private static int alertDefaultY(Overlay overlay) {
		if (Client.clientSize == 0) return Client.VIEW_HEIGHT - overlay.boxH - 6;
		int width = Client.clientWidth;
		int x = defaultX(overlay);
		// This is true when the banner's span crosses the strip between 494 and 352 px from the
		// right edge. In that case the banner is lifted 89 px above the chat area instead of 8.
		boolean overCounters = x < width - 352 && x + overlay.boxW > width - 494;
		int below = overCounters ? 89 : 8;
		return Client.clientHeight - 165 - overlay.boxH - below;
	}

	private static int defaultY(Overlay overlay) {
		boolean fixed = Client.clientSize == 0;
		switch (overlay.widgetId) {
			case ALERT_WIDGET: // Boss alerts
				return alertDefaultY(overlay);
			case 23998: // DPS counter
				return (fixed ? 0 : Client.clientHeight - 497) + overlay.boxY;
			case POTION_WIDGET: // Potion timers: anchored by their bottom edge.
				// The stored value is the bottom edge, so a taller grid grows upward.
				return (fixed ? 326 : Client.clientHeight - 172) - overlay.boxH;
			case 27800: // Wave and kill counter
				return overlay.boxY;
			case 63613: case 63618: // Slayer and blood slayer tasks
				return (fixed ? 0 : Client.clientHeight - 495) + overlay.boxY;
			default:
				return overlay.widgetId == QUICK_WIDGET ? 152 : 8;
		}
	}

	/** Whether two rectangles (each grown by the gap) share any space. */
	private static boolean touches(int x, int y, int w, int h, int ox, int oy, int ow, int oh) {
		// Each side is widened by MARGIN, so two boxes closer than 2 px still count as touching.
		// Edges that exactly meet also count.
		return x - MARGIN < ox + ow && x + w + MARGIN > ox && y - MARGIN < oy + oh && y + h + MARGIN > oy;
	}

	/** Why a box can't sit at that spot, or null when it can: outside the game
	 * view, and in resizable mode over the map, the side panel or the chat box. */
	private static String frameProblem(int x, int y, int w, int h) {
		int width = Client.clientSize == 0 ? Client.VIEW_WIDTH : Client.clientWidth;
		int height = Client.clientSize == 0 ? Client.VIEW_HEIGHT : Client.clientHeight;
		boolean offScreen = x < 0 || y < 0 || x + w > width || y + h > height;
		// Fixed mode only requires the box to stay inside the 512 by 334 view; the map, panel and
		// chat checks apply to resizable mode only.
		if (Client.clientSize == 0) return offScreen ? "Keep it inside the game view" : null;
		int mapRight = width - 249 - 34;
		if (touches(x, y, w, h, mapRight, 0, width - mapRight, 172))
			return "Can't go over the map";
		int panelTop = height - 335;
		// When the window is too short for the panel to sit below the map (168 px plus the 24 px
		// bar), the panel is treated as reaching the top.
		if (panelTop - 168 <= 24) panelTop = 0;
		int panelLeft = width - 246 - 100;
		if (touches(x, y, w, h, panelLeft, panelTop, width - panelLeft, height - panelTop))
			return "Can't go over the side panel";
		if (touches(x, y, w, h, 0, height - 165, 519, 165))
			return "Can't go over the chat box";
		return offScreen ? "Keep it inside the game view" : null;
	}

	/** Why a box can't sit at that spot, or null when it can: the frame first, then
	 * any other enabled overlay. */
	private static String problem(Overlay overlay, int x, int y) {
		return problem(overlay, x, y, false);
	}

	/** @param visibleOnly when true, only overlays shown at the last
	 *  {@link #process} count as obstacles. */
	private static String problem(Overlay overlay, int x, int y, boolean visibleOnly) {
		// The test uses rect, so a folded box is checked by its tab and not its full box.
		int[] self = rect(overlay, x, y);
		String frame = frameProblem(self[0], self[1], self[2], self[3]);
		if (frame != null) return frame;
		for (int i = 0; i < OVERLAYS.length; i++) {
			Overlay other = OVERLAYS[i];
			// With visibleOnly, overlays whose bit was clear in the last process mask are ignored
			// as obstacles.
			if (other.disabled || (visibleOnly && (shownMask & (1 << i)) == 0)) continue;
			int[] o = rect(other);
			// The overlay never collides with itself.
			if (other != overlay
				&& touches(self[0], self[1], self[2], self[3], o[0], o[1], o[2], o[3]))
				return "Can't overlap " + other.name;
		}
		return null;
	}

	/** Re-derives every box's spot when the layout is dirty or the client size or
	 * mode changed: stored spots first, then defaults that don't fit the frame, then
	 * anything colliding is moved to a free spot, largest boxes first. */
	private static void refresh() {
		int mode = Client.clientSize == 0 ? 0 : 1;
		// The layout is re-derived only when dirty or when the size or mode differs from the last
		// resolve. Every public query calls refresh, so this early exit keeps repeated calls
		// cheap.
		if (!dirty && layoutWidth == Client.clientWidth && layoutHeight == Client.clientHeight && layoutMode == mode)
			return;
		dirty = false;
		layoutWidth = Client.clientWidth;
		layoutHeight = Client.clientHeight;
		layoutMode = mode;
		List<Overlay> moved = new ArrayList<>();
		for (Overlay overlay : OVERLAYS) {
			// A stored spot is looked up per mode, so fixed and resizable layouts are stored
			// separately.
			overlay.saved = store == null ? null : store.find(overlay.key, mode);
			overlay.displaced = false;
			overlay.folded = store != null && store.isFolded(overlay.key);
			overlay.disabled = store != null && store.isDisabled(overlay.key);
			// Only enabled boxes with a stored spot join the collision pass at first. Disabled
			// boxes are never moved.
			if (overlay.saved != null && !overlay.disabled) moved.add(overlay);
		}
		int width = mode == 0 ? Client.VIEW_WIDTH : layoutWidth;
		int height = mode == 0 ? Client.VIEW_HEIGHT : layoutHeight;
		for (Overlay overlay : moved) {
			// This reverses save's edge anchoring. With a width of 1000, dx 64 and a box 136 wide,
			// x is 1000 - 64 - 136 = 800.
			overlay.x = overlay.saved.fromRight ? width - overlay.saved.dx - overlay.boxW : overlay.saved.dx;
			overlay.y = overlay.saved.fromBottom ? height - overlay.saved.dy - overlay.boxH : overlay.saved.dy;
		}
		for (Overlay overlay : OVERLAYS) {
			// The frame is tested against the drawn rectangle, which is the tab when the box is
			// folded, not the full box.
			int[] home = rect(overlay, defaultX(overlay), defaultY(overlay));
			// A default spot that runs into the frame has to be moved as well.
			if (overlay.saved == null && !overlay.disabled
				&& frameProblem(home[0], home[1], home[2], home[3]) != null) {
				// The box starts from its default, and settle pushes it to the nearest spot that
				// fits.
				overlay.x = defaultX(overlay);
				overlay.y = defaultY(overlay);
				overlay.displaced = true;
				moved.add(overlay);
			}
		}
		// Largest area first, so big boxes claim space before small ones, which fit into the gaps
		// more easily.
		moved.sort((a, b) -> b.boxW * b.boxH - a.boxW * a.boxH);
		// Two passes: a box moving away can free the spot another one needed.
		for (int pass = 0; pass < 2; pass++) {
			for (Overlay overlay : moved) {
				// Stored and displaced boxes are only moved when they currently clash; a free spot
				// is left alone.
				if (problem(overlay, overlay.x, overlay.y) != null) settle(overlay);
			}
		}
	}

	/** Moves a colliding box to the nearest free spot, counting only the shown
	 * overlays when no spot is free of all of them. */
	private static void settle(Overlay overlay) {
		// First a spot clear of every enabled overlay is tried. If none is found, hidden overlays
		// are ignored, but only when the current spot still clashes with a shown one.
		if (settle(overlay, false)) return;
		if (problem(overlay, overlay.x, overlay.y, true) != null) settle(overlay, true);
	}

	/** Walks square rings {@link #SEARCH_STEP} px apart around the box's spot and
	 * takes the first free one; false when none is found. */
	private static boolean settle(Overlay overlay, boolean visibleOnly) {
		int wantX = overlay.x, wantY = overlay.y;
		// Rings are tried outward from the wanted spot, up to 140 * 6 = 840 px away. If every ring
		// fails, x and y are left unchanged.
		for (int ring = 1; ring <= SEARCH_RINGS; ring++) {
			int reach = ring * SEARCH_STEP;
			for (int dx = -reach; dx <= reach; dx += SEARCH_STEP) {
				for (int dy = -reach; dy <= reach; dy += SEARCH_STEP) {
					// Only points on the square's outline are tested, since the inner points
					// belonged to earlier rings.
					if (Math.max(Math.abs(dx), Math.abs(dy)) != reach) continue;
					// Spots are always measured from wantX and wantY, not from a moving position.
					if (problem(overlay, wantX + dx, wantY + dy, visibleOnly) == null) {
						overlay.x = wantX + dx;
						overlay.y = wantY + dy;
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Stores a dropped spot for the current mode. In resizable mode it's measured
	 * from the right or bottom edge when the box sits in that half of the view. */
	private static void save(Overlay overlay, int x, int y) {
		int mode = Client.clientSize == 0 ? 0 : 1;
		int width = mode == 0 ? Client.VIEW_WIDTH : Client.clientWidth;
		int height = mode == 0 ? Client.VIEW_HEIGHT : Client.clientHeight;
		// Fixed mode always stores plain left and top offsets. Resizable mode anchors to the right
		// or bottom edge when the box's centre is past the middle of the view.
		boolean fromRight = mode != 0 && x + overlay.boxW / 2 > width / 2;
		boolean fromBottom = mode != 0 && y + overlay.boxH / 2 > height / 2;
		// Example: with a width of 1000, a box 136 wide dropped at x = 800 has its centre at 868,
		// which is past 500, so it is stored from the right with dx = 1000 - 800 - 136 = 64.
		store.put(overlay.key, mode, fromRight, fromBottom,
			fromRight ? width - x - overlay.boxW : x,
			fromBottom ? height - y - overlay.boxH : y);
		saveStore();
		dirty = true;
	}

	/** Clears the stored layout. */
	private static void resetAll() {
		// This clears stored spots, folds and off states alike, so every overlay falls back to its
		// default.
		store.clear();
		saveStore();
		dirty = true;
		refresh();
	}

	/** The Done/Reset bar's left edge, centred in the view. */
	private static int barX() {
		int width = Client.clientSize == 0 ? Client.VIEW_WIDTH : Client.clientWidth;
		return (width - BAR_W) / 2;
	}

	private static int doneX() {
		// Done sits 3 px in from the bar's right end, and Reset sits 3 px to the left of Done.
		return barX() + BAR_W - BUTTON_W - 3;
	}

	private static int resetX() {
		return doneX() - BUTTON_W - 3;
	}

	private static boolean inButton(int mouseX, int mouseY, int buttonX) {
		return mouseX >= buttonX && mouseX < buttonX + BUTTON_W
			&& mouseY >= BAR_Y + 3 && mouseY < BAR_Y + 3 + BUTTON_H;
	}

	/** Tracks which overlays are shown and, in an edit session, handles the Done and
	 * Reset all buttons, reopens a folded overlay on a click, and picks up, drags and
	 * drops overlays. */
	static void process(Client client, boolean free) {
		if (!enabled) return;
		// Which overlays are showing decides where the others fit, so a change
		// re-resolves the layout.
		int mask = 0;
		for (int i = 0; i < OVERLAYS.length; i++) {
			boolean shown = shown(client, OVERLAYS[i]);
			// Bit i stands for OVERLAYS[i]. shownMask starts at -1, so the first pass always
			// differs and marks the layout dirty.
			mask |= shown ? 1 << i : 0;
		}
		if (mask != shownMask) { shownMask = mask; dirty = true; }

		if (!editing) {
			// Leaving edit mode, or losing the free mouse, drops any drag without saving, so the
			// box returns to its last resolved spot.
			dragged = null;
			return;
		}
		refresh();
		if (!free) {
			dragged = null;
			return;
		}
		int offset = mouseOffset();

		if (dragged != null) {
			// Follow the cursor while the button is held, then drop on release.
			dragX = client.mouseX - offset - grabX;
			dragY = client.mouseY - offset - grabY;
			dragProblem = problem(dragged, dragX, dragY);
			// clickMode2 at 0 means the button was released, which is when the drop happens.
			if (client.clickMode2 == 0) {
				if (dragProblem == null) {
					save(dragged, dragX, dragY);
					dragged = null;
					// save only marks the layout dirty; refresh runs now so the stored spot
					// replaces the drag spot before the next query.
					refresh();
				} else {
					// A refused drop leaves the box where it was.
					lastProblem = dragProblem + ". It went back.";
					lastProblemUntil = System.currentTimeMillis() + 4000L;
					dragged = null;
				}
				dragProblem = null;
			}
			// The click is consumed on every drag frame so the game beneath does not also act on
			// it.
			client.clickMode3 = 0;
			return;
		}
		// Only a fresh press (clickMode3 == 1) can start a drag or press a button.
		if (client.clickMode3 != 1) return;

		int mx = client.saveClickX - offset, my = client.saveClickY - offset;
		// The buttons are checked before the overlays, so a box lying under the bar cannot steal a
		// Done or Reset click.
		if (inButton(mx, my, doneX())) {
			client.clickMode3 = 0;
			editing = false;
			if (onEditingEnded != null) onEditingEnded.run();
			return;
		}
		if (inButton(mx, my, resetX())) {
			client.clickMode3 = 0;
			resetAll();
			return;
		}
		Overlay hit = at(mx, my);
		// A click on a folded overlay's tab reopens it.
		if (hit != null && hit.folded) {
			client.clickMode3 = 0;
			// This writes to the store directly, the same as setFolded, and reopens the box at its
			// resolved spot.
			store.setFolded(hit.key, false);
			saveStore();
			dirty = true;
			refresh();
			return;
		}
		if (hit != null) {
			client.clickMode3 = 0;
			// grabX and grabY are measured from the box's current spot, which may be a default or
			// a settled spot.
			grabX = mx - boxLeft(hit);
			grabY = my - boxTop(hit);
			dragX = boxLeft(hit);
			dragY = boxTop(hit);
			dragged = hit;
			dragProblem = null;
		}
	}

	/** Draws the edit session: every enabled overlay's box or tab, the dragged box
	 * red where it can't be dropped, the Done/Reset bar, and the reason for a
	 * blocked or just refused drop. */
	static void draw(Client client, boolean free) {
		if (!editing || !free) return;
		refresh();
		for (Overlay overlay : OVERLAYS) {
			if (overlay.disabled) continue; // switched-off overlays aren't shown while editing
			// A folded overlay is just its tab.
			int[] r = rect(overlay);
			int x = r[0], y = r[1];
			if (overlay.folded) {
				drawTab(client, overlay, false);
				outline(x, y, r[2], r[3], 0xd8c8a0);
				continue;
			}
			boolean grabbed = overlay == dragged;
			// The drag is blocked only while dragProblem is set; the drop is then refused and the
			// box reverts.
			boolean blocked = grabbed && dragProblem != null;
			// Red for a blocked drag, green while dragged, gold once placed, pale at its default.
			// A box is labelled only while its overlay isn't showing.
			int colour = blocked ? 0xe0705e : grabbed ? 0x7ce05a
				: placed(overlay) ? 0xffd060 : 0xd8c8a0;
			DrawingArea.drawTransparentBox(x, y, r[2], r[3], colour, blocked || grabbed ? 70 : 45);
			outline(x, y, r[2], r[3], colour);
			if (!shown(client, overlay)
				&& client.smallText.getTextWidth(overlay.name) <= r[2] + 40) {
				client.smallText.drawCenteredText(
					0xffffff, x + r[2] / 2, overlay.name, y + r[3] / 2 + 4, true);
			}
		}
		int barX = barX();
		DrawingArea.drawPixels(BAR_H, BAR_Y, barX, 0x383023, BAR_W);
		DrawingArea.drawPixels(BAR_H - 2, BAR_Y + 1, barX + 1, 0x2b2620, BAR_W - 2);
		client.smallText.drawChatInput(0xe8dcc0, barX + 6, "Drag overlays to move them", BAR_Y + 16, true);
		button(client, resetX(), "Reset all");
		button(client, doneX(), "Done");

		// While dragging, the reason the current spot is blocked; otherwise a refused
		// drop's reason for a few seconds.
		String warning = dragged != null ? dragProblem
			: lastProblem != null && System.currentTimeMillis() < lastProblemUntil ? lastProblem : null;
		if (warning != null) {
			int width = client.smallText.getTextWidth(warning) + 12;
			int widthOfView = Client.clientSize == 0 ? Client.VIEW_WIDTH : Client.clientWidth;
			int left = (widthOfView - width) / 2;
			DrawingArea.drawPixels(18, BAR_Y + BAR_H + 2, left, 0x2b2620, width);
			client.smallText.drawChatInput(0xe0705e, left + 6, warning, BAR_Y + BAR_H + 2 + 13, true);
		}
	}

	private static void button(Client client, int x, String label) {
		int offset = mouseOffset();
		boolean hot = inButton(client.mouseX - offset, client.mouseY - offset, x);
		DrawingArea.drawPixels(BUTTON_H, BAR_Y + 3, x, 0x5a5245, BUTTON_W);
		DrawingArea.drawPixels(BUTTON_H - 2, BAR_Y + 4, x + 1, hot ? 0x4a4538 : 0x383023, BUTTON_W - 2);
		client.smallText.drawCenteredText(0xffffff, x + BUTTON_W / 2, label, BAR_Y + 16, true);
	}

	private static void outline(int x, int y, int w, int h, int colour) {
		DrawingArea.drawPixels(1, y, x, colour, w);
		DrawingArea.drawPixels(1, y + h - 1, x, colour, w);
		DrawingArea.drawPixels(h, y, x, colour, 1);
		DrawingArea.drawPixels(h, y, x + w - 1, colour, 1);
	}
}
