/*
 * Decodes a pipe-separated Teleport Book message into tabs, teleport rows and an optional detail
 * pane, then answers lookups over those rows. parse needs at least six fields: mode, selected key,
 * favourite limit, comma-separated favourite keys, semicolon-separated tab names and
 * semicolon-separated entry rows. The detail pane is decoded only when the message has more than
 * fifteen fields and field six is non-empty. Any runtime exception while parsing returns the
 * shared EMPTY instance. inTab, get and tabOf all scan the entries list in order.
 */
package com.ralranor.ui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Parsed view of the Teleport Book payload. The feed carries the tab list,
 * the teleport rows and, optionally, the detail pane of the selected entry;
 * this class decodes them for the panel.
 */
public class TeleportData {

	// Entry flag bits.
	public static final int FAVOURITE = 1 << 0;
	public static final int LOCKED = 1 << 1;
	public static final int UNLOCKED = 1 << 2;
	public static final int ELITE = 1 << 3;
	public static final int ZONE = 1 << 4;

	// Detail flag bits.
	public static final int NEXT = 1 << 5;
	/**
	 * Read back through detailHas against detailFlags; bits 5 and 6 sit above the five entry bits,
	 * so the two sets never overlap.
	 */
	public static final int READY = 1 << 6;

	/** One teleport-list row as the feed describes it. */
	public static final class Entry {

		private final String key;
		private final int tab;
		private final String group;
		private final String name;
		private final int flags;
		private final int permille;
		private final String note;

		Entry(String key, int tab, String group, String name, int flags, int permille, String note) {
			this.key = key;
			this.tab = tab;
			this.group = group;
			this.name = name;
			this.flags = flags;
			this.permille = permille;
			this.note = note;
		}

		public String getKey() {
			return key;
		}

		public int getTab() {
			return tab;
		}

		/** Section header of the row, or "" for a plain row. */
		public String getGroup() {
			return group;
		}

		public String getName() {
			return name;
		}

		public int getFlags() {
			return flags;
		}

		/**
		 * True if any bit of the mask is set, so a combined mask such as FAVOURITE | ELITE matches
		 * a row carrying either flag.
		 */
		public boolean has(int flag) {
			return (flags & flag) != 0;
		}

		public int getPermille() {
			return permille;
		}

		public String getNote() {
			return note;
		}
	}

	/** One detail requirement row. */
	public static final class Requirement {

		private final String label;
		private final String progress;
		private final boolean met;
		private final boolean ready;
		private final int permille;

		Requirement(String label, String progress, boolean met, boolean ready, int permille) {
			this.label = label;
			this.progress = progress;
			this.met = met;
			this.ready = ready;
			this.permille = permille;
		}

		public String getLabel() {
			return label;
		}

		public String getProgress() {
			return progress;
		}

		public boolean isMet() {
			return met;
		}

		public boolean isReady() {
			return ready;
		}

		public int getPermille() {
			return permille;
		}
	}

	private int mode;
	/**
	 * The non-null defaults mean EMPTY and any message without a detail pane still return "" and
	 * empty lists from every getter, never null.
	 */
	private String selected = "";
	private int favouriteLimit;
	private List<String> favourites = Collections.emptyList();
	private List<String> tabs = Collections.emptyList();
	private List<Entry> entries = Collections.emptyList();

	private String detailKey = "";
	private String detailName = "";
	private String detailPath = "";
	private int detailFlags;
	/**
	 * Stays -1 whenever no detail pane was decoded.
	 */
	private int detailNpcId = -1;
	private String description = "";
	private List<String[]> stats = Collections.emptyList();
	private List<Requirement> requirements = Collections.emptyList();
	private int[] dropIds = new int[0];
	private int[] dropAmounts = new int[0];
	private String note = "";

	/**
	 * Shared instance for null, empty and malformed input; its lists are Collections.emptyList and
	 * reject modification.
	 */
	public static final TeleportData EMPTY = new TeleportData();

