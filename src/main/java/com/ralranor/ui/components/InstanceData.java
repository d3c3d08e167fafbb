package com.ralranor.ui.components;

/**
 * The instance party panel as one snapshot. Members pair a name with a flag for ownership and a
 * second flag for whether the viewer may kick them. {@link #EMPTY} is returned when the data cannot
 * be parsed. Plaintext contract:
 * name|npcId|descTuples|minP|maxP|tier|editable|monstersLeft|members|invited|canInvite|inviteLast|status|statusColour|primary|primaryState|back|replay.
 */
public class InstanceData {

  /**
   * One row of the members list.
   */
  public static final class Member {

    public final String name;
    public final boolean owner, kickable;
    public final String status;
    public final int colour;

    Member(String name, boolean owner, boolean kickable, String status, int colour) {
      this.name = name;
      this.owner = owner;
      this.kickable = kickable;
      this.status = status;
      this.colour = colour;
    }
  }

  /**
   * Shared instance returned on any parse failure, so callers must not change its fields.
   */
  public static final InstanceData EMPTY = new InstanceData();

  public String name = "";
  /** Monster id, or -1 for none. */
  public int npc = -1;
  /** Description rows, each split at the first ^ into at most two parts. */
  public String[][] info = new String[0][];
  public int min = 1, max = 1, target = 1;
  public boolean editable;

  public int lowest = 1;
  public Member[] members = new Member[0];
  public String[] invited = new String[0];
  public boolean canInvite;
  public String inviteLast = "";

  public String status = "", primary = "";
  public int statusColour, primaryState;

  public String back = "Close", replay = "";

  /** Rows needed: the target size or the members plus invites, whichever is larger. */
  public int rowCount() {
    // With target 4, two members and one invite this gives 4; with five members and one invite it
    // gives 6.
    return Math.max(target, members.length + invited.length);
  }

  private InstanceData() {

  }

  public static InstanceData parse(String data) {
    InstanceData it = new InstanceData();
    // A null string yields a fresh default snapshot, unlike a failure, which yields the shared
    // EMPTY.
    if (data == null) {
      return it;
    }
    String[] h = data.split("\\|", -1);
    // Fewer than eighteen sections leaves every field at its default.
    if (h.length < 18) {
      return it;
    }
    try {
      it.name = h[0];
      it.npc = Integer.parseInt(h[1]);
      String[] info = h[2].isEmpty() ? new String[0] : h[2].split("~");
      it.info = new String[info.length][];
      for (int i = 0; i < info.length; i++) {
        // The limit of 2 keeps any further ^ inside the second part; a row with no ^ has one part.
        it.info[i] = info[i].split("\\^", 2);
      }
      it.min = Integer.parseInt(h[3]);
      it.max = Integer.parseInt(h[4]);
      it.target = Integer.parseInt(h[5]);
      it.editable = h[6].equals("1");
      it.lowest = Integer.parseInt(h[7]);
      String[] members = h[8].isEmpty() ? new String[0] : h[8].split("~");
      it.members = new Member[members.length];
      for (int i = 0; i < members.length; i++) {
        // Each member needs five ^ fields; a shorter one throws and the whole parse returns EMPTY.
        String[] m = members[i].split("\\^", -1);
        it.members[i] = new Member(
            m[0],
            m[1].equals("1"),
            m[2].equals("1"),
            m[3],
            Integer.parseInt(m[4]));
      }
      it.invited = h[9].isEmpty() ? new String[0] : h[9].split("~");
      it.canInvite = h[10].equals("1");
      it.inviteLast = h[11];
      it.status = h[12];
      it.statusColour = Integer.parseInt(h[13]);
      it.primary = h[14];
      it.primaryState = Integer.parseInt(h[15]);
      it.back = h[16];
      it.replay = h[17];
      return it;
    } catch (RuntimeException e) {
      return EMPTY;
    }
  }
}
