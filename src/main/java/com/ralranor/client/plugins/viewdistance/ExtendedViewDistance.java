package com.ralranor.client.plugins.viewdistance;

import com.ralranor.client.Client;
import com.ralranor.client.ClientSettings;
import com.ralranor.graphics.model.Model;

/**
 * Carries the plugin's idea of the view distance up to the client.
 *
 * <p>The value is held as a request and applied later via
 * {@link #applyPending()}, which sets {@link Model#farClip} and rebuilds the
 * scene when the drawn distance changes.
 */
public final class ExtendedViewDistance
{

	/** The range of the slider the plugin feeds. */
	public static final int MIN_TILES = 50;
	public static final int MAX_TILES = 90;

	/** The extended distance in tiles, zero while the own setting applies. */
	public static int tiles;

	/** Fades scenery into the fog or sky over the last tiles instead of ending
	 * at a hard line. */
	public static volatile boolean edgeFade = true;

	/** The margin kept before the edge fade begins. */
	public static final int EDGE_MARGIN = 256;

	/** The width of the edge fade. */
	public static final int EDGE_WIDTH = 1280;

	/** A requested distance not yet applied; -1 when there is none. */
	private static volatile int pendingTiles = -1;

	private ExtendedViewDistance()
	{
	}

	/**
	 * Asks for the drawn view distance, whatever the value changed through.
	 * Zero or less gives the own setting back.
	 */
	public static void request(int tiles)
	{
		// Zero stays zero to mean the own setting; any positive value is clamped to 50..90, so 30
		// becomes 50 and 120 becomes 90.
		pendingTiles = tiles <= 0 ? 0 : Math.max(MIN_TILES, Math.min(MAX_TILES, tiles));
	}

	/** Whether scenery fades into the edge, by request and with the plugin on. */
	public static boolean edgeFadeActive()
	{
		return tiles > 0 && edgeFade;
	}

	/**
	 * Applies a pending request, rebuilding the scene when the drawn distance
	 * changes while logged in.
	 */
	public static void applyPending()
	{
		// Reads the volatile once so a request arriving mid-apply is kept for the next call, not
		// lost.
		int requested = pendingTiles;
		if (requested < 0)
		{
			return;
		}
		// Clears before applying, so each request is applied at most once.
		pendingTiles = -1;

		// Sampled before and after changing tiles, since drawDistance reads tiles and only a
		// change in its result needs a rebuild.
		int oldDistance = ClientSettings.drawDistance();
		tiles = requested;
		int newDistance = ClientSettings.drawDistance();

		// Far clip follows the drawn distance at 140 per tile, e.g. 90 tiles gives 12600.
		Model.farClip = newDistance * 140;

		if (newDistance != oldDistance && Client.instance != null && Client.loggedIn)
		{
			long start = System.nanoTime();
			Client.instance.updateGameArea();
			System.out.println("[ViewDistance] Drawing " + newDistance
				+ " tiles; tile visibility maps built in "
				+ (System.nanoTime() - start) / 1_000_000 + " ms");
		}
	}
}
