package com.ralranor.ui.components;

/**
 * Decodes the active-potion payload. Records are separated by '~' with
 * these fields:
 *
 * <pre>  itemId ^ secondsLeft ^ fullSeconds ^ effect [ '/' effect ... ]</pre>
 *
 * The remaining seconds are turned into an absolute end time on the
 * client clock when parsed, so timers tick down locally.
 */
public class PotionTimerData {

    public static final class Timer {
        public final int itemId;
        public final long endsAt;
        public final int fullSeconds;
        public final String[] effect;

        Timer(int itemId, long endsAt, int fullSeconds, String[] effect) {
            this.itemId = itemId;
            this.endsAt = endsAt;
            this.fullSeconds = fullSeconds;
            this.effect = effect;
        }

        /** Whole seconds remaining, rounded up; zero once expired. */
        public int secondsLeft(long now) {
            // Adding 999 rounds up, so 1 ms left shows as 1 s and a timer only reads 0 once it has
            // ended.
            return (int) Math.max(0, (endsAt - now + 999) / 1000);
        }
    }

    public final Timer[] timers;

    private PotionTimerData(Timer[] timers) {
        this.timers = timers;
    }

    /** Any malformed record yields an empty set of timers instead of throwing. */
    public static PotionTimerData parse(String wire) {
        if (wire == null || wire.isEmpty()) return new PotionTimerData(new Timer[0]);
        // A trailing '~' leaves no empty record, because split drops trailing empty strings.
        String[] records = wire.split("~");
        Timer[] timers = new Timer[records.length];
        long now = System.currentTimeMillis();
        try {
            for (int i = 0; i < records.length; i++) {
                String[] p = records[i].split("\\^", -1);
                timers[i] = new Timer(
                        Integer.parseInt(p[0]),
                        now + Integer.parseInt(p[1]) * 1000L,
                        Integer.parseInt(p[2]),
                        p[3].isEmpty() ? new String[0] : p[3].split("/"));
            }
        } catch (RuntimeException malformed) {
            return new PotionTimerData(new Timer[0]);
        }
        return new PotionTimerData(timers);
    }

    /** Compact remaining-time label: {@code 1h 12m}, {@code 4:05}, {@code 35s}. */
    public static String format(int totalSeconds) {
        // Example: 4330 gives "1h 12m", 245 gives "4:05", 35 gives "35s". Seconds are dropped once
        // an hour is reached.
        if (totalSeconds >= 3600)
            return (totalSeconds / 3600) + "h " + ((totalSeconds % 3600) / 60) + "m";
        if (totalSeconds >= 60)
            return (totalSeconds / 60) + ":" + (totalSeconds % 60 < 10 ? "0" : "")
                    + (totalSeconds % 60);
        return totalSeconds + "s";
    }
}
