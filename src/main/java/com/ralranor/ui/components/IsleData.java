package com.ralranor.ui.components;

import java.util.ArrayList;
import java.util.List;

/**
 * The Isle of Seasons as one immutable snapshot, decoded from a pipe-separated string: nine header
 * fields followed by the season list. The season list uses ; between seasons and ~ between fields;
 * within a step, items are separated by comma, quantities follow *, and alternatives are joined by /.
 */
public class IsleData {

  public static final int ATTUNED = 1, COMPLETED = 2;

  /** Season states. */
  public static final int OPEN = 0;

  /**
   * Fallback snapshot: no seasons, limit 2 and cost 7500, with no access flags set.
   */
  public static final IsleData EMPTY = new IsleData(0, 0, 0, 2, 0, false, false, 0, 7500, new Season[0]);

  /** One step of a season: the input items and the output items. */
  public static final class Step {

    /** Each slot lists alternative item ids. */
    public final int[][] inputs;

    public final int[] inputAmounts;

    public final int[][] outputs;

    public final int[] outputAmounts;

    /** Text after '#', empty when absent. */
    public final String caption;

    Step(int[][] inputs, int[] inputAmounts, int[][] outputs, int[] outputAmounts, String caption) {
      this.inputs = inputs;
      this.inputAmounts = inputAmounts;
      this.outputs = outputs;
      this.outputAmounts = outputAmounts;
      this.caption = caption;
    }

    /** {@code input > output#caption}, alternatives with /, quantity with *, several items with ,. */
    static Step parse(String raw) {
      // The caption is cut off first, so '>' or ',' inside it never affects the item lists.
      int hash = raw.indexOf('#');
      String caption = hash == -1 ? "" : raw.substring(hash + 1);
      String body = hash == -1 ? raw : raw.substring(0, hash);
      // Splitting at the first '>' only; with no '>' the step has inputs and no outputs.
      String[] sides = body.split(">", 2);
      String[] in = sides[0].isEmpty() ? new String[0] : sides[0].split(",");
      String[] out = sides.length < 2 || sides[1].isEmpty() ? new String[0] : sides[1].split(",");
      int[][] inputs = new int[in.length][];
      int[] inputAmounts = new int[in.length];
      for (int i = 0; i < in.length; i++)
        inputAmounts[i] = slot(in[i], inputs, i);
      int[][] outputs = new int[out.length][];
      int[] outputAmounts = new int[out.length];
      for (int i = 0; i < out.length; i++)
        outputAmounts[i] = slot(out[i], outputs, i);
      return new Step(inputs, inputAmounts, outputs, outputAmounts, caption);
    }

    /**
     * Fills ids[index] as a side effect and returns the amount; a non-numeric id throws out of the
     * whole Isle parse.
     */
    private static int slot(String raw, int[][] ids, int index) {
      // Splits at the first '*' only; "12/13*5" gives alternatives 12 and 13 with amount 5, and no
      // '*' means amount 1.
      String[] parts = raw.trim().split("\\*", 2);
      String[] alternatives = parts[0].split("/");
      ids[index] = new int[alternatives.length];
      for (int j = 0; j < alternatives.length; j++)
        ids[index][j] = Integer.parseInt(alternatives[j].trim());
      return parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 1;
    }
  }

  public static final class Season {

    public final int id, state, done, total;

    public final String name, title;
    /** Needs diamond rather than platinum access. */
    public final boolean diamond;

    public final int[] needs;
    /** Three numbers per slot. */
    public final int[][] slots;

    public final int[] makes;

    public final String gives;

    public final String[] how;
    /** Parsed from {@code how}. */
    public final Step[] steps;

    Season(
        int id,
        String name,
        String title,
        int state,
        int done,
        int total,
        boolean diamond,
        int[] needs,
        int[][] slots,
        int[] makes,
        String gives,
        String[] how
    ) {
      this.id = id;
      this.name = name;
      this.title = title;
      this.state = state;
      this.done = done;
      this.total = total;
      this.diamond = diamond;
      this.needs = needs;
      this.slots = slots;
      this.makes = makes;
      this.gives = gives;
      this.how = how;
      // Steps are parsed eagerly, so a bad step makes the season, and with it the whole snapshot,
      // fail to parse.
      steps = new Step[how.length];
      for (int i = 0; i < how.length; i++)
        steps[i] = Step.parse(how[i]);
    }

    public boolean isCompleted() {
      return state == COMPLETED;
    }
  }

  private final int selected, attuned, used, limit, level;

  private final boolean platinum, diamond;

  private final int souls, cost;

  private final Season[] seasons;

