package com.ralranor.ui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parsed view of the trophy track payload.
 *
 * Layout:
 *   lastClaimed | row | row | ...
 *   row = index ~ itemId ~ name ~ req`req`... ~ effect`effect`...
 *   requirement = label, optionally followed by ^flag; a trailing ^1 marks
 *   the requirement as completed and the marker is stripped from the label.
 */
public class TrophyTrackData {

	/** One collectible trophy with its requirements. */
	public static class Trophy {

		private final int index;
		private final int itemId;
		private final String name;
		private final List<String> requirements;
		private final List<Boolean> completed;
		private final List<String> effects;

		private Trophy(int index, int itemId, String name, List<String> requirements,
				List<Boolean> completed, List<String> effects) {
			this.index = index;
			this.itemId = itemId;
			this.name = name;
			this.requirements = requirements;
			this.completed = completed;
			this.effects = effects;
		}

		public int getItemId() {
			return itemId;
		}

		public String getName() {
			return name;
		}

		public List<String> getRequirements() {
			return requirements;
		}

		public boolean isCompleted(int requirement) {
			return completed.get(requirement);
		}

		public int getCompletedCount() {
			int done = 0;
			for (boolean c : completed) {
				if (c) {
					done++;
				}
			}
			return done;
		}

		public boolean isComplete() {
			// A trophy with no requirements counts as complete, since zero equals zero.
			return getCompletedCount() == completed.size();
		}

		/** Effect lines of the trophy. */
		public List<String> getEffects() {
			return effects;
		}
	}

	private final int lastClaimed;
	private final List<Trophy> trophies;

	public static final TrophyTrackData EMPTY = new TrophyTrackData(0, Collections.emptyList());

	private TrophyTrackData(int lastClaimed, List<Trophy> trophies) {
		this.lastClaimed = lastClaimed;
		this.trophies = trophies;
	}

	public static TrophyTrackData parse(String message) {
		if (message == null || message.isEmpty()) {
			return EMPTY;
		}
		try {
			// Without a limit, trailing empty fields are dropped, so a payload like "5|" yields no
			// trophies.
			String[] fields = message.split("\\|");
			int lastClaimed = Integer.parseInt(fields[0].trim());
			List<Trophy> trophies = new ArrayList<>();
			for (int i = 1; i < fields.length; i++) {
				String[] row = fields[i].split("~", -1);
				List<String> requirements = new ArrayList<>();
				List<Boolean> completed = new ArrayList<>();
				for (String req : split(row[3])) {
					// The label ends before the last '^'; a trailing ^1 marks
					// the requirement as completed.
					int marker = req.lastIndexOf('^');
					requirements.add(marker == -1 ? req : req.substring(0, marker));
					// Any flag other than a trailing "1" leaves the requirement incomplete while
					// still stripping it from the label.
					completed.add(marker != -1 && req.endsWith("^1"));
				}
				trophies.add(new Trophy(Integer.parseInt(row[0]), Integer.parseInt(row[1]), row[2],
						requirements, completed, split(row[4])));
			}
			return new TrophyTrackData(lastClaimed, trophies);
		} catch (RuntimeException e) {
			// Malformed data degrades to the empty view.
			e.printStackTrace();
			return EMPTY;
		}
	}

	private static List<String> split(String list) {
		List<String> result = new ArrayList<>();
		// Empty pieces are skipped, so "a``b" yields two entries.
		for (String piece : list.split("`")) {
			if (!piece.isEmpty()) {
				result.add(piece);
			}
		}
		return result;
	}

	public List<Trophy> getTrophies() {
		return trophies;
	}

	public int size() {
		return trophies.size();
	}

	public Trophy get(int slot) {
		return trophies.get(slot);
	}

	/** Slot of the last claimed trophy, or -1 before the first claim. */
	public int getActiveSlot() {
		int active = -1;
		for (int i = 0; i < trophies.size(); i++) {
			// Rows are assumed to be in ascending index order; the last row at or below
			// lastClaimed wins.
			if (trophies.get(i).index <= lastClaimed) {
				active = i;
			}
		}
		return active;
	}

	/** First unclaimed slot, or -1 at the end of the track. */
	public int getNextSlot() {
		for (int i = 0; i < trophies.size(); i++) {
			if (trophies.get(i).index > lastClaimed) {
				return i;
			}
		}
		return -1;
	}

	public int getClaimedCount() {
		// Relies on rows being ordered by index, so the active slot plus one equals the number of
		// claimed rows.
		return getActiveSlot() + 1;
	}

	public boolean isClaimed(int slot) {
		return trophies.get(slot).index <= lastClaimed;
	}
}
