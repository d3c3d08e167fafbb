package com.ralranor.client.plugins.loottracker;

import com.ralranor.client.Client;
import com.ralranor.entity.definitions.ItemDef;
import com.ralranor.entity.definitions.NPCDef;
import com.ralranor.graphics.DrawingArea;
import com.ralranor.graphics.Rasterizer;
import com.ralranor.graphics.model.Model;
import com.ralranor.graphics.sprite.Sprite;
import com.ralranor.util.Stream;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Glue between the loot tracker plugin, the game client and the server's loot packets. */
public final class LootTrackerLink {

	private LootTrackerLink() {}

	/** Set whenever process has something to do on its next pass. */
	public static volatile boolean work = false;
	/**
	 * Whether tracking is switched on. process compares it with told and tells the server when
	 * they differ.
	 */
	private static volatile boolean wanted;

	/** The tracking state last sent to the server. */
	private static boolean told;

	/**
	 * A pass draws at most this many queued icons, so a burst of new loot is spread over several
	 * passes.
	 */
	private static final int ICONS_PER_TICK = 2;
	/** Width and height of a rendered NPC icon. */
	private static final int NPC_ICON = 48;

	/** How many times an icon that could not be drawn is queued again before giving up. */
	private static final int ICON_TRIES = 300;

	/**
	 * Item icons are keyed by item id and NPC icons by the negated NPC id, so the two never share
	 * a key.
	 */
	private static final Map<Integer, BufferedImage> ICONS = new ConcurrentHashMap<>();
	/**
	 * Maps an id to its failed draw count. Its presence means the id is already queued or
	 * finished, so each id enters the queue only once.
	 */
	private static final Map<Integer, Integer> ASKED = new ConcurrentHashMap<>();
	private static final Queue<Integer> ICON_QUEUE = new ConcurrentLinkedQueue<>();

	/**
	 * Null while the plugin is stopped. icon and read check it before doing anything.
	 */
	private static volatile LootHistory history;
	private static volatile Runnable uiListener;

	/** Which character the history on disk belongs to. */
	private static volatile String profile;

	/** Whether the exit hook that saves the history has been added. */
	private static boolean shutdownHookAdded;

