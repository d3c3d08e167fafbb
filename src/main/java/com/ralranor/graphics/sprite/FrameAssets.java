package com.ralranor.graphics.sprite;

import com.ralranor.graphics.DrawingArea;

import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Edge, corner and shadow sprites of the game frame, loaded from PNGs in the
 * gameframe folder.
 */
public final class FrameAssets {

	private FrameAssets() {
	}

	/** How far outside the frame the edge and shadow sprites are drawn, in
	 * pixels. */
	public static final int SHADOW = 30 / 3;

	/** Bevel width, in pixels. */
	public static final int BEVEL = 3;

	/** The step the edge and shadow sprites are tiled at, in pixels. */
	private static final int TILE = 32;

	private static Sprite edgeLeft;
	private static Sprite edgeTop;
	private static Sprite cornerTopLeft;
	private static Sprite shadeTop;
	private static Sprite shadeRight;
	private static Sprite shadeTopRight;
	private static Sprite mapFrame;
	private static Sprite pouchOrb;

	private static boolean loaded;
	private static boolean available;

	/** True when every frame PNG loaded; they load on the first call. */
	public static boolean available() {
		// loaded is set before the PNGs are read, so a failed load is not retried on later calls.
		if (!loaded) {
			loaded = true;
			edgeLeft = load("edge_left");
			edgeTop = load("edge_top");
			cornerTopLeft = load("corner_tl");
			shadeTop = load("shade_top");
			shadeRight = load("shade_right");
			shadeTopRight = load("shade_tr");
			mapFrame = load("map_frame");
			pouchOrb = load("pouch_orb");
			// The drawing methods dereference these sprites directly, so callers must check
			// available first; any missing PNG turns the whole frame off.
			available = edgeLeft != null && edgeTop != null
					&& cornerTopLeft != null && shadeTop != null
					&& shadeRight != null && shadeTopRight != null
					&& mapFrame != null && pouchOrb != null;
		}
		return available;
	}

	/** Draws the minimap frame at the top of the screen. */
	public static void mapFrame(int x) {
		// Drawn SHADOW pixels to the left so the frame's edge sits outside x.
		mapFrame.drawAdvancedSprite(x - SHADOW, 0);
	}

	/** The pouch orb sprite. */
	public static Sprite pouchOrb() {
		return pouchOrb;
	}

	/** Tiles the left edge down from top to bottom, outside x. */
	public static void leftEdge(int x, int top, int bottom) {
		tileDown(edgeLeft, x - SHADOW, top, bottom);
	}

	/** Tiles the top edge across from left to right, above y. */
	public static void topEdge(int y, int left, int right) {
		tileAcross(edgeTop, left, y - SHADOW, right);
	}

	/** Draws the corner where the top and left edges meet. */
	public static void topLeftCorner(int x, int y) {
		cornerTopLeft.drawAdvancedSprite(x - SHADOW, y - SHADOW);
	}

	/** Shadow along the top from the left of the screen to the east edge,
	 * down the east edge from top to bottom, and the corner between them. */
	public static void shadowTopRight(int eastEdge, int top, int bottom) {
		tileAcross(shadeTop, 0, top - SHADOW, eastEdge);
		tileDown(shadeRight, eastEdge, top, bottom);
		// The corner is drawn last, over where the top and right strips meet.
		shadeTopRight.drawAdvancedSprite(eastEdge, top - SHADOW);
	}

	/** Tiles a sprite down from top to bottom, clipped to those rows; the
	 * clip is put back afterwards. */
	private static void tileDown(Sprite sprite, int x, int top, int bottom) {
		int clipTop = DrawingArea.clipTop, clipBottom = DrawingArea.clipBottom,
				clipLeft = DrawingArea.clipLeft, clipRight = DrawingArea.clipRight;
		// The clip is narrowed to the given rows, never widened past the existing clip, so the
		// last tile does not draw past bottom.
		DrawingArea.setDrawingArea(Math.min(clipBottom, bottom), clipLeft, clipRight,
				Math.max(clipTop, top));
		// Tiles start at top in steps of TILE; the final one may run past bottom and is cut by the
		// clip.
		for (int y = top; y < bottom; y += TILE) {
			sprite.drawAdvancedSprite(x, y);
		}
		// The earlier clip is restored afterwards so later drawing is not confined to these rows.
		DrawingArea.setDrawingArea(clipBottom, clipLeft, clipRight, clipTop);
	}

	private static void tileAcross(Sprite sprite, int left, int y, int right) {
		int clipTop = DrawingArea.clipTop, clipBottom = DrawingArea.clipBottom,
				clipLeft = DrawingArea.clipLeft, clipRight = DrawingArea.clipRight;
		DrawingArea.setDrawingArea(clipBottom, Math.max(clipLeft, left), Math.min(clipRight, right),
				clipTop);
		for (int x = left; x < right; x += TILE) {
			sprite.drawAdvancedSprite(x, y);
		}
		DrawingArea.setDrawingArea(clipBottom, clipLeft, clipRight, clipTop);
	}

	// Reads a PNG into the sprite format: fully transparent and magenta pixels
	// become 0, black gets its lowest bit set so it is not taken as transparent.
	private static Sprite load(String name) {
		try (InputStream in =
				FrameAssets.class.getResourceAsStream("/gameframe/" + name + ".png")) {
			if (in == null) {
				System.err.println("FrameAssets: missing /gameframe/" + name
						+ ".png");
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
					// Only fully transparent pixels become 0, unlike the chat icons, and magenta
					// counts as transparent too. Pure black keeps its alpha and gets bit 1 set,
					// since 0 would read as transparent.
					sprite.myPixels[x + y * sprite.myWidth] = argb >>> 24 == 0
							|| (argb & 0xFFFFFF) == 0xFF00FF ? 0
									: (argb & 0xFFFFFF) == 0 ? argb | 1 : argb;
				}
			}
			return sprite;
		} catch (Exception e) {
			System.err.println("FrameAssets: could not load " + name + ".png ("
					+ e + ")");
			return null;
		}
	}
}
