/*
 * Keeps a parsed view of the message on interface DATA_ID in static state. current() re-parses
 * only when that text differs from the last text seen, and otherwise hands back the same instance.
 * parse reads selected, boards, rank figures and rows from "|" sections in order.
 */
package com.ralranor.ui.components;

import com.ralranor.ui.RSInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Leaderboard panel data, read from the message of interface {@link #DATA_ID} and parsed again
 * whenever that message changes.
 */
public final class LeaderboardPanelData {
  public static final class Board {
    public int ordinal, type;
    public String name = "";
  }

  public static final class Row {
    public String name = "", value = "";
    public long reached;
  }

  public int selected = -1, ranked, myRank;
  public final List<Board> boards = new ArrayList<>();
  public String myValue = "0";
  /**
   * -1 remains when the reached section is never parsed.
   */
  public long myReached = -1;
  public final List<Row> rows = new ArrayList<>();

  public static final int DATA_ID = 154009;
  private static String source;
  private static LeaderboardPanelData current = new LeaderboardPanelData();

  public static LeaderboardPanelData current() {
    RSInterface data = RSInterface.interfaceCache[DATA_ID];
    // If the interface is missing or has a null message, the previous snapshot is kept; an
    // unchanged text skips parsing.
    if (data != null && data.message != null && !data.message.equals(source)) {
      source = data.message;
      // A new object replaces the cached one, so callers still holding the old instance keep a
      // stale snapshot.
      current = parse(source);
    }
    return current;
  }

  /**
   * Matches on the board's ordinal field, not its list position, and returns null when none
   * matches.
   */
  public Board board(int ordinal) {
    for (Board board : boards)
      if (board.ordinal == ordinal)
        return board;
    return null;
  }

  private static LeaderboardPanelData parse(String value) {
    LeaderboardPanelData out = new LeaderboardPanelData();
    // Any runtime error stops parsing; values read earlier stay, later ones keep their defaults,
    // and the result is still cached for this text.
    try {
      String[] h = value.split("\\|", -1);
      out.selected = Integer.parseInt(h[0]);
      if (!h[1].isEmpty())
        for (String row : h[1].split(";")) {
          String[] f = row.split("~", -1);
          Board b = new Board();
          b.ordinal = Integer.parseInt(f[0]);
          b.type = Integer.parseInt(f[1]);
          b.name = f[2];
          out.boards.add(b);
        }
      out.ranked = Integer.parseInt(h[2]);
      out.myRank = Integer.parseInt(h[3]);
      out.myValue = h[4];
      out.myReached = Long.parseLong(h[5]);
      if (!h[6].isEmpty())
        for (String row : h[6].split(";")) {
          String[] f = row.split("~", -1);
          Row r = new Row();
          r.name = f[0];
          r.value = f[1];
          r.reached = Long.parseLong(f[2]);
          out.rows.add(r);
        }
    } catch (RuntimeException e) {
      System.err.println("Bad leaderboard data: " + e);
    }
    return out;
  }
}
