/*
 * Parses a "|" header holding a total, a boss marker and a source section. Each ";" row becomes a
 * Source with an ordinal, a long sum and name/amount pairs taken from "`"-separated "name^amount"
 * items. The top-level sum accumulates every source's sum as rows are read.
 */
package com.ralranor.ui.components;

import java.util.ArrayList;
import java.util.List;

/**
 * Explains a drop item.
 * Contract: total pipe boss pipe ; rows of ordinal ~ long ~ name^amount backtick pairs.
 */
public final class DropRateData {
  public static final class Source {
    public int ordinal;
    public long sum;
    public final List<String> names = new ArrayList<>();
    public final List<Integer> amounts = new ArrayList<>();
  }

  public int total;
  public boolean ignoredByTarget;
  public long sum;
  public final List<Source> sources = new ArrayList<>();

  public static DropRateData parse(String data) {
    DropRateData rates = new DropRateData();
    if (data == null || data.isEmpty())
      return rates;
    String[] head = data.split("\\|", -1);
    if (head.length < 3)
      return rates;
    try {
      rates.total = Integer.parseInt(head[0]);
      rates.ignoredByTarget = head[1].equals("boss");
      if (!head[2].isEmpty())
        for (String row : head[2].split(";")) {
          String[] field = row.split("~", -1);
          Source source = new Source();
          source.ordinal = Integer.parseInt(field[0]);
          source.sum = Long.parseLong(field[1]);
          for (String pair : field[2].split("`")) {
            // lastIndexOf lets a name contain ^, so "a^b^3" gives name "a^b" and amount 3. A pair
            // with no ^, or with an empty name (separator 0), is skipped.
            int separator = pair.lastIndexOf('^');
            if (separator <= 0)
              continue;
            source.names.add(pair.substring(0, separator));
            source.amounts.add(Integer.parseInt(pair.substring(separator + 1)));
          }
          rates.sum += source.sum;
          rates.sources.add(source);
        }
    } catch (NumberFormatException | ArrayIndexOutOfBoundsException ignored) {
      // Sources and sum are reset together, so sum never counts dropped sources; total and the
      // boss flag keep whatever was parsed before the failure.
      rates.sources.clear();
      rates.sum = 0;
    }
    return rates;
  }
}
