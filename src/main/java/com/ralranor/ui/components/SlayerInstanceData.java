/*
 * Decodes the slayer instance payload of six '|' sections into the selected id, favourites, the
 * favourite limit, a running flag, minutes and a list of instance entries. parse is the only entry
 * point and starts each call from a fresh instance.
 */
package com.ralranor.ui.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SlayerInstanceData {
    public static final class Entry {
        public String id;
        public String name;
        public int category;
        public String requirement;
        public String progress;
        public int npc;
        public int costItem;
        public int costAmount;
        public int grid;
        public int kills;
        public int permille;
        public boolean met;
    }

    public String selected = "";
    public final List<String> favourites = new ArrayList<>();
    /**
     * This default of 5, and the one for minutes, stay when the payload has fewer than six
     * sections.
     */
    public int favouriteLimit = 5;
    public boolean running;
    public int minutes = 5;
    public final List<Entry> entries = new ArrayList<>();

    public static SlayerInstanceData parse(String wire) {
        SlayerInstanceData data = new SlayerInstanceData();
        if (wire == null || wire.isEmpty()) return data;
        String[] p = wire.split("\\|", -1);
        if (p.length < 6) return data;
        try {
            data.selected = p[0];
            // Favourites are '^'-separated ids copied into the list; an empty section leaves the
            // list empty.
            if (!p[1].isEmpty()) data.favourites.addAll(Arrays.asList(p[1].split("\\^")));
            data.favouriteLimit = Integer.parseInt(p[2]);
            data.running = p[3].equals("1");
            data.minutes = Integer.parseInt(p[4]);
            if (!p[5].isEmpty()) {
                for (String raw : p[5].split(";")) {
                    // Each record needs twelve '~' fields. requirement and progress are read from
                    // positions 8 and 9, after kills, not in declaration order.
                    String[] f = raw.split("~", -1);
                    Entry entry = new Entry();
                    entry.id = f[0];
                    entry.name = f[1];
                    entry.category = Integer.parseInt(f[2]);
                    entry.npc = Integer.parseInt(f[3]);
                    entry.costItem = Integer.parseInt(f[4]);
                    entry.costAmount = Integer.parseInt(f[5]);
                    entry.grid = Integer.parseInt(f[6]);
                    entry.kills = Integer.parseInt(f[7]);
                    entry.requirement = f[8];
                    entry.progress = f[9];
                    entry.permille = Integer.parseInt(f[10]);
                    entry.met = f[11].equals("1");
                    data.entries.add(entry);
                }
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException bad) {
            // A bad record clears all entries; selected, favourites and the other header values
            // stay as parsed.
            data.entries.clear();
        }
        return data;
    }
}
