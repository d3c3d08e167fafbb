package com.ralranor.ui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A snapshot of the items that can be worn in one equipment slot, parsed from a single delimited
 * payload.
 */
public class BestInSlotData {

    /**
     * Bonus-column labels by index: the five attack bonuses, the five defence bonuses, then melee
     * strength, ranged strength and magic damage.
     */
    public static final String[] LABELS = { "Stab", "Slash", "Crush", "Magic", "Range",
        "Stab", "Slash", "Crush", "Magic", "Range", "Strength", "Ranged Str", "Magic Dmg" };

    /** Number of bonus columns in a row. */
    public static final int BONUSES = LABELS.length;

    /** A non-null empty snapshot, so a missing or malformed payload still has a shape. */
    public static final BestInSlotData EMPTY = new BestInSlotData(-1, 0, -1, null, Collections.emptyList());

    /**
     * Slot, bonus and wornId are -1, 0 and -1 in EMPTY.
     */
    private final int slot;
    private final int bonus;
    private final int wornId;
    /**
     * Null when the payload's worn block is blank; otherwise always BONUSES long.
     */
    private final double[] wornValues;
    private final List<Entry> entries;

    private BestInSlotData(int slot, int bonus, int wornId, double[] wornValues, List<Entry> entries) {
        this.slot = slot;
        this.bonus = bonus;
        this.wornId = wornId;
        this.wornValues = wornValues;
        this.entries = entries;
    }

    /**
     * Parses a payload of the form
     * <code>slot|bonus|wornId|wornValues|id:v0,v1,...;id:v0,v1,...;...</code>. A blank
     * <code>wornValues</code> leaves the worn values null.
     */
    public static BestInSlotData parse(String value) {
        if (value == null || value.isEmpty()) {
            return EMPTY;
        }
        try {
            // The -1 limit keeps trailing empty fields, so a payload ending in "|" still has
            // parts[3] and parts[4]. Fewer than four fields throws, and the catch turns that into
            // EMPTY.
            String[] parts = value.split("\\|", -1);
            int slot = Integer.parseInt(parts[0].trim());
            int bonus = Integer.parseInt(parts[1].trim());
            int wornId = Integer.parseInt(parts[2].trim());
            // A worn block that is present but not blank is padded or truncated to BONUSES columns
            // by values().
            double[] wornValues = parts[3].isEmpty() ? null : values(parts[3]);

            List<Entry> entries = new ArrayList<>();
            if (parts.length > 4 && !parts[4].isEmpty()) {
                for (String entry : parts[4].split(";")) {
                    int split = entry.indexOf(':');
                    // An entry with no ':' gives split = -1, so substring(0, -1) throws and the
                    // whole payload becomes EMPTY. A single bad entry discards every entry.
                    entries.add(new Entry(Integer.parseInt(entry.substring(0, split)), values(entry.substring(split + 1))));
                }
            }

            /* Clamp the selected bonus column into the valid range. */
            return new BestInSlotData(slot, Math.max(0, Math.min(BONUSES - 1, bonus)), wornId, wornValues, entries);
        } catch (RuntimeException e) {
            // Any parse failure, whether a number format, a missing field or a bad substring,
            // yields EMPTY rather than partial data.
            e.printStackTrace();
            return EMPTY;
        }
    }

    /**
     * Parses a comma separated row of bonus values, padded to the full width so every row indexes safely.
     *
     * @param text The comma separated values.
     * @return One value per bonus column.
     */
    private static double[] values(String text) {
        // Missing trailing columns stay 0.0 and extra tokens are ignored. For example, "3,1" gives
        // [3.0, 1.0, 0, ...] across 13 columns. A blank token still throws NumberFormatException.
        String[] tokens = text.split(",");
        double[] out = new double[BONUSES];
        for (int i = 0; i < out.length && i < tokens.length; i++) {
            out[i] = Double.parseDouble(tokens[i]);
        }
        return out;
    }

    /**
     * Gives the indexes of every candidate with a positive value in the given column, best first.
     *
     * @param bonus The bonus column the player is browsing.
     * @return The indexes into {@link #get(int)}, in ranked order.
     */
    public List<Integer> ranked(int bonus) {
        // bonus must be in 0..BONUSES-1, or indexing throws. Entries with zero or negative values
        // in the column are left out.
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getValues()[bonus] > 0) {
                out.add(i);
            }
        }
        // Sorted descending by the column value. The sort is stable, so ties keep payload order.
        Collections.sort(out, (a, b) -> Double.compare(entries.get(b).getValues()[bonus], entries.get(a).getValues()[bonus]));
        return out;
    }

    public int getSlot() {
        return slot;
    }

    public int getBonus() {
        return bonus;
    }

    public int getWornId() {
        return wornId;
    }

    /**
     * The worn item's bonuses.
     *
     * @return One value per bonus column, or null when none were sent.
     */
    public double[] getWornValues() {
        return wornValues;
    }

    public int size() {
        return entries.size();
    }

    public Entry get(int index) {
        return entries.get(index);
    }

    /** One wearable item and its decoded bonuses. */
    public static class Entry {

        private final int id;
        private final double[] values;

        Entry(int id, double[] values) {
            this.id = id;
            this.values = values;
        }

        public int getId() {
            return id;
        }

        /**
         * Every bonus the item carries, one value per column.
         */
        public double[] getValues() {
            return values;
        }
    }
}
