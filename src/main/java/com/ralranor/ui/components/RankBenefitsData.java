package com.ralranor.ui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Decodes the compact rank benefits payload.
 *
 * <pre>
 * current | donated | selected | rank0 | rank1 | ...
 * rank  := name ~ iconSpriteId ~ required ~ benefits
 * benefits := benefitName^value (with "`" separating entries)
 * </pre>
 *
 * The value part after the last '^' is optional; a benefit without one
 * gets an empty value.
 */
public class RankBenefitsData {

    /** Icon token for "yes" columns. */
    public static final String YES = "{icon=1698}";
    /** Icon token for "no" columns. */
    public static final String NO = "{icon=9192}";

    /** Returned when the payload is missing or malformed. */
    public static final RankBenefitsData EMPTY = new RankBenefitsData(-1, 0, 0, Collections.emptyList());

    private final int current;
    private final long donated;
    private final int selected;
    private final List<Rank> ranks;

    private RankBenefitsData(int current, long donated, int selected, List<Rank> ranks) {
        this.current = current;
        this.donated = donated;
        this.selected = selected;
        this.ranks = ranks;
    }

    /**
     * Parses the compact payload. Any malformed segment degrades to
     * {@link #EMPTY} rather than throwing.
     */
    public static RankBenefitsData parse(String wire) {
        if (wire == null || wire.isEmpty())
            return EMPTY;
        try {
            // There is no -1 limit here, so trailing empty rank fields are dropped. Fewer than
            // three fields throw and give EMPTY.
            String[] fields = wire.split("\\|");
            int current = Integer.parseInt(fields[0].trim());
            long donated = Long.parseLong(fields[1].trim());
            int selected = Integer.parseInt(fields[2].trim());
            List<Rank> ranks = new ArrayList<>();
            for (int i = 3; i < fields.length; i++) {
                // A rank needs all four '~' parts; parts[3] missing throws and the whole payload
                // becomes EMPTY.
                String[] parts = fields[i].split("~", -1);
                List<String> names = new ArrayList<>();
                List<String> values = new ArrayList<>();
                for (String entry : parts[3].split("`")) {
                    // Skips the empty strings left by doubled or trailing '`' separators.
                    if (entry.isEmpty())
                        continue;
                    // Splitting at the last '^' lets a benefit name contain '^'; the value then
                    // cannot.
                    int split = entry.lastIndexOf('^');
                    names.add(split == -1 ? entry : entry.substring(0, split));
                    values.add(split == -1 ? "" : entry.substring(split + 1));
                }
                ranks.add(new Rank(parts[0], Integer.parseInt(parts[1]), Long.parseLong(parts[2]), names, values));
            }
            return new RankBenefitsData(current, donated, selected, ranks);
        } catch (RuntimeException malformed) {
            malformed.printStackTrace();
            return EMPTY;
        }
    }

    public int getCurrent() {
        return current;
    }

    public long getDonated() {
        return donated;
    }

    public int getSelected() {
        return selected;
    }

    public int size() {
        return ranks.size();
    }

    public Rank get(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0..size()-1.
        return ranks.get(index);
    }

    public static class Rank {
        private final String name;
        private final int icon;
        private final long required;
        private final List<String> benefits;
        private final List<String> values;

        Rank(String name, int icon, long required, List<String> benefits, List<String> values) {
            this.name = name;
            this.icon = icon;
            this.required = required;
            this.benefits = benefits;
            this.values = values;
        }

        public String getName() {
            return name;
        }

        /** Sprite id of the rank icon. */
        public int getIcon() {
            return icon;
        }

        public long getRequired() {
            return required;
        }

        public List<String> getBenefits() {
            return benefits;
        }

        /** Parallel to {@link #getBenefits()}: the value text a benefit
         *  carries ("" when none). */
        public List<String> getValues() {
            return values;
        }
    }
}
