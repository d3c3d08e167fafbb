package com.ralranor.ui.components;

/**
 * A snapshot of the donator campaign, parsed from a single delimited payload.
 */
public class CampaignData {

    /** A non-null empty snapshot, so a missing or malformed payload still has a shape. */
    public static final CampaignData EMPTY = new CampaignData("", 0, 0, 0,
            new int[0][], 0, 0, 0);

    /**
     * EMPTY has a blank name, endsAt 0, no milestones and zero bonuses.
     */
    private final String name;
    private final long endsAt;
    private final int progress;
    private final int claimed;
    /**
     * Each row is {amount, item, quantity}. The row order is as sent, and getGoal treats the last
     * row as the target.
     */
    private final int[][] milestones;
    private final int bonusItem;
    private final int bonusPerHundred;
    private final int bonusPerFifty;

    private CampaignData(String name, long endsAt, int progress, int claimed, int[][] milestones,
                         int bonusItem, int bonusPerHundred, int bonusPerFifty) {
        this.name = name;
        this.endsAt = endsAt;
        this.progress = progress;
        this.claimed = claimed;
        this.milestones = milestones;
        this.bonusItem = bonusItem;
        this.bonusPerHundred = bonusPerHundred;
        this.bonusPerFifty = bonusPerFifty;
    }

    /**
     * Parses a payload of the form
     * {@code name|secondsLeft|progress|claimed|amount:item:qty;...|itemId:per100:per50}. The time is
     * sent as a remaining duration and turned into an absolute end time here, using the local clock.
     *
     * @param value The raw progress payload.
     */
    public static CampaignData parse(String value) {
        if (value == null || value.isEmpty()) {
            return EMPTY;
        }
        try {
            String[] parts = value.split("\\|", -1);
            String name = parts[0];
            // endsAt is fixed at parse time, so the countdown keeps running between payloads. For
            // example, 90 seconds parsed at local time T gives endsAt = T + 90000 ms.
            long endsAt = System.currentTimeMillis() + Long.parseLong(parts[1]) * 1000L;
            int progress = Integer.parseInt(parts[2]);
            int claimed = Integer.parseInt(parts[3]);

            // An empty milestone block gives zero rows, while a row with fewer than three fields
            // throws. The sixth field is required, so a payload without it throws and yields
            // EMPTY.
            String[] raw = parts[4].isEmpty() ? new String[0] : parts[4].split(";");
            int[][] milestones = new int[raw.length][];
            for (int i = 0; i < raw.length; i++) {
                String[] fields = raw[i].split(":");
                milestones[i] = new int[] { Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                        Integer.parseInt(fields[2]) };
            }

            String[] extra = parts[5].split(":");
            return new CampaignData(name, endsAt, progress, claimed, milestones, Integer.parseInt(extra[0]),
                    Integer.parseInt(extra[1]), Integer.parseInt(extra[2]));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return EMPTY;
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Whole seconds left until the campaign ends, never below zero.
     */
    public long getSecondsLeft() {
        // Integer division truncates, so 1999 ms left reads as 1 second. Once endsAt has passed,
        // the clamp holds the value at 0.
        return Math.max(0, (endsAt - System.currentTimeMillis()) / 1000L);
    }

    public int getProgress() {
        return progress;
    }

    public int size() {
        return milestones.length;
    }

    public int getAmount(int index) {
        return milestones[index][0];
    }

    public int getItem(int index) {
        return milestones[index][1];
    }

    public int getQuantity(int index) {
        return milestones[index][2];
    }

    /**
     * Milestones below the claimed count have been handed out.
     *
     * @param id The milestone index.
     * @return True when already received.
     */
    public boolean isClaimed(int id) {
        // claimed is a count, not a set: milestones 0..claimed-1 count as received.
        return id < claimed;
    }

    /**
     * @param id The milestone index.
     * @return True once the running total has met the milestone's amount.
     */
    public boolean isReached(int id) {
        // id must be a valid index, or indexing throws.
        return progress >= milestones[id][0];
    }

    public int getGoal() {
        // This is the amount of the last milestone as sent, not the largest amount. With no
        // milestones it is 0.
        return milestones.length == 0 ? 0 : milestones[milestones.length - 1][0];
    }

    /**
     * The first milestone not yet reached.
     *
     * @return Its index, or -1 once every milestone is reached.
     */
    public int getNext() {
        for (int i = 0; i < milestones.length; i++) {
            if (!isReached(i)) {
                return i;
            }
        }
        return -1;
    }

    public int getBonusItem() {
        return bonusItem;
    }

    public int getBonusPerHundred() {
        return bonusPerHundred;
    }

    public int getBonusPerFifty() {
        return bonusPerFifty;
    }
}
