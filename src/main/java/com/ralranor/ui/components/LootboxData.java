/*
 * Decodes the lootbox payload stored in the message text of interface DATA_ID into a header, a
 * rarity table and weighted item entries. current() is the entry point. It reparses only when that
 * text differs from the last text it parsed; otherwise it returns the cached result. parse builds
 * each result from a fresh instance.
 */
package com.ralranor.ui.components;

import com.ralranor.ui.RSInterface;

import java.util.ArrayList;
import java.util.List;

public final class LootboxData {
    public static final int DATA_ID = 90487;

    public static final class Rarity {
        public String name = "";
        public int colour;
        public double percent;
    }

    public static final class Entry {
        public int itemId;
        public int amount;
        public long weight;
        public String rarity = "";
        public int colour;
    }

    public int boxId = -1;
    public String name = "";
    public boolean skip;
    public long totalWeight;
    public final List<Rarity> rarities = new ArrayList<>();
    public final List<Entry> entries = new ArrayList<>();

    /**
     * Last message text parsed. It is null until the first parse, so the first non-null message
     * always triggers a parse.
     */
    private static String source;
    private static LootboxData current = new LootboxData();

    public static LootboxData current() {
        RSInterface data = RSInterface.interfaceCache[DATA_ID];
        // Equal text, a missing interface or a null message all keep the cached result, which
        // starts as an empty instance with boxId -1.
        if (data != null && data.message != null && !data.message.equals(source)) {
            source = data.message;
            current = parse(source);
        }
        return current;
    }

    private static LootboxData parse(String wire) {
        LootboxData data = new LootboxData();
        // The -1 limit keeps trailing empty sections, so "7|Box|0||" still gives five parts, with
        // empty rarity and entry lists.
        String[] p = wire.split("\\|", -1);
        if (p.length < 5) return data;
        try {
            data.boxId = Integer.parseInt(p[0]);
            data.name = p[1];
            data.skip = p[2].equals("1");
            if (!p[3].isEmpty()) {
                for (String raw : p[3].split("~")) {
                    String[] f = raw.split("\\^", -1);
                    Rarity rarity = new Rarity();
                    rarity.name = f[0];
                    rarity.colour = Integer.parseInt(f[1]);
                    rarity.percent = Double.parseDouble(f[2]);
                    data.rarities.add(rarity);
                }
                // Rarities are ordered by percent, highest first, e.g. 60, 30, 10.
                data.rarities.sort((a, b) -> Double.compare(b.percent, a.percent));
            }
            if (!p[4].isEmpty()) {
                for (String raw : p[4].split(";")) {
                    String[] f = raw.split("~", -1);
                    Entry entry = new Entry();
                    entry.itemId = Integer.parseInt(f[0]);
                    entry.amount = Integer.parseInt(f[1]);
                    entry.weight = Long.parseLong(f[2]);
                    entry.rarity = f[3];
                    entry.colour = Integer.parseInt(f[4]);
                    data.totalWeight += entry.weight;
                    data.entries.add(entry);
                }
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException bad) {
            // A bad number or a short record drops all entries and zeroes totalWeight; fields set
            // before the failure keep their values.
            data.entries.clear();
            data.totalWeight = 0;
        }
        return data;
    }
}
