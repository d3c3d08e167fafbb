/*
 * Decodes milestone progress from a '|'-separated payload and answers queries about it. parse
 * fills the counters and a list of milestones, each with parallel itemIds and amounts arrays.
 * isReady, claimedCount, repeatsReady, readyCount and next then read owned, interval,
 * repeatProgress and that list.
 */
package com.ralranor.ui.components;

import java.util.ArrayList;
import java.util.List;

public final class MilestoneData {
    public static final class Milestone {
        public int entries;
        public boolean claimed;
        public int[] itemIds = new int[0];
        public int[] amounts = new int[0];
    }

    public int owned;
    public int total;
    /**
     * This default of 50 stays when the payload is missing or short.
     */
    public int interval = 50;
    public int cap;
    public int repeatProgress;
    public int repeatItem = -1;
    public int repeatAmount;
    public final List<Milestone> milestones = new ArrayList<>();

    public static MilestoneData parse(String wire) {
        MilestoneData data = new MilestoneData();
        if (wire == null || wire.isEmpty()) return data;
        String[] p = wire.split("\\|", -1);
        if (p.length < 8) return data;
        try {
            data.owned = Integer.parseInt(p[0]);
            data.total = Integer.parseInt(p[1]);
            data.interval = Integer.parseInt(p[2]);
            data.cap = Integer.parseInt(p[3]);
            data.repeatProgress = Integer.parseInt(p[4]);
            data.repeatItem = Integer.parseInt(p[5]);
            data.repeatAmount = Integer.parseInt(p[6]);
            if (!p[7].isEmpty()) {
                for (String raw : p[7].split(";")) {
                    String[] f = raw.split("~", -1);
                    Milestone milestone = new Milestone();
                    milestone.entries = Integer.parseInt(f[0]);
                    milestone.claimed = f[1].equals("1");
                    // Each milestone needs at least one itemId:amount pair. An empty reward field
                    // splits to one empty token, which fails parsing and clears every milestone.
                    String[] reward = f[2].split(",");
                    milestone.itemIds = new int[reward.length];
                    milestone.amounts = new int[reward.length];
                    for (int i = 0; i < reward.length; i++) {
                        String[] item = reward[i].split(":");
                        milestone.itemIds[i] = Integer.parseInt(item[0]);
                        milestone.amounts[i] = Integer.parseInt(item[1]);
                    }
                    data.milestones.add(milestone);
                }
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException bad) {
            data.milestones.clear();
        }
        return data;
    }

    public boolean isReady(Milestone milestone) {
        return !milestone.claimed && owned >= milestone.entries;
    }

    public int claimedCount() {
        int count = 0;
        for (Milestone milestone : milestones)
            count += milestone.claimed ? 1 : 0;
        return count;
    }

    public int repeatsReady() {
        // Integer division gives whole repeats, e.g. 130 / 50 = 2. An interval of 0 or below
        // returns 0 instead of dividing, and negative progress clamps to 0.
        return interval <= 0 ? 0 : Math.max(0, repeatProgress / interval);
    }

    public int readyCount() {
        // Counts whole repeats plus every unclaimed milestone that owned already reaches; e.g. 2
        // repeats and one ready milestone give 3.
        int count = repeatsReady();
        for (Milestone milestone : milestones)
            count += isReady(milestone) ? 1 : 0;
        return count;
    }

    /**
     * Returns the first milestone, in payload order, that is unclaimed and not yet reached.
     * Milestones that are reached but unclaimed are skipped, and null means none remain.
     */
    public Milestone next() {
        for (Milestone milestone : milestones)
            if (!milestone.claimed && owned < milestone.entries) return milestone;
        return null;
    }
}
