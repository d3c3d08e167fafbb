package com.ralranor.graphics.sprite;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Loads and holds the small icons drawn in the chatbox, plus the overlay icons
 * loaded on demand.
 */
public final class ChatIcons {

	private ChatIcons() {
	}

	/** Id of the vote icon. */
	public static final int VOTE = 1001;

	/** Id of the donation icon. */
	public static final int DONATION = 1002;

	/** Id of the crest icon. */
	public static final int CREST = 1003;

	private static Sprite vote;
	private static Sprite donation;
	private static Sprite crest;
	private static boolean loaded;

	/**
	 * Returns the sprite for an icon id, or {@code null} for an unknown id or
	 * an icon that could not be loaded. All three load on the first call.
	 */
	public static Sprite get(int id) {
	   if (id != VOTE && id != DONATION && id != CREST) {
			return null;
		}
		// All three icons are read together on the first valid id, and loaded is set even when
		// some fail, so a missing file is never retried and its id keeps returning null.
		if (!loaded) {
			vote = load("vote");
			donation = load("donation");
			crest = load("aragon");
			loaded = true;
		}
		return id == VOTE ? vote : id == DONATION ? donation : crest;
	}

	// Overlay icons load on demand, one PNG per name, and are kept after that.
	private static final Map<String, Sprite> OVERLAY_ICONS = new HashMap<>();

	/**
	 * The icon with this name from the overlays folder, or {@code null} when
	 * that file is missing or unreadable.
	 */
	public static Sprite overlayIcon(String name) {
		// A failed load stores null under the name, so containsKey stops the same missing file
		// from being read again on every call.
		if (!OVERLAY_ICONS.containsKey(name)) {
			OVERLAY_ICONS.put(name, loadPath("/overlays/" + name + ".png"));
		}
		return OVERLAY_ICONS.get(name);
	}

	private static Sprite load(String name) {
		return loadPath("/chaticons/" + name + ".png");
	}

	// Reads a PNG into the sprite format: pixels under half alpha become 0
	// (transparent), and black becomes 1 so it is not hidden as transparent.
	private static Sprite loadPath(String path) {
		try (InputStream in = ChatIcons.class.getResourceAsStream(path)) {
			if (in == null) {
				System.err.println("ChatIcons: missing " + path);
				return null;
			}
			BufferedImage image = ImageIO.read(in);
			Sprite sprite = new Sprite();
			sprite.myWidth = sprite.maxWidth = image.getWidth();
			sprite.myHeight = sprite.maxHeight = image.getHeight();
			sprite.myPixels = new int[sprite.myWidth * sprite.myHeight];
			for (int y = 0; y < sprite.myHeight; y++) {
				for (int x = 0; x < sprite.myWidth; x++) {
					int argb = image.getRGB(x, y);
					int rgb = argb & 0xFFFFFF;
					// Alpha below 128 counts as transparent; for example 0x7FFFFFFF gives 0 and
					// 0x80000000 gives 1, since the sprite format treats 0 as transparent.
					sprite.myPixels[x + y * sprite.myWidth] =
							(argb >>> 24) < 128 ? 0 : rgb == 0 ? 1 : rgb;
				}
			}
			return sprite;
		} catch (Exception e) {
			System.err.println("ChatIcons: could not load " + path + " (" + e + ")");
			return null;
		}
	}
}
