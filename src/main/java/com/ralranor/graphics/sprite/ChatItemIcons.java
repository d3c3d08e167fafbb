package com.ralranor.graphics.sprite;

import com.ralranor.entity.definitions.ItemDef;
import com.ralranor.entity.definitions.NPCDef;
import com.ralranor.graphics.DrawingArea;
import com.ralranor.graphics.Rasterizer;
import com.ralranor.graphics.model.Model;

import java.util.HashMap;
import java.util.Map;

/**
 * Small pictures drawn in chat for item and npc tags.
 *
 * Items reuse the item sprite, cut down to the picture in it; npcs get a
 * portrait rendered from their model. Only a few icons are built per burst,
 * so a chat full of tags does not build them all in one frame.
 */
public final class ChatItemIcons {

	/** Icon tags: {@code item=...} draws an item, {@code npc=...} a portrait. */
	public static final String TAG = "item=";

	public static final String NPC_TAG = "npc=";

	/** Icon width and height, in pixels. */
	public static final int SIZE = 14;

	/** Widest and tallest size of the picture inside that, in pixels. */
	private static final int PICTURE = 12;

	/** Size of the item sprite the icon is cut from. */
	private static final int ITEM_SPRITE = 32;

	/** The portrait is rendered this size, then cut down to a square around
	 * the model. */
	private static final int PORTRAIT_RENDER = 96;

	/** Shares of the model height tried as the side of the portrait square,
	 * smallest first; the first one filled enough is used. */
	private static final double[] PORTRAIT_SHARES = {0.62, 0.80, 1.0};

	/** How much of the square has to be covered by rendered pixels, in
	 * percent. */
	private static final int PORTRAIT_MIN_FILL = 30;

	/** Saturation boost given to portraits. */
	private static final double SATURATION = 1.2;

	/** A shadow colour in item sprites that is not part of the picture. */
	private static final int ITEM_SHADOW = 0x302020;

	/** Most icons built in one burst. */
	private static final int BUILDS_PER_BURST = 4;

	/** Length of a burst, and how long a missing icon waits before trying
	 * again, in milliseconds. */
	private static final long BURST_MS = 20;

	private static final long RETRY_MS = 400;

	/** An icon that comes out empty this many times stops trying and shows
	 * nothing. */
	private static final int MAX_TRIES = 75;

	/** The cache is cleared once it holds this many entries. */
	private static final int MAX_CACHED = 512;

	private static final class Entry {
		Sprite icon;
		int tries;
		long nextTry;
		boolean gaveUp;
	}

	// One table for both kinds; npc keys are offset by 1 << 40.
	private static final Map<Long, Entry> ICONS = new HashMap<>();

	private static long burstStart;
	private static int builds;

	/** When the icons that came out blank want drawing again, 0 for never. */
	private static long redrawAt;

	private ChatItemIcons() {
	}

	/** True for an item or npc icon tag. */
	public static boolean isTag(String tag) {
	   return tag.startsWith(TAG) || tag.startsWith(NPC_TAG);
	}