	public static TeleportData parse(String message) {
		if (message == null || message.isEmpty()) {
			return EMPTY;
		}
		try {
			// The -1 limit keeps trailing empty fields, so "...|" still fills every position;
			// fewer than six fields throws here and falls through to EMPTY.
			String[] f = message.split("\\|", -1);
			TeleportData d = new TeleportData();
			d.mode = Integer.parseInt(f[0].trim());
			d.selected = f[1];
			d.favouriteLimit = Integer.parseInt(f[2].trim());
			d.favourites = split(f[3], ",");
			d.tabs = split(f[4], ";");

			List<Entry> list = new ArrayList<>();
			// Each row needs seven tilde parts with integers at 1, 4 and 5; "k~2~~Name~5~250~"
			// gives key k, tab 2, group "", flags 5 (FAVOURITE | UNLOCKED), permille 250, note "".
			for (String e : split(f[5], ";")) {
				String[] p = e.split("~", -1);
				list.add(new Entry(p[0], Integer.parseInt(p[1]), p[2], p[3], Integer.parseInt(p[4]),
						Integer.parseInt(p[5]), p[6]));
			}
			d.entries = list;

			// Index 15 is read below, so sixteen fields are required; when this fails, hasDetail
			// stays false and every detail getter keeps its default.
			if (f.length > 15 && !f[6].isEmpty()) {
				d.detailKey = f[6];
				d.detailName = f[7];
				d.detailPath = f[8];
				d.detailFlags = Integer.parseInt(f[9].trim());
				d.detailNpcId = Integer.parseInt(f[10].trim());
				d.description = f[11];

				List<String[]> st = new ArrayList<>();
				for (String s : split(f[12], ";")) {
					String[] p = s.split("\\^", -1);
					// A stat with no '^' gets "" as its value instead of throwing.
					st.add(new String[] { p[0], p.length > 1 ? p[1] : "" });
				}
				d.stats = st;

				List<Requirement> rq = new ArrayList<>();
				for (String r : split(f[13], ";")) {
					String[] p = r.split("\\^", -1);
					// The third part selects the state: "1" sets met, "2" sets ready, anything
					// else leaves both false, so at most one is true.
					rq.add(new Requirement(p[0], p[1], p[2].equals("1"), p[2].equals("2"), Integer.parseInt(p[3])));
				}
				d.requirements = rq;

				List<String> dr = split(f[14], ",");
				d.dropIds = new int[dr.size()];
				d.dropAmounts = new int[dr.size()];
				for (int i = 0; i < dr.size(); i++) {
					// Each drop must be "id:amount"; a missing amount throws and discards the
					// whole payload.
					String[] p = dr.get(i).split(":");
					d.dropIds[i] = Integer.parseInt(p[0]);
					d.dropAmounts[i] = Integer.parseInt(p[1]);
				}
				d.note = f[15];
			}
			return d;
		} catch (RuntimeException e) {
			// Malformed data degrades to the empty view.
			e.printStackTrace();
			// Rows parsed before the failure are discarded as well, so one bad field blanks the
			// whole panel.
			return EMPTY;
		}
	}

	/**
	 * Empty pieces are dropped and the separator is matched literally, so "a;;b;" gives [a, b];
	 * null or "" returns an immutable empty list.
	 */
	private static List<String> split(String s, String sep) {
		if (s == null || s.isEmpty()) {
			return Collections.emptyList();
		}
		List<String> out = new ArrayList<>();
		for (String part : s.split(Pattern.quote(sep), -1)) {
			if (!part.isEmpty()) {
				out.add(part);
			}
		}
		return out;
	}

	/**
	 * Rows belonging to a tab. In mode 0, tab 0 resolves to the favourites
	 * set by key.
	 */
	public List<Entry> inTab(int tab) {
		List<Entry> out = new ArrayList<>();
		// In mode 0, tab 0 follows the favourites order, and keys with no matching row are
		// skipped; otherwise rows are filtered by their tab field.
		if (mode == 0 && tab == 0) {
			for (String key : favourites) {
				Entry e = get(key);
				if (e != null) {
					out.add(e);
				}
			}
			return out;
		}
		for (Entry e : entries) {
			if (e.tab == tab) {
				out.add(e);
			}
		}
		return out;
	}

	public Entry get(String key) {
		for (Entry e : entries) {
			// Matching ignores case and the first match wins when keys repeat.
			if (e.key.equalsIgnoreCase(key)) {
				return e;
			}
		}
		return null;
	}

	/** Tab holding a key, or -1. */
	public int tabOf(String key) {
		Entry e = get(key);
		return e == null ? -1 : e.tab;
	}

	public int getMode() {
		return mode;
	}

	public String getSelected() {
		return selected;
	}

	public int getFavouriteLimit() {
		return favouriteLimit;
	}

	public List<String> getFavourites() {
		return favourites;
	}

	public List<String> getTabs() {
		return tabs;
	}

	public List<Entry> getEntries() {
		return entries;
	}

	public boolean hasDetail() {
		// Detail presence depends on the key alone, which parse sets only when field six is
		// non-empty.
		return !detailKey.isEmpty();
	}

	public String getDetailKey() {
		return detailKey;
	}

	public String getDetailName() {
		return detailName;
	}

	public String getDetailPath() {
		return detailPath;
	}

	public int getDetailFlags() {
		return detailFlags;
	}

	public boolean detailHas(int flag) {
		return (detailFlags & flag) != 0;
	}

	public int getDetailNpcId() {
		return detailNpcId;
	}

	public String getDescription() {
		return description;
	}

	public List<String[]> getStats() {
		return stats;
	}

	public List<Requirement> getRequirements() {
		return requirements;
	}

	public int dropCount() {
		return dropIds.length;
	}

	public int getDropId(int index) {
		// dropIds and dropAmounts have the same length; indexes outside 0 to dropCount() - 1
		// throw.
		return dropIds[index];
	}

	public int getDropAmount(int index) {
		return dropAmounts[index];
	}

	public String getNote() {
		return note;
	}
}
