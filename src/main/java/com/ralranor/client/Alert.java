package com.ralranor.client;

/** One popup card. Kind and timer are read from the action string ("go:<word>", "end:<word>"). */
public class Alert {

    public enum Kind { PLAIN, BOSS, ENDED }

    public final String title;
    public final String message;
    public final Kind kind;
    public final String word;        // boss word the teleport command needs; null for plain
    public final int durationMs;     // how long the card (and its bar) lives
    public int remainingMs;          // counted down by AlertHandler

    private static final int TELEPORT_MS = 60_000;
    private static final int ENDED_MS = 8_000;
    private static final int PLAIN_MS = 12_000;

    /**
     * Action "go:<word>" makes a boss card with the teleport timer, "end:<word>" an ended card; a
     * bare prefix with nothing after it, or any other text, falls through to a plain card.
     */
    public Alert(String title, String message, String action) {
        this.title = clean(title);
        String msg = clean(message);
        String a = action == null ? "" : action.trim();
        if (a.startsWith("go:") && a.length() > 3) {
            kind = Kind.BOSS;
            word = a.substring(3);
            durationMs = TELEPORT_MS;
        } else if (a.startsWith("end:") && a.length() > 4) {
            kind = Kind.ENDED;
            word = a.substring(4);
            durationMs = ENDED_MS;
        } else {
            kind = Kind.PLAIN;
            word = null;
            durationMs = PLAIN_MS;
            // For a plain card the action text is not a command, so it is appended to the message
            // instead of being dropped.
            if (!a.isEmpty()) msg = msg + " " + clean(a);
        }
        this.message = msg;
        remainingMs = durationMs;
    }

    /** Turns underscores into spaces and capitalises the first letter. */
    private static String clean(String s) {
        // Throws on a null title or message; only the action is null-checked.
        String out = s.trim().replace("_", " ");
        return out.isEmpty() ? out : Character.toUpperCase(out.charAt(0)) + out.substring(1);
    }

    /** Boss name: the part of the message before " has " or " is ". */
    public String subject() {
        for (String verb : new String[] {" has ", " is "}) {
            int i = message.indexOf(verb);
            // Requires i > 0, so a message that starts with the verb yields the fallback rather
            // than an empty name.
            if (i > 0) return message.substring(0, i);
        }
        return "the boss";
    }
}