	/** The picture for an icon tag, or null when it is not ready or the id is
	 * not a number. */
	public static Sprite forTag(String tag) {
		try {
		   if (tag.startsWith(NPC_TAG)) {
		   	return get(true, Integer.parseInt(tag.substring(NPC_TAG.length())));
			}
			return get(false, Integer.parseInt(tag.substring(TAG.length())));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Sprite get(boolean avatar, int id) {
		// Npc keys sit at 1 << 40, above any int id, so an item and an npc with the same id never
		// share an entry; negative npc ids stay apart because the offset is added after the sign.
		long key = (avatar ? 1L << 40 : 0) + id;
		Entry entry = ICONS.get(key);
		if (entry == null) {
			// The whole table is dropped at once rather than trimmed, so every icon is rebuilt
			// from scratch after that, including ones that had given up.
			if (ICONS.size() >= MAX_CACHED) {
				ICONS.clear();
			}
			entry = new Entry();
			ICONS.put(key, entry);
		}
		if (entry.icon == null && !entry.gaveUp) {
			long now = System.currentTimeMillis();
			// A failed build waits RETRY_MS before the next attempt; the chat is asked to redraw
			// then so the icon appears without other input.
			if (now < entry.nextTry) {
				askRedraw(entry.nextTry);
				return null;
			}
			if (!mayBuild(now)) {
				askRedraw(now + BURST_MS);
				return null;
			}
			// The retry time is set before building so that an empty result waits 400 ms; with
			// MAX_TRIES at 75 that is about 30 seconds before giving up.
			entry.nextTry = now + RETRY_MS;
			try {
				entry.icon = avatar ? portrait(Math.abs(id), id < 0) : itemIcon(id);
			} catch (RuntimeException e) {
				entry.gaveUp = true;
				return null;
			}
			if (entry.icon == null) {
				if (++entry.tries >= MAX_TRIES) {
					entry.gaveUp = true;
				} else {
					askRedraw(entry.nextTry);
				}
			}
		}
		return entry.icon;
	}

	private static void askRedraw(long at) {
		// Only the earliest requested time is kept, so one redraw serves every waiting icon.
		if (redrawAt == 0 || at < redrawAt) {
			redrawAt = at;
		}
	}

	private static boolean mayBuild(long now) {
		if (now - burstStart > BURST_MS) {
			burstStart = now;
			builds = 0;
		}
		// The count rises even when refused, which is harmless since it is reset when the next
		// burst starts.
		return builds++ < BUILDS_PER_BURST;
	}

	/** True once when an icon that was missing is due to be tried again. */
	public static boolean chatNeedsRedraw() {
		if (redrawAt != 0 && System.currentTimeMillis() >= redrawAt) {
			redrawAt = 0;
			return true;
		}
		return false;
	}

	private static Sprite itemIcon(int itemId) {
		Sprite flat = ItemDef.getSprite(itemId, 1, 0);
		return flat == null ? null : shrink(flat.myPixels, ITEM_SPRITE, false);
	}

	/** Renders the npc model and cuts a square around what came out: the
	 * smallest share of the model height that is filled enough, else the
	 * full height. A negative id asks for a grey portrait. */
	private static Sprite portrait(int npcId, boolean theirs) {
		NPCDef def = NPCDef.forID(npcId);
		if (def == null) {
			throw new IllegalArgumentException("no npc " + npcId);
		}
		Model model = def.getAnimatedModel(-1, -1, null);
		if (model == null) {
			return null;
		}
		int[] buffer = new int[PORTRAIT_RENDER * PORTRAIT_RENDER];
		// Rendering into the buffer changes the rasterizer and drawing area
		// globals, so they are saved and always restored.
		int tmpInt1 = Rasterizer.textureInt1;
		int tmpInt2 = Rasterizer.textureInt2;
		int[] tmpXBuffer = Rasterizer.anIntArray1472;
		int[] pixels = DrawingArea.pixels;
		int width = DrawingArea.width;
		int height = DrawingArea.height;
		int left = DrawingArea.clipLeft;
		int right = DrawingArea.clipRight;
		int top = DrawingArea.clipTop;
		int bottom = DrawingArea.clipBottom;
		try {
			Rasterizer.aBoolean1464 = false;
			DrawingArea.initDrawingArea(PORTRAIT_RENDER, PORTRAIT_RENDER, buffer);
			Rasterizer.setDefaultBounds();
			// The zoom grows with the model height, at least 16, so tall and short npcs come out
			// about the same size in the 96 pixel render.
			int zoom = Math.max(16, model.modelHeight) * 512 * 100 / 8832;
			model.renderSingle(0, 0, 0, 0, Math.max(16, model.modelHeight) / 2, zoom);
		} finally {
			// Restored in finally because the render rewrites shared globals; an exception would
			// otherwise leave later drawing aimed at the portrait buffer.
			DrawingArea.initDrawingArea(height, width, pixels);
			DrawingArea.setDrawingArea(bottom, left, right, top);
			Rasterizer.textureInt1 = tmpInt1;
			Rasterizer.textureInt2 = tmpInt2;
			Rasterizer.anIntArray1472 = tmpXBuffer;
			Rasterizer.aBoolean1464 = true;
		}
		// First and last rows the model covers.
		int first = PORTRAIT_RENDER, last = -1;
		for (int i = 0; i < buffer.length; i++) {
			if (buffer[i] != 0) {
				first = Math.min(first, i / PORTRAIT_RENDER);
				last = Math.max(last, i / PORTRAIT_RENDER);
			}
		}
		if (last < 0) {
			// Nothing was drawn.
			return blank();
		}
		int cut = 0;
		int x0 = 0, y0 = 0;
		for (double share : PORTRAIT_SHARES) {
			// The side is a share of the covered height, at least 4 and at most 96; for a model
			// covering 50 rows the tries are 31, 40 and 50.
			cut = Math.min(PORTRAIT_RENDER,
					Math.max(4, (int) ((last - first + 1) * share)));
			// The square is centred on the mean x of the covered pixels in
			// its rows.
			long sumX = 0;
			int covered = 0;
			for (int y = first; y < Math.min(PORTRAIT_RENDER, first + cut); y++) {
				for (int x = 0; x < PORTRAIT_RENDER; x++) {
					if (buffer[x + y * PORTRAIT_RENDER] != 0) {
						sumX += x;
						covered++;
					}
				}
			}
			int midX = covered == 0 ? PORTRAIT_RENDER / 2 : (int) (sumX / covered);
			// The square is centred on the covered pixels but kept inside the render horizontally.
			int x = Math.max(0, Math.min(PORTRAIT_RENDER - cut, midX - cut / 2));
			int filled = 0;
			for (int y = first; y < Math.min(PORTRAIT_RENDER, first + cut); y++) {
				for (int px = x; px < x + cut; px++) {
					if (buffer[px + y * PORTRAIT_RENDER] != 0) {
						filled++;
					}
				}
			}
			y0 = first;
			x0 = x;
			// Fill is compared as filled / (cut * cut) >= 30 percent without division; for cut 31
			// that means at least 289 pixels. If no share passes, the last one, the full height,
			// is used.
			if (filled * 100 >= PORTRAIT_MIN_FILL * cut * cut) {
				break;
			}
		}
		// Keep the square inside the render.
		y0 = Math.min(y0, PORTRAIT_RENDER - cut);
		int[] square = new int[cut * cut];
		for (int y = 0; y < cut; y++) {
			System.arraycopy(buffer, x0 + (y0 + y) * PORTRAIT_RENDER,
					square, y * cut, cut);
		}
		// Spread the brightness and push saturation before shrinking.
		return shrink(vivid(square), cut, theirs);
	}

	/** The pixels with their saturation pushed up and brightness spread over
	 * the range they really use. 0 stays transparent. */
	private static int[] vivid(int[] pixels) {
		int darkest = 255, brightest = 0;
		for (int pixel : pixels) {
			if (pixel != 0) {
				int value = Math.max(pixel >> 16 & 0xFF,
						Math.max(pixel >> 8 & 0xFF, pixel & 0xFF));
				darkest = Math.min(darkest, value);
				brightest = Math.max(brightest, value);
			}
		}
		// At least 1 so a portrait of a single brightness does not divide by zero.
		int spread = Math.max(1, brightest - darkest);
		int[] raised = new int[pixels.length];
		for (int i = 0; i < raised.length; i++) {
			if (pixels[i] == 0) {
				continue;
			}
			int r = pixels[i] >> 16 & 0xFF, g = pixels[i] >> 8 & 0xFF,
					b = pixels[i] & 0xFF;
			int value = Math.max(r, Math.max(g, b));
			double gray = (r + g + b) / 3.0;
			// Brightness is mapped from 40 up to 255 along a square root curve.
			double light = value == 0 ? 0 : (40 + 215 * Math.sqrt((double)
					(value - darkest) / spread)) / value;
			double red = (gray + (r - gray) * SATURATION) * light;
			double green = (gray + (g - gray) * SATURATION) * light;
			double blue = (gray + (b - gray) * SATURATION) * light;
			raised[i] = clamp(red) << 16 | clamp(green) << 8 | clamp(blue);
			// A pixel that came out black stays visible instead of becoming
			// transparent.
			if (raised[i] == 0) {
				// 2 is used rather than 1 because 1 is the outline colour that isPicture skips.
				raised[i] = 2;
			}
		}
		return raised;
	}

	private static int clamp(double value) {
		return value < 0 ? 0 : value > 255 ? 255 : (int) value;
	}

	private static Sprite blank() {
		Sprite icon = new Sprite();
		icon.maxWidth = icon.myWidth = SIZE;
		icon.maxHeight = icon.myHeight = SIZE;
		icon.myPixels = new int[SIZE * SIZE];
		return icon;
	}

	/** Cuts the picture out of a square sprite and scales it down into an
	 * icon, averaging the picture pixels under each icon pixel. */
	private static Sprite shrink(int[] from, int fromSize, boolean theirs) {
		// Bounding box of the picture pixels first, so the picture fills the
		// icon instead of sitting in the corner it was drawn in.
		int left = fromSize, top = fromSize, right = -1, bottom = -1;
		for (int y = 0; y < fromSize; y++) {
			for (int x = 0; x < fromSize; x++) {
				if (isPicture(from[x + y * fromSize])) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		Sprite icon = blank();
		if (right < 0) {
			return icon;
		}
		int w = right - left + 1, h = bottom - top + 1;
		// Pictures are only shrunk, never enlarged: a 30 by 20 box scales by 0.4 to 12 by 8, while
		// a 6 by 6 box stays 6 by 6.
		double ratio = Math.min(1.0, Math.min((double) PICTURE / w, (double) PICTURE / h));
		int tw = Math.max(1, (int) Math.round(w * ratio));
		int th = Math.max(1, (int) Math.round(h * ratio));
		int ox = (SIZE - tw) / 2, oy = (SIZE - th) / 2;
		for (int y = 0; y < th; y++) {
			int sy0 = top + y * h / th;
			// At least one source row is sampled, so each icon pixel reads some source area.
			int sy1 = Math.max(sy0 + 1, top + (y + 1) * h / th);
			for (int x = 0; x < tw; x++) {
				int sx0 = left + x * w / tw;
				int sx1 = Math.max(sx0 + 1, left + (x + 1) * w / tw);
				int r = 0, g = 0, b = 0, count = 0;
				for (int sy = sy0; sy < sy1; sy++) {
					for (int sx = sx0; sx < sx1; sx++) {
						int p = from[sx + sy * fromSize];
						if (isPicture(p)) {
							r += p >> 16 & 0xFF;
							g += p >> 8 & 0xFF;
							b += p & 0xFF;
							count++;
						}
					}
				}
				// Only drawn where at least a quarter of the area is picture.
				if (count > 0 && count * 4 >= (sx1 - sx0) * (sy1 - sy0)) {
					r /= count;
					g /= count;
					b /= count;
					if (theirs) {
						// Grey uses weights of about 0.3, 0.6 and 0.1 for red, green and blue.
						int gray = (3 * r + 6 * g + b) / 10;
						r = g = b = gray;
					}
					int pixel = r << 16 | g << 8 | b;
					// Black stays visible instead of becoming transparent.
					icon.myPixels[ox + x + (oy + y) * SIZE] = pixel == 0 ? 2 : pixel;
				}
			}
		}
		outline(icon.myPixels);
		return icon;
	}

	/** Transparent, outline and item shadow pixels are not part of the
	 * picture. */
	private static boolean isPicture(int pixel) {
		return pixel != 0 && pixel != 1 && pixel != ITEM_SHADOW;
	}

	/** Paints outline pixels (1) on the transparent pixels next to opaque
	 * ones. */
	private static void outline(int[] pixels) {
		// Reads go to the copy so newly painted outline pixels do not count as filled and the
		// outline stays one pixel wide.
		int[] copy = pixels.clone();
		for (int y = 0; y < SIZE; y++) {
			for (int x = 0; x < SIZE; x++) {
				if (copy[x + y * SIZE] != 0) {
					continue;
				}
				if (filled(copy, x - 1, y) || filled(copy, x + 1, y)
						|| filled(copy, x, y - 1) || filled(copy, x, y + 1)) {
					pixels[x + y * SIZE] = 1;
				}
			}
		}
	}

	private static boolean filled(int[] pixels, int x, int y) {
		return x >= 0 && y >= 0 && x < SIZE && y < SIZE && pixels[x + y * SIZE] != 0;
	}

}