  private IsleData(
      int selected,
      int attuned,
      int used,
      int limit,
      int level,
      boolean platinum,
      boolean diamond,
      int souls,
      int cost,
      Season[] seasons
  ) {
    this.selected = selected;
    this.attuned = attuned;
    this.used = used;
    this.limit = limit;
    this.level = level;
    this.platinum = platinum;
    this.diamond = diamond;
    this.souls = souls;
    this.cost = cost;
    this.seasons = seasons;
  }

  /**
   * Empty text gives an empty array rather than a failure on a blank number.
   */
  private static int[] ints(String raw) {
    if (raw.isEmpty())
      return new int[0];
    String[] parts = raw.split(",");
    int[] out = new int[parts.length];
    for (int i = 0; i < parts.length; i++)
      out[i] = Integer.parseInt(parts[i]);
    return out;
  }

  /** Tolerates an empty or broken snapshot as an empty Isle. */
  public static IsleData parse(String data) {
    if (data == null || data.isEmpty())
      return EMPTY;
    try {
      String[] head = data.split("\\|", -1);

      // Season list is the tenth section; a string with fewer sections throws and falls back to
      // EMPTY.
      String[] rows = head[9].isEmpty() ? new String[0] : head[9].split(";");

      Season[] seasons = new Season[rows.length];
      for (int i = 0; i < rows.length; i++) {
        String[] f = rows[i].split("~", -1);

        String[] parts = f[8].isEmpty() ? new String[0] : f[8].split(",");

        int[][] slots = new int[parts.length][];
        for (int s = 0; s < parts.length; s++) {
          // Each slot is written as three colon-separated numbers; fewer throws, extras are
          // ignored.
          String[] v = parts[s].split(":");

          slots[s] = new int[] { Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]) };
        }
        seasons[i] = new Season(
            Integer.parseInt(f[0]), // id
            f[1], // name
            f[2], // title
            Integer.parseInt(f[3]), // state
            Integer.parseInt(f[4]), // done
            Integer.parseInt(f[5]), // total
            f[6].equals("1"), // diamond
            ints(f[7]), // NEEDS
            slots,
            ints(f[9]), // MAKES
            f[10], // GIVES
            (f[11].isEmpty() ? new String[0] : f[11].split("\\^"))
        );
      }
      return new IsleData(
          Integer.parseInt(head[0]), // selected
          Integer.parseInt(head[1]), // attuned
          Integer.parseInt(head[2]), // used
          Integer.parseInt(head[3]), // limit
          Integer.parseInt(head[4]), // level
          head[5].equals("1"), // platinum
          head[6].equals("1"), // diamond
          Integer.parseInt(head[7]), // souls
          Integer.parseInt(head[8]), // cost
          seasons
      );
    } catch (RuntimeException e) {
      // Logs the raw string and trace, then returns EMPTY so the panel still shows.
      System.err.println("[Isle] could not parse: " + data);
      e.printStackTrace();
      return EMPTY;
    }
  }

  public int getSelected() {
    return selected;
  }

  public int getAttuned() {
    return attuned;
  }

  public int getUsed() {
    return used;
  }

  public int getLimit() {
    return limit;
  }

  public int getLevel() {
    return level;
  }

  /** Needs level 50, plus diamond access for diamond seasons and platinum access otherwise. */
  public boolean hasAccess(Season season) {
    // Level 50 is required for every season; the access tier then depends on the season's own
    // diamond flag.
    return level >= 50 && (season.diamond ? diamond : platinum);
  }

  public int getSouls() {
    return souls;
  }

  public int getCost() {
    return cost;
  }

  public int size() {
    return seasons.length;
  }

  public Season get(int i) {
    // No bounds check; i must be below size().
    return seasons[i];
  }

  public int indexOf(int id) {
    for (int i = 0; i < seasons.length; i++)
      if (seasons[i].id == id)
        return i;
    return -1;
  }

  /**
   * Returns null for an unknown id; callers must check.
   */
  public Season byId(int id) {
    int i = indexOf(id);
    return i == -1 ? null : seasons[i];
  }

  /** Needed seasons that are known and not yet completed. */
  public List<Season> missingNeeds(Season season) {
    List<Season> out = new ArrayList<>();
    // Ids that match no known season are left out, so an empty result does not mean every need
    // exists.
    for (int id : season.needs) {
      Season need = byId(id);
      if (need != null && !need.isCompleted())
        out.add(need);
    }
    return out;
  }

  /**
   * Seasons that list this one among their needs.
   */
  public List<Season> usedBy(Season season) {
    List<Season> out = new ArrayList<>();
    for (Season other : seasons)
      for (int id : other.needs)
        if (id == season.id) {
          out.add(other);
          break;
        }
    return out;
  }
}
