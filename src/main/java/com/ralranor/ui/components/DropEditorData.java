/*
 * Decodes two text formats into plain mutable holders. parseList turns ";" rows of "~" fields into
 * Table summaries. parse turns a "|" header plus an entry section into one editor state with Entry
 * rows. Both parsers return an empty or partly filled object instead of throwing on malformed
 * input.
 */
package com.ralranor.ui.components;

import java.util.ArrayList;
import java.util.List;

/** Drop table editor data: pipe sections, ; rows, ~ fields. */
public final class DropEditorData {
  public static final class Table {
    public int npcId;
    public String name;
    public int entries;
    public int extraRolls;
  }

  public static final class Entry {
    public int itemId;
    public int[] count;
    public int chance;
    public boolean rare;
    public boolean separate;
    /**
     * Derived from the chance value only; it is independent of the stored rare flag.
     */
    public boolean autoRare() { return chance >= 1000; }

    public String quantity() {
      long sum = 0;
      for (int value : count)
        sum += value;
      // A range appears only when there are at least two counts and their total exceeds the first;
      // count[1] is an offset added to count[0] in long arithmetic. For example, {5, 10} gives
      // "5-15", while {5} or {5, 0} gives "5".
      return count.length >= 2 && sum > count[0]
          ? count[0] + "-" + (count[0] + (long) count[1])
          : String.valueOf(count[0]);
    }
  }

  /**
   * A value of -1 means no npc and no selection when parse leaves these fields unset.
   */
  public int npcId = -1, selected = -1, undoSteps;
  public String name = "";
  public final List<Entry> entries = new ArrayList<>();

  public static List<Table> parseList(String data) {
    List<Table> tables = new ArrayList<>();
    if (data == null || data.isEmpty())
      return tables;
    for (String row : data.split(";")) {
      // The -1 limit keeps trailing empty fields, so a row with an empty last field still passes
      // the four-field check.
      String[] f = row.split("~", -1);
      if (f.length < 4)
        continue;
      // A row with a non-numeric field is dropped alone, and later rows are still read.
      try {
        Table table = new Table();
        table.npcId = Integer.parseInt(f[0]);
        table.name = f[1];
        table.entries = Integer.parseInt(f[2]);
        table.extraRolls = Integer.parseInt(f[3]);
        tables.add(table);
      } catch (NumberFormatException ignored) {
      }
    }
    return tables;
  }

  public static DropEditorData parse(String data) {
    DropEditorData drop = new DropEditorData();
    if (data == null || data.isEmpty())
      return drop;
    String[] h = data.split("\\|", -1);
    if (h.length < 5)
      return drop;
    try {
      drop.npcId = Integer.parseInt(h[0]);
      drop.name = h[1];
      drop.selected = Integer.parseInt(h[2]);
      drop.undoSteps = Integer.parseInt(h[3]);
      if (!h[4].isEmpty())
        for (String row : h[4].split(";")) {
          String[] f = row.split("~", -1);
          Entry entry = new Entry();
          entry.itemId = Integer.parseInt(f[0]);
          String[] amounts = f[1].split(",");
          entry.count = new int[amounts.length];
          for (int i = 0; i < amounts.length; i++)
            entry.count[i] = Integer.parseInt(amounts[i]);
          entry.chance = Integer.parseInt(f[2]);
          // Bit 1 sets rare and bit 2 sets separate, so flags 3 sets both.
          int flags = Integer.parseInt(f[3]);
          entry.rare = (flags & 1) != 0;
          entry.separate = (flags & 2) != 0;
          drop.entries.add(entry);
        }
    } catch (NumberFormatException | ArrayIndexOutOfBoundsException ignored) {
      // One bad entry discards every entry, but header fields parsed before the failure keep their
      // values.
      drop.entries.clear();
    }
    return drop;
  }
}
