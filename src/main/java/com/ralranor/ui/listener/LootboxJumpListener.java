/*
 * Runs a lootbox spin animation and reports its result. init fills a strip of random entry indices
 * from LootboxData.current(), puts the winner at slot STOP and records the start time. Callers
 * poll jump() and read offset() every frame. Once the spin and settle times have both passed,
 * finish marks the box as landed and sends frame 239 with the target index. A skip request or an
 * out-of-range winner finishes at once with an empty strip.
 */
package com.ralranor.ui.listener;

import com.ralranor.client.Client;
import com.ralranor.ui.components.LootboxData;

import java.util.List;

public class LootboxJumpListener {

	private static final long SPIN_MS = 3900;
	private static final long SETTLE_MS = 300;

	public static final int PITCH = 44;

	private static final int STRIP = 46;
	private static final int STOP = 40;

	private boolean spinning;
	private boolean landed;
	private int targetIndex = -1;
	private int boxId = -1;

	private long startTime;
	private long landedTime;
	private float jitter;

	private int[] strip = new int[0];

	public void init(int winningIndex) {
		init(winningIndex, false);
	}

	public void init(int winningIndex, boolean skip) {
		LootboxData current = LootboxData.current();
		List<LootboxData.Entry> items = current.entries;
		targetIndex = winningIndex;
		boxId = current.boxId;
		landed = false;
		// Skipping, a negative index or an index at or past the entry count all end the spin here
		// with no strip, though the given index is still sent by finish.
		if (skip || winningIndex < 0 || winningIndex >= items.size()) {
			strip = new int[0];
			finish();
			return;
		}
		strip = new int[STRIP];
		for (int i = 0; i < STRIP; i++) {
			strip[i] = (int) (Math.random() * items.size());
		}
		strip[STOP] = winningIndex;
		// PITCH / 2 - 8 is 14, so jitter falls in [-14, 14) and the strip stops off the slot
		// centre.
		jitter = (float) (Math.random() * 2 * (PITCH / 2 - 8) - (PITCH / 2 - 8));
		startTime = System.currentTimeMillis();
		spinning = true;
	}

	public void jump() {
		if (spinning && System.currentTimeMillis() - startTime >= SPIN_MS + SETTLE_MS) {
			finish();
		}
	}

	private void finish() {
		spinning = false;
		landed = true;
		landedTime = System.currentTimeMillis();
		Client.stream.createFrame(239);
		Client.stream.writeWord(targetIndex);
	}

	public float offset() {
		final float center = STOP * PITCH;
		if (!spinning) {
			return center;
		}
		long elapsed = System.currentTimeMillis() - startTime;
		if (elapsed >= SPIN_MS) {
			float p = Math.min(1.0f, (elapsed - SPIN_MS) / (float) SETTLE_MS);
			// Smoothstep removes the jitter during the settle time; at p = 0.5 the factor is 0.5,
			// so half of it is gone.
			return center + jitter * (1 - p * p * (3 - 2 * p));
		}
		float t = 1 - elapsed / (float) SPIN_MS;
		// Quartic ease-out from 0 to center + jitter, where center = 40 * 44 = 1760; at 1950 ms t
		// = 0.5 and the factor is 0.9375.
		return (center + jitter) * (1 - t * t * t * t);
	}

	public boolean isSpinning() {
		return spinning;
	}

	public boolean hasLanded(int box) {
		return landed && boxId == box;
	}

	public boolean hasStrip() {
		return strip.length > 0;
	}

	public int stripEntry(int slot) {
		return slot >= 0 && slot < strip.length ? strip[slot] : -1;
	}

	public int stripLength() {
		return strip.length;
	}

	public int getTargetIndex() {
		return targetIndex;
	}

	public long sinceLanded() {
		return System.currentTimeMillis() - landedTime;
	}

	public boolean isJumping() {
		return spinning;
	}
}
