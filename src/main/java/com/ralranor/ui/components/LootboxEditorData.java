/*
 * Parses two editor payloads. parseList turns ';'-separated id~name~enabled~rewards records into
 * Box summaries, and parse decodes one box into its header, its weighted rewards and its rarity
 * options. The two are independent static entry points that keep no state between calls, and both
 * return empty results for null or empty input.
 */
package com.ralranor.ui.components;

import java.util.ArrayList;
import java.util.List;

public final class LootboxEditorData {
    public static final class Reward {
        public int itemId;
        public int amount;
        public long weight;
        public String rarity = "";
        public int colour;
    }

    public static final class Box {
        public int id;
        public String name;
        public boolean enabled;
        /**
         * The count comes straight from the list payload, not from parsing any rewards.
         */
        public int rewards;
    }

    public static final class RarityOption {
        public String name;
        public long weight;
        public int colour;
    }

    public int boxId = -1;
    public String name = "";
    public boolean enabled;
    /**
     * Stays -1 unless the detail payload supplies a value.
     */
    public int select = -1;
    /**
     * Sum of reward weights; e.g. rewards weighing 25 and 75 give 100.
     */
    public long totalWeight;
    public final List<Reward> rewards = new ArrayList<>();
    public final List<RarityOption> options = new ArrayList<>();

    public static List<Box> parseList(String wire) {
        List<Box> boxes = new ArrayList<>();
        if (wire == null || wire.isEmpty()) return boxes;
        for (String raw : wire.split(";")) {
            String[] f = raw.split("~", -1);
            // Records with fewer than four fields are skipped. After this check only a bad number
            // can fail, and that drops just its own record.
            if (f.length < 4) continue;
            try {
                Box box = new Box();
                box.id = Integer.parseInt(f[0]);
                box.name = f[1];
                box.enabled = f[2].equals("1");
                box.rewards = Integer.parseInt(f[3]);
                boxes.add(box);
            } catch (NumberFormatException ignored) {
            }
        }
        return boxes;
    }

    public static LootboxEditorData parse(String wire) {
        LootboxEditorData data = new LootboxEditorData();
        if (wire == null || wire.isEmpty()) return data;
        String[] p = wire.split("\\|", -1);
        // Six sections are required: boxId|name|enabled|select|rewards|options, with the -1 limit
        // keeping empty trailing ones.
        if (p.length < 6) return data;
        try {
            data.boxId = Integer.parseInt(p[0]);
            data.name = p[1];
            data.enabled = p[2].equals("1");
            data.select = Integer.parseInt(p[3]);
            if (!p[4].isEmpty()) {
                for (String raw : p[4].split(";")) {
                    String[] f = raw.split("~", -1);
                    Reward reward = new Reward();
                    reward.itemId = Integer.parseInt(f[0]);
                    reward.amount = Integer.parseInt(f[1]);
                    reward.weight = Long.parseLong(f[2]);
                    reward.rarity = f[3];
                    reward.colour = Integer.parseInt(f[4]);
                    data.totalWeight += reward.weight;
                    data.rewards.add(reward);
                }
            }
            if (!p[5].isEmpty()) {
                for (String raw : p[5].split(";")) {
                    String[] f = raw.split("~", -1);
                    RarityOption option = new RarityOption();
                    option.name = f[0];
                    option.weight = Long.parseLong(f[1]);
                    option.colour = Integer.parseInt(f[2]);
                    data.options.add(option);
                }
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException bad) {
            // Any failure clears rewards and totalWeight. Options added before the failure stay,
            // and a reward failure stops parsing before the options are reached.
            data.rewards.clear();
            data.totalWeight = 0;
        }
        return data;
    }
}