	/**
	 * The exit hook is added only once, even across restarts. It reads history when the program
	 * exits, so it saves whichever history is live at that point.
	 */
	static void start(File dir, int max) {
		LootHistory created = new LootHistory(dir, max, LootTrackerLink::notifyUi);
		history = created;
		created.useProfile(profile);

		if (!shutdownHookAdded) {
			shutdownHookAdded = true;

			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				LootHistory live = history;

				if (live != null) {
					live.saveOnExit();
				}
			}, "LootTracker-Exit"));
		}

		wanted = true;
		work = true;
		notifyUi();
	}

	/**
	 * history is nulled before closing, so icon and read stop using it. The caches are emptied so
	 * the next start draws every icon again.
	 */
	static void stop() {
		wanted = false;
		work = true;

		LootHistory live = history;
		history = null;

		if (live != null) {
			live.close();
		}

		ICON_QUEUE.clear();
		ASKED.clear();
		ICONS.clear();
		notifyUi();
	}

	static LootHistory history() {
		return history;
	}

	static void setUiListener(Runnable listener) {
		uiListener = listener;
	}

	/**
	 * Clears the listener only if it is the one passed in, so a closing panel cannot remove the
	 * listener of a panel that replaced it.
	 */
	static void clearUiListener(Runnable listener) {
		if (uiListener == listener) {
			uiListener = null;
		}
	}

	private static void notifyUi() {
		Runnable listener = uiListener;

		if (listener != null) {
			listener.run();
		}
	}

	/** The cached icon, or null while it draws; an unknown one is queued a little at a time. */
	static BufferedImage icon(int id) {
		BufferedImage image = ICONS.get(id);

		// putIfAbsent makes sure only the first request for an id queues it. While stopped,
		// nothing is queued.
		if (image == null && history != null && ASKED.putIfAbsent(id, 0) == null) {
			ICON_QUEUE.add(id);
			work = true;
		}

		return image;
	}

	static BufferedImage sourceIcon(LootEntry entry) {
		if (entry.npcId > 0) {
			// NPC icons use negated ids, for example NPC 50 becomes -50.
			return icon(-entry.npcId);
		}

		if (entry.keyId >= 0) {
			return icon(entry.keyId);
		}

		// Falls back to the most valuable item, keeping the first on ties. An entry with no items
		// gets no icon.
		LootEntry.LootItem mostValuable = null;

		for (LootEntry.LootItem item : entry.items) {
			if (mostValuable == null || item.value > mostValuable.value) {
				mostValuable = item;
			}
		}

		return mostValuable == null ? null : icon(mostValuable.id);
	}

	/** Switches the history to the profile of the player who logged in. */
	public static void onLogin(String player) {
		// For example, " Bob Smith" becomes "bob_smith". A null or blank name gives a null
		// profile.
		String next = player == null ? "" : player.trim().toLowerCase().replaceAll("[^a-z0-9_-]", "_");
		profile = next.isEmpty() ? null : next;
		told = false;

		LootHistory live = history;

		if (live != null) {
			live.useProfile(profile);
		}

		// The next pass re-sends the tracking state to the server.
		work = true;
	}

	/** Flushes the history to disk when the session ends. */
	public static void onLogout() {
		told = false;

		LootHistory live = history;

		if (live != null) {
			live.flush();
		}
	}

	/** Run on the client thread every pass; returns immediately unless there is something to do. */
	public static void process(Client client) {
		// The flag is cleared before the work starts, so anything that sets it during this pass
		// still gets a next pass.
		work = false;
		boolean want = wanted;

		// Tell the server whenever the wanted state differs from what it was last told.
		if (want != told) {
			told = want;
			client.sendCustomRequest("[Component=Loot-Track;Entry=" + (want ? 1 : 0) + "]");
		}

		for (int i = 0; i < ICONS_PER_TICK; i++) {
			Integer id = ICON_QUEUE.poll();

			if (id == null) {
				break;
			}

			drawIcon(id);
		}

		// Icons remain in the queue, so another pass is requested.
		if (!ICON_QUEUE.isEmpty()) {
			work = true;
		}
	}

	/** Copies the sprite into an ARGB image, leaving pixels of value 0 transparent. */
	private static void drawIcon(int id) {
		Sprite sprite = null;

		try {
			sprite = id < 0 ? drawNpc(-id) : ItemDef.getSprite(id, 1, 0);
		} catch (RuntimeException ignored) {
			// Setting the count to the limit makes the merge below pass it, so an id that threw is
			// never queued again.
			ASKED.put(id, ICON_TRIES);
		}

		if (sprite == null) {
			// A missing sprite is retried, for up to 300 draw attempts in all, before the id is
			// left without an icon.
			int tries = ASKED.merge(id, 1, Integer::sum);

			if (tries < ICON_TRIES) {
				ICON_QUEUE.add(id);
			}

			return;
		}

		int w = sprite.myWidth;
		int h = sprite.myHeight;
		int[] px = sprite.myPixels;

		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int rgb = px[x + y * w];

				// A value of 0 is an empty pixel and stays transparent. Every other pixel is made
				// fully opaque.
				if (rgb != 0) {
					image.setRGB(x, y, 0xFF000000 | rgb);
				}
			}
		}

		ICONS.put(id, image);
		notifyUi();
	}

	private static final int ICON_PITCH = 120;

	/** Renders an NPC's model into a small sprite. Drawing changes the shared DrawingArea and
		Rasterizer state, so everything is put back before returning. */
	private static Sprite drawNpc(int id) {
		NPCDef def = NPCDef.forID(id);
		Model model = def == null ? null : def.getAnimatedModel(-1, -1, null);

		if (model == null) {
			return null;
		}

		Sprite sprite = new Sprite(NPC_ICON, NPC_ICON);

		// Saves the shared drawing state that is overwritten below and put back at the end.
		int savedCentreX = Rasterizer.textureInt1;
		int savedCentreY = Rasterizer.textureInt2;
		int[] savedOffsets = Rasterizer.anIntArray1472;
		int[] pixels = DrawingArea.pixels;
		int width = DrawingArea.width;
		int height = DrawingArea.height;
		int left = DrawingArea.clipLeft;
		int right = DrawingArea.clipRight;
		int top = DrawingArea.clipTop;
		int bottom = DrawingArea.clipBottom;

		Rasterizer.aBoolean1464 = false;
		DrawingArea.initDrawingArea(NPC_ICON, NPC_ICON, sprite.myPixels);
		DrawingArea.drawPixels(NPC_ICON, 0, 0, 0, NPC_ICON);
		Rasterizer.setDefaultBounds();

		int yaw = 1800;
		// Kept at least 1 because it divides the zoom terms below.
		int cos = Math.max(1, Rasterizer.anIntArray1471[ICON_PITCH]);
		int modelHeight = Math.max(16, model.modelHeight);
		int modelWidth = Math.max(16, model.boundingCylinderRadius * 5 / 4);

		// Pick a zoom that fits both the model's height and its width into the icon.
		long depth = 60L;
		long ppuVertical = modelHeight * depth / 100L * 512L * 65536L / 42L / cos;
		long ppuHorizontal = modelWidth * 512L * 65536L / 44L / cos;
		// The larger of the two fits wins, clamped to the range 400..40000.
		int zoom = (int) Math.max(400L, Math.min(40000L, Math.max(ppuVertical, ppuHorizontal)));

		long half = modelHeight * 512L * 65536L / zoom / cos;
		// The vertical centre is kept at 45 or more.
		Rasterizer.textureInt2 = (int) Math.max(45L, half + 3L);

		model.renderSingle(yaw, 0, ICON_PITCH, 0, Rasterizer.anIntArray1470[ICON_PITCH] * zoom >> 16, cos * zoom >> 16);

		// One-pixel outline around the drawn model.
		sprite.outline(1);

		// The saved clip is set after the area is initialised again, so the restored bounds are
		// the ones that remain.
		DrawingArea.initDrawingArea(height, width, pixels);
		DrawingArea.setDrawingArea(bottom, left, right, top);
		Rasterizer.textureInt1 = savedCentreX;
		Rasterizer.textureInt2 = savedCentreY;
		Rasterizer.anIntArray1472 = savedOffsets;
		Rasterizer.aBoolean1464 = true;

		return sprite;
	}

	/** Reads one loot packet and adds it to the history; nothing is read while tracking is off. */
	public static void read(Stream in) {
		LootHistory live = history;

		// While tracking is off or stopped, the packet body is not read.
		if (live == null || !wanted) {
			return;
		}

		int type = in.readUnsignedByte();
		String source = in.readString();
		int keyId = in.readDWord();
		int npcId = in.readDWord();
		int opens = in.readDWord();
		// Ranges from 0 to 65535. Zero gives an entry with no items.
		int count = in.readUnsignedWord();

		LootEntry.LootItem[] items = new LootEntry.LootItem[count];

		for (int i = 0; i < count; i++) {
			int id = in.readDWord();
			long quantity = in.readQWord();
			long value = in.readQWord();

			items[i] = new LootEntry.LootItem(id, nameOf(id), quantity, value);
		}

		long worth = in.readQWord();

		// A negative keyId means there is no key, so the key name is empty.
		live.add(new LootEntry(System.currentTimeMillis(), type, source, keyId, npcId, keyId < 0 ? "" : nameOf(keyId),
				opens, worth, items));
	}

	/** The item's cache name without markup and colour tags, or "Item <id>" when it has none. */
	private static String nameOf(int id) {
		try {
			ItemDef def = ItemDef.forID(id);

			if (def != null && def.name != null) {
				// For example, "<col=ff0000>Rune@red@" becomes "Rune".
				return def.name.replaceAll("<[^>]*>", "").replaceAll("@[a-zA-Z0-9]{3}@", "");
			}
		} catch (RuntimeException ignored) {}

		return "Item " + id;
	}
}
