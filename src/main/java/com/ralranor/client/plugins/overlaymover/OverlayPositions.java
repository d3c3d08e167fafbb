package com.ralranor.client.plugins.overlaymover;

import com.ralranor.client.api.config.ConfigGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved location of each overlay, one entry per (overlay, screen mode) so a move made at one
 * size does not stick at another.
 */
@ConfigGroup("overlayPositions")
public class OverlayPositions {

	public static class Entry {

		/** Overlay id, independent of where the box sits in the list. */
		public String key;
		/** Screen mode the position was saved for. */
		public int mode;

		public boolean fromRight;
		public boolean fromBottom;

		public int dx;
		public int dy;
	}

	// Format version of the saved record.
	private int version = 1;

	private List<Entry> entries = new ArrayList<>();

	/** Ids folded behind their tab. */
	private List<String> folded = new ArrayList<>();

	/** Ids switched off outright. */
	private List<String> disabled = new ArrayList<>();

	/**
	 * Each list is null-checked here and created again when a setter finds it null.
	 */
	public synchronized boolean isDisabled(String key) {
		return disabled != null && disabled.contains(key);
	}

	public synchronized void setDisabled(String key, boolean off) {
		if (disabled == null) {
			disabled = new ArrayList<>();
		}

		// Removing before adding keeps at most one copy of a key.
		disabled.remove(key);

		if (off) {
			disabled.add(key);
		}
	}

	public synchronized boolean isFolded(String key) {
		return folded != null && folded.contains(key);
	}

	/**
	 * The same rule as setDisabled, applied to the folded list.
	 */
	public synchronized void setFolded(String key, boolean folded) {
		if (this.folded == null) {
			this.folded = new ArrayList<>();
		}

		this.folded.remove(key);

		if (folded) {
			this.folded.add(key);
		}
	}

	/**
	 * Both the key and the screen mode must match. A null entry in the list is skipped.
	 */
	public synchronized Entry find(String key, int mode) {
		if (entries == null) {
			return null;
		}

		for (Entry entry : entries) {
			if (entry != null && mode == entry.mode && key.equals(entry.key)) {
				return entry;
			}
		}

		return null;
	}

	/**
	 * Updates the entry for this key and mode in place, or adds one, so each pair has at most one
	 * entry.
	 */
	public synchronized void put(String key, int mode, boolean fromRight, boolean fromBottom, int dx, int dy) {
		if (entries == null) {
			entries = new ArrayList<>();
		}

		Entry entry = find(key, mode);

		if (entry == null) {
			entry = new Entry();
			entry.key = key;
			entry.mode = mode;
			entries.add(entry);
		}

		entry.fromRight = fromRight;
		entry.fromBottom = fromBottom;
		entry.dx = dx;
		entry.dy = dy;
	}

	/** Forgets all saved positions and folded overlays. */
	public synchronized void clear() {
		// The disabled list is kept, so overlays switched off stay off.
		entries = new ArrayList<>();
		folded = new ArrayList<>();
	}
}
