package com.ralranor.ui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A snapshot of the collection log, parsed from a single delimited payload.
 */
public class CollectionLogData {

    /** The category names by index. */
    public static final String[] CATEGORIES = { "Monsters", "Zones", "Bosses", "Minigames", "Boxes", "Seasonal" };

    /** A non-null empty snapshot, so a missing or malformed payload still has a shape. */
    public static final CollectionLogData EMPTY = new CollectionLogData(-1, 0, -1, 0, false,
        new int[0], new long[0], Collections.emptyList());

    /**
     * Negative in EMPTY, and forced to -1 in parse when it points past the end of the log list.
     */
    private final int selected;
    private final long kills;
    private final int rewardId;
    private final int rewardAmount;
    private final boolean claimed;
    /**
     * itemIds and amounts are parallel arrays of the same length and are read by the same index.
     */
    private final int[] itemIds;
    private final long[] amounts;
    private final List<Log> logs;

    /**
     * The next collection log milestone, filled from an optional block of the payload. Item stays -1
     * when the block is absent.
     */
    private int milestoneOwned;
    private int milestoneNext;
    /**
     * Only milestoneItem has a sentinel. The other milestone fields read 0 when the block is
     * absent, including in EMPTY.
     */
    private int milestoneItem = -1;
    private int milestoneAmount;
    private int milestoneReady;

    private CollectionLogData(int selected, long kills, int rewardId, int rewardAmount, boolean claimed,
                              int[] itemIds, long[] amounts, List<Log> logs) {
        this.selected = selected;
        this.kills = kills;
        this.rewardId = rewardId;
        this.rewardAmount = rewardAmount;
        this.claimed = claimed;
        this.itemIds = itemIds;
        this.amounts = amounts;
        this.logs = logs;
    }

    /**
     * Parses a payload of the form
     * {@code selected|kills|rewardId|rewardAmount|claimed|itemId:amount,...|category~name~obtained~total~flags;...|owned~next~item~amount~ready}.
     * The last block is optional.
     */
    public static CollectionLogData parse(String value) {
        if (value == null || value.isEmpty()) {
            return EMPTY;
        }
        try {
            String[] parts = value.split("\\|", -1);
            int selected = Integer.parseInt(parts[0].trim());
            long kills = Long.parseLong(parts[1].trim());
            int rewardId = Integer.parseInt(parts[2].trim());
            int rewardAmount = Integer.parseInt(parts[3].trim());
            // Only the exact value "1" counts as claimed; any other value is false.
            boolean claimed = parts[4].trim().equals("1");

            String[] items = parts[5].isEmpty() ? new String[0] : parts[5].split(",");
            int[] itemIds = new int[items.length];
            long[] amounts = new long[items.length];
            for (int i = 0; i < items.length; i++) {
                // An item with no ':' makes substring throw, so the whole payload becomes EMPTY.
                int split = items[i].indexOf(':');
                itemIds[i] = Integer.parseInt(items[i].substring(0, split));
                amounts[i] = Long.parseLong(items[i].substring(split + 1));
            }

            List<Log> logs = new ArrayList<>();
            if (parts.length > 6 && !parts[6].isEmpty()) {
                for (String entry : parts[6].split(";")) {
                    // With the -1 limit, an empty name between tildes still counts as a field.
                    // Fewer than five fields throws.
                    String[] f = entry.split("~", -1);
                    logs.add(new Log(Integer.parseInt(f[0]), f[1], Integer.parseInt(f[2]),
                        Integer.parseInt(f[3]), Integer.parseInt(f[4])));
                }
            }

            /* A selection past the end of the list means nothing is selected. */
            if (selected >= logs.size()) {
                selected = -1;
            }

            // The object is created before the milestone block is read. If that block then fails
            // to parse, the catch returns EMPTY, not this partly filled object.
            CollectionLogData data = new CollectionLogData(selected, kills, rewardId, rewardAmount, claimed,
                itemIds, amounts, logs);

            /* The milestone block is optional. */
            if (parts.length > 7 && !parts[7].isEmpty()) {
                // This split has no -1 limit, so trailing empty fields are dropped. A block with
                // fewer than five fields throws, and the whole payload becomes EMPTY.
                String[] m = parts[7].split("~");
                data.milestoneOwned = Integer.parseInt(m[0]);
                data.milestoneNext = Integer.parseInt(m[1]);
                data.milestoneItem = Integer.parseInt(m[2]);
                data.milestoneAmount = Integer.parseInt(m[3]);
                data.milestoneReady = Integer.parseInt(m[4]);
            }
            return data;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return EMPTY;
        }
    }

    public int getMilestoneOwned() {
        return milestoneOwned;
    }

    public int getMilestoneNext() {
        return milestoneNext;
    }

    public int getMilestoneItem() {
        return milestoneItem;
    }

    public int getMilestoneAmount() {
        return milestoneAmount;
    }

    public int getMilestoneReady() {
        return milestoneReady;
    }

    /**
     * Gives the entries that belong to one category, in the order the server sent them.
     *
     * @param category The category index.
     * @return The entries' indexes into {@link #get(int)}.
     */
    public List<Integer> inCategory(int category) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < logs.size(); i++) {
            if (logs.get(i).getCategory() == category) {
                out.add(i);
            }
        }
        return out;
    }

    /**
     * Counts how many sources in a category have been completed.
     *
     * @param category The category index.
     * @return The number of completed entries.
     */
    public int completedIn(int category) {
        int count = 0;
        for (Log log : logs) {
            if (log.getCategory() == category && log.isComplete()) {
                count++;
            }
        }
        return count;
    }

    public int completedCount() {
        int count = 0;
        for (Log log : logs) {
            if (log.isComplete()) {
                count++;
            }
        }
        return count;
    }

    /* Counts the listed items with a positive amount. */
    public int obtainedItemCount() {
        int count = 0;
        for (long amount : amounts) {
            if (amount > 0) {
                count++;
            }
        }
        return count;
    }

    public int getSelected() {
        return selected;
    }

    /**
     * Gives the selected source, or null when nothing is selected.
     *
     * @return The selected entry.
     */
    public Log getSelectedLog() {
        return selected >= 0 ? logs.get(selected) : null;
    }

    public long getKills() {
        return kills;
    }

    public int getRewardId() {
        return rewardId;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    public boolean isClaimed() {
        return claimed;
    }

    public int itemCount() {
        return itemIds.length;
    }

    public int getItemId(int index) {
        return itemIds[index];
    }

    public long getAmount(int index) {
        return amounts[index];
    }

    public int size() {
        return logs.size();
    }

    public Log get(int index) {
        return logs.get(index);
    }

    /** One collection log source. */
    public static class Log {

        private final int category;
        private final String name;
        private final int obtained;
        private final int total;
        private final int flags;

        Log(int category, String name, int obtained, int total, int flags) {
            this.category = category;
            this.name = name;
            this.obtained = obtained;
            this.total = total;
            this.flags = flags;
        }

        public int getCategory() {
            return category;
        }

        public String getName() {
            return name;
        }

        public int getObtained() {
            return obtained;
        }

        public int getTotal() {
            return total;
        }

        public boolean isComplete() {
            // Bit 0 of flags marks the source complete and bit 1 marks its reward claimed. The two
            // bits are read independently.
            return (flags & 0x1) != 0;
        }

        public boolean isClaimed() {
            return (flags & 0x2) != 0;
        }
    }
}
