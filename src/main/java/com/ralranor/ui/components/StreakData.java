package com.ralranor.ui.components;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decodes the compact streak payload.
 *
 * <pre>
 * mode | currentDay | streak | secondsTillReset | claimedFlags | rewards | milestones
 * rewards      := itemId:amount (',' separated) - one slot per day
 * milestones   := milestoneDay : itemId : amount [: itemId : amount ...],
 *                 ';' separated next milestone
 * </pre>
 *
 * Reset arrives as seconds remaining and is re-based onto the client
 * clock when parsed, so the countdown advances locally.
 */
public class StreakData {

    /** Returned when the payload is missing or malformed. */
    public static final StreakData EMPTY = new StreakData(false, 0, 0, 0,
            new boolean[0], new int[0][], new java.util.LinkedHashMap<>());

    private final boolean vote;
    private final int currentDay;
    private final int streak;
    private final long resetAt;
    private final boolean[] claimed;
    private final int[][] rewards;
    private final Map<Integer, int[][]> milestones;

    private StreakData(boolean vote, int currentDay, int streak, long resetAt,
               boolean[] claimed, int[][] rewards, Map<Integer, int[][]> milestones) {
        this.vote = vote;
        this.currentDay = currentDay;
        this.streak = streak;
        this.resetAt = resetAt;
        this.claimed = claimed;
        this.rewards = rewards;
        this.milestones = milestones;
    }

    /**
     * Parses the compact payload. Any malformed segment degrades to
     * {@link #EMPTY} rather than throwing.
     */
    public static StreakData parse(String wire) {
        if (wire == null || wire.isEmpty())
            return EMPTY;
        try {
            // There is no length check; missing parts throw ArrayIndexOutOfBoundsException, which
            // the RuntimeException catch turns into EMPTY.
            String[] f = wire.split("\\|", -1);
            // Any mode text other than "vote" reads as false.
            boolean vote = f[0].equals("vote");
            int currentDay = Integer.parseInt(f[1]);
            int streak = Integer.parseInt(f[2]);
            // The remaining time is fixed to the local clock here, so the countdown keeps falling
            // without new payloads.
            long resetAt = System.currentTimeMillis() + Long.parseLong(f[3]) * 1000L;
            // One character per day, '1' meaning claimed. The string may be shorter than the
            // reward table; isClaimed treats the missing days as unclaimed.
            boolean[] claimed = new boolean[f[4].length()];
            for (int i = 0; i < claimed.length; i++)
                claimed[i] = f[4].charAt(i) == '1';
            // An empty rewards part splits to one empty string and throws, so at least one day
            // reward is required.
            String[] rewardParts = f[5].split(",");
            int[][] rewards = new int[rewardParts.length][];
            for (int i = 0; i < rewardParts.length; i++) {
                String[] r = rewardParts[i].split(":");
                rewards[i] = new int[] {Integer.parseInt(r[0]), Integer.parseInt(r[1])};
            }
            Map<Integer, int[][]> milestones = new java.util.LinkedHashMap<>();
            if (!f[6].isEmpty()) {
                for (String milestone : f[6].split(";")) {
                    String[] m = milestone.split(":");
                    // The pairs after the day number, e.g. "7:995:100:4151:1" gives day 7 with two
                    // items. A dangling odd value is ignored.
                    int[][] items = new int[(m.length - 1) / 2][];
                    for (int i = 0; i < items.length; i++)
                        items[i] = new int[] {Integer.parseInt(m[1 + i * 2]), Integer.parseInt(m[2 + i * 2])};
                    // LinkedHashMap keeps wire order; a repeated day keeps its first position but
                    // takes the later items.
                    milestones.put(Integer.parseInt(m[0]), items);
                }
            }
            return new StreakData(vote, currentDay, streak, resetAt, claimed, rewards, milestones);
        } catch (RuntimeException malformed) {
            malformed.printStackTrace();
            return EMPTY;
        }
    }

    public boolean isVote() {
        return vote;
    }

    public int getCurrentDay() {
        return currentDay;
    }

    public int getStreak() {
        return streak;
    }

    /** Seconds until the reset, never below zero. */
    public long getSecondsTillReset() {
        // Integer division truncates, so 1.9 s left shows as 1.
        return Math.max(0, (resetAt - System.currentTimeMillis()) / 1000);
    }

    /** Number of days in the reward table. */
    public int getDays() {
        return rewards.length;
    }

    public boolean isClaimed(int day) {
        // Negative days still throw ArrayIndexOutOfBoundsException.
        return day < claimed.length && claimed[day];
    }

    /** {itemId, amount} for the given day index. */
    public int[] getReward(int day) {
        // The day is an index from 0, whereas getMilestone takes the day number used as the map
        // key.
        return rewards[day];
    }

    /** Milestone rewards for the given day number, or null. */
    public int[][] getMilestone(int dayNumber) {
        return milestones.get(dayNumber);
    }

    public Map<Integer, int[][]> getMilestones() {
        return milestones;
    }
}
