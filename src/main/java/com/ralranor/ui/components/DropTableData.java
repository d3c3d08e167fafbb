/*
 * Two parsers fill the same holder. parseList reads a "^" category list and ";" monster rows of
 * npcId, name and category index. parseTable reads ten "|" header fields and a section of
 * seven-field item rows, and Entry.has tests their flag bits. Fields a parser does not reach keep
 * their defaults, such as npcId -1.
 */
package com.ralranor.ui.components;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only drop list.
 * Contract: pipe sections + ; rows + ~ fields; categories are separated by ^.
 */
public final class DropTableData {
  /**
   * These are single bits meant to be combined with OR; for example, flags 5 means RARE plus
   * ALWAYS.
   */
  public static final int RARE = 1, EXTRA_ROLL = 2, ALWAYS = 4,
      BONUS_ROLL = 8,
      NO_DROP_RATE = 16,
      IN_LOG = 32,
      OBTAINED = 64,
      DRY_PROTECTED = 128;

  public static final class Monster {
    public int npcId, category;
    public String name;
  }

  public static final class Entry {
    public int itemId, min, max, chance, myRate, flags;
    public long value;

    /**
     * This returns true if any bit of the argument is set, so a combined mask tests for any of its
     * flags rather than all of them.
     */
    public boolean has(int flag) { return (flags & flag) != 0; }
  }

  public final List<String> categories = new ArrayList<>();
  public final List<Monster> monsters = new ArrayList<>();
  public int npcId = -1, kills, dropRate, dryThreshold, dryKills, logObtained, logTotal;
  public boolean canEdit;
  public String name = "";
  public final List<Entry> entries = new ArrayList<>();

  public static DropTableData parseList(String data) {
    DropTableData out = new DropTableData();
    if (data == null || data.isEmpty())
      return out;
    String[] halves = data.split("\\|", -1);
    if (halves.length < 2)
      return out;
    // Splitting drops trailing empty names, but an empty first section still yields one empty
    // category.
    for (String category : halves[0].split("\\^"))
      out.categories.add(category);
    if (halves[1].isEmpty())
      return out;
    for (String row : halves[1].split(";")) {
      String[] f = row.split("~", -1);
      // Rows with fewer than three fields are skipped silently, and a non-numeric field drops only
      // its own row.
      if (f.length >= 3)
        try {
          Monster monster = new Monster();
          monster.npcId = Integer.parseInt(f[0]);
          monster.name = f[1];
          monster.category = Integer.parseInt(f[2]);
          out.monsters.add(monster);
        } catch (NumberFormatException ignored) {
        }
    }
    return out;
  }

  public static DropTableData parseTable(String data) {
    DropTableData out = new DropTableData();
    if (data == null || data.isEmpty())
      return out;
    String[] h = data.split("\\|", -1);
    // With fewer than ten sections, the defaults are returned untouched.
    if (h.length < 10)
      return out;
    try {
      out.npcId = Integer.parseInt(h[0]);
      out.name = h[1];
      out.kills = Integer.parseInt(h[2]);
      out.dropRate = Integer.parseInt(h[3]);
      out.dryThreshold = Integer.parseInt(h[4]);
      out.dryKills = Integer.parseInt(h[5]);
      out.logObtained = Integer.parseInt(h[6]);
      out.logTotal = Integer.parseInt(h[7]);
      // Edit permission is granted only for the exact text "1".
      out.canEdit = h[8].equals("1");
      if (!h[9].isEmpty())
        for (String row : h[9].split(";")) {
          String[] f = row.split("~", -1);
          Entry entry = new Entry();
          entry.itemId = Integer.parseInt(f[0]);
          entry.min = Integer.parseInt(f[1]);
          entry.max = Integer.parseInt(f[2]);
          entry.chance = Integer.parseInt(f[3]);
          entry.myRate = Integer.parseInt(f[4]);
          entry.flags = Integer.parseInt(f[5]);
          entry.value = Long.parseLong(f[6]);
          out.entries.add(entry);
        }
    } catch (NumberFormatException | ArrayIndexOutOfBoundsException ignored) {
      // One malformed row clears all entries, while header values read before it stay set.
      out.entries.clear();
    }
    return out;
  }
}
