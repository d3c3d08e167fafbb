/*
 * Decodes a sixteen-section '|' payload for the quest tab: fourteen header fields, then info
 * sections made of label/value rows, then events. parse reorders the events so that ALIVE ones
 * come first and counts them in alive. Callers can then treat events[0..alive-1] as the ALIVE
 * group and the rest as other kinds.
 */
package com.ralranor.ui.components;

import java.util.ArrayList;
import java.util.List;

public final class QuestTabData {
    public static final class Section {
        public String title = "";
        public int icon;
        public final List<String> labels = new ArrayList<>();
        public final List<String> values = new ArrayList<>();
    }

    /**
     * Values of Event.kind; only ALIVE changes where parse places an event.
     */
    public static final int ALIVE = 0;
    public static final int TIMER = 1;
    public static final int PROGRESS = 2;
    public static final int DAILY = 3;

    public static final class Event {
        public int index;
        public int kind;
        public long current;
        public long max;
        public String tag = "";
        public String name = "";
        public String detail = "";
    }

    public String online = "";
    public String time = "";

    public String name = "";
    public String rank = "";
    public String mode = "";
    public int combat;
    public int total;

    public String claimed = "";

    public int slayer;
    public int achDone;
    public int achTotal;
    public int logDone;
    public int logTotal;
    public String played = "";

    public final List<Section> sections = new ArrayList<>();
    public final List<Event> events = new ArrayList<>();
    /**
     * Number of ALIVE events at the front of events.
     */
    public int alive;

    public static QuestTabData parse(String wire) {
        QuestTabData data = new QuestTabData();
        if (wire == null || wire.isEmpty()) return data;
        String[] p = wire.split("\\|", -1);
        // Fewer than sixteen sections returns an instance with empty defaults; the -1 limit keeps
        // empty trailing sections.
        if (p.length < 16) return data;
        try {
            data.online = p[0];
            data.time = p[1];
            data.name = p[2];
            data.rank = p[3];
            data.mode = p[4];
            data.combat = Integer.parseInt(p[5]);
            data.total = Integer.parseInt(p[6]);
            data.claimed = p[7];
            data.slayer = Integer.parseInt(p[8]);
            data.achDone = Integer.parseInt(p[9]);
            data.achTotal = Integer.parseInt(p[10]);
            data.logDone = Integer.parseInt(p[11]);
            data.logTotal = Integer.parseInt(p[12]);
            data.played = p[13];
            if (!p[14].isEmpty()) {
                for (String raw : p[14].split(";")) {
                    String[] f = raw.split("~", -1);
                    Section section = new Section();
                    section.title = f[0];
                    section.icon = Integer.parseInt(f[1]);
                    // Rows are split on '`', and each row is split at its first '^', so a value
                    // may contain '^'. A row with no '^', or one that starts with '^', is dropped,
                    // which keeps labels and values the same length.
                    for (String row : f[2].split("`")) {
                        int split = row.indexOf('^');
                        if (split > 0) {
                            section.labels.add(row.substring(0, split));
                            section.values.add(row.substring(split + 1));
                        }
                    }
                    data.sections.add(section);
                }
            }
            if (!p[15].isEmpty()) {
                // Non-ALIVE events, including unknown kinds, are held here and appended after the
                // ALIVE ones. For example, kinds TIMER, ALIVE, DAILY, ALIVE give ALIVE, ALIVE,
                // TIMER, DAILY with alive 2.
                List<Event> timers = new ArrayList<>();
                for (String raw : p[15].split(";")) {
                    String[] f = raw.split("~", -1);
                    Event event = new Event();
                    event.index = Integer.parseInt(f[0]);
                    event.kind = Integer.parseInt(f[1]);
                    event.current = Long.parseLong(f[2]);
                    event.max = Long.parseLong(f[3]);
                    event.tag = f[4];
                    event.name = f[5];
                    event.detail = f[6];
                    if (event.kind == ALIVE) {
                        data.events.add(event);
                        data.alive++;
                    } else {
                        timers.add(event);
                    }
                }
                data.events.addAll(timers);
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException bad) {
            // A failure empties sections and events and resets alive so the count still matches.
            // Header strings and numbers already set keep their values.
            data.sections.clear();
            data.events.clear();
            data.alive = 0;
        }
        return data;
    }
}
