package com.ralranor.client.errorlog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A session-scoped, in-memory log of errors raised while the client runs.
 *
 * It does two things at once:
 *
 * 1. `install()` redirects `System.err` through a {@link Tee}, so every stack trace printed there is
 *    parsed into a structured entry and also still reaches the console unchanged.
 * 2. `report()` lets code report a Throwable explicitly. The pipe for that is `printStackTrace()`
 *    into the same tap.
 *
 * Capped and deduplicated: an identical header + top frame bumps a counter instead of adding a
 * row, and a repeat that arrives quickly enough through `report()` is not printed again.
 *
 * Everything on the tap's path is bounded in memory (line, entry and buffer caps).
 */
public final class ErrorLog {
    private ErrorLog() {
    }

    /** One distinct error, possibly seen many times. */
    public static final class Entry {
        final String thread;
        final String header;
        final List<String> lines = new ArrayList<>();

        /** Lines past the per-entry cap, counted so the formatted entry can still say how many it hid. */
        int droppedLines;

        /** Identity of the error (header and top frame); null until the first frame or a close sets it. */
        String signature;
        int count = 1;
        long first;
        long last;

        Entry(String thread, String header, long time) {
            this.thread = thread;
            this.header = header;

            this.first = time;
            this.last = time;
        }

        public int getCount() {
            return count;
        }
    }

    /** How many distinct entries the buffer holds. */
    private static final int MAX_ENTRIES = 300;

    /** Stack-trace lines kept per entry; the rest are only counted. */
    private static final int MAX_LINES = 60;

    /**
     * The same error reported again faster than this is not re-printed: the counter is the signal and
     * the trace is identical by definition.
     */
    private static final long REPORT_REPEAT_MS = 5000L;

    /** Single lock for the buffer and its bookkeeping. */
    private static final Object LOCK = new Object();

    private static final List<Entry> entries = new ArrayList<>();

    /** Entries by signature: found again, they are counted rather than re-added to the list. */
    private static final Map<String, Entry> bySignature = new HashMap<>();

    /** When `report()` last let the real `printStackTrace()` run, per signature. Survives entries being evicted. */
    private static final Map<String, Long> lastReported = new HashMap<>();

    /** Entry whose trace lines are still arriving. */
    private static Entry open;

    /** Bumped on every change; lets a view find out "did anything change?" without diffing the buffer. */
    private static volatile int version;

    /** Errors seen since the session started (repeats included). */
    private static volatile int total;

    /** Epoch ms captured when this class was first loaded. */
    private static final long sessionStart = System.currentTimeMillis();
    private static boolean installed;

    /** Header line of a printed throwable, optionally prefixed with the uncaught-exception thread note. */
    private static final Pattern EXCEPTION_LINE = Pattern.compile(
            "^(Exception in thread \"[^\"]*\" )?((?:[a-zA-Z_$][\\w$]*\\.)+[\\w$]*(?:Exception|Error|Throwable)\\b.*)$");
    /** Stack-trace continuation lines, per Throwable.printStackTrace. */
    private static final Pattern STACK_LINE =
            Pattern.compile("^(\\s+at |\\s*\\.\\.\\. \\d+ more|Caused by: |\\s+Suppressed: |\\s+\\.\\.\\.)");

    /** IPv4 addresses, which network errors leak into traces. */
    private static final Pattern IPV4 = Pattern.compile("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b");
    /**
     * IPv6 in both the full and the compressed (`::1`) form. Only tried on lines that contain a `:`.
     */
    private static final Pattern IPV6 = Pattern
            .compile("\\b(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}\\b"
                    + "|(?:[0-9a-fA-F]{1,4}(?::[0-9a-fA-F]{1,4}){0,6})?::(?:[0-9a-fA-F]{1,4}(?::[0-9a-fA-F]{1,4}){0,6})?(?:%\\w+)?");

    /** Known-secret literals, each followed by what it is replaced with. */
    private static final List<String> SECRETS = new ArrayList<>();

    /**
     * Starts capturing the session's errors. Idempotent, so a second call does not stack another
     * Tee on top of the first.
     *
     * @param serverHost scrubbed from every line, because traces of network errors name it.
     */
    public static void install(String serverHost) {
        // The guard and the secret list are set up under the lock, but the redirect below runs
        // outside it, so two racing first calls cannot both install a Tee.
        synchronized (LOCK) {
            if (installed) {
                return;
            }
            installed = true;

            // Registered before the redirect so the first captured line is already scrubbed; a
            // host of two characters or fewer is skipped by addSecret.
            addSecret(serverHost, "<server>");

            String home = System.getProperty("user.home");
            addSecret(home, "~");
            // Traces may print the home directory with either separator, so both spellings map to
            // "~".
            addSecret(home == null ? null : home.replace('\\', '/'), "~");
        }

        try {
            PrintStream original = System.err;
            // Autoflush keeps console output timely; the Tee still forwards every byte to the
            // stream that was current at install time.
            System.setErr(new PrintStream(new Tee(original), true));
        } catch (Throwable ignored) {
            // A failed redirect must not take the client down with it.
        }
    }

    private static void addSecret(String value, String replacement) {
        // Very short values are skipped because replacing them would mangle unrelated text; null
        // (an unset property) is skipped the same way.
        if (value == null || value.trim().length() <= 2) {
            return;
        }
        // Stored as a flat pair so mask() can walk literal and replacement two at a time; the
        // order of adding is the order of replacing.
        SECRETS.add(value);
        SECRETS.add(replacement);
    }

    /**
     * Reports one Throwable: it gets an entry and the console gets its stack trace, exactly
     * as `printStackTrace()` would write it.
     *
     * Repeats of a signature reported within the last few seconds only add to the counter of the
     * existing entry instead of printing the trace again.
     *
     * Failures of the throwable's own `toString()` or `getStackTrace()` are swallowed.
     */
    public static void report(Throwable t) {
        if (t == null) {
            return;
        }

        // toString/getStackTrace are virtual calls into the throwable: a subclass can throw out of
        // either, and this is meant to run inside catch blocks.
        String signature;
        try {
            StackTraceElement[] trace = t.getStackTrace();
            // Same shape as the signature line() builds from printed output (masked header, '|',
            // masked top frame), so explicit reports and stderr traces merge. A throwable without
            // frames gets an empty second half, matching a traceless entry.
            signature = new StringBuilder(mask(t.toString()))
                    .append('|')
                    .append(trace.length > 0 ? mask(trace[0].toString()) : "")
                    .toString();
        } catch (Throwable ignored) {
            return;
        }

        long now = System.currentTimeMillis();

        synchronized (LOCK) {
            // Settle a finished traceless entry first so its signature can be matched.
            closeFinishedTraceless();

            Long last = lastReported.get(signature);
            Entry known = bySignature.get(signature);
            // All three must hold: a signature with no entry yet (or one evicted) still prints, so
            // the entry is recreated from the printed trace.
            if (last != null && known != null && now - last < REPORT_REPEAT_MS) {
                known.count++;
                known.last = now;
                total++;
                version++;
                return;
            } else {
                // Clearing all of it only means the next repeat of any signature prints once more;
                // nothing else depends on this map.
                if (lastReported.size() > 1000) {
                    // A bound against a runaway of distinct errors.
                    lastReported.clear();
                }
                lastReported.put(signature, now);
            }
        }

        // Printed outside the lock: the output comes back through the Tee into line(), which takes
        // the same lock from this thread.
        t.printStackTrace();
    }

    /** Bumps on every change. */
    public static int version() {
        return version;
    }

    /** Errors seen since the session started. */
    public static int total() {
        return total;
    }

    /** Empties the buffer and resets the error count. */
    public static void clear() {
        synchronized (LOCK) {
            entries.clear();
            bySignature.clear();
            lastReported.clear();

            // Any lines still arriving for the dropped entry now find no open entry and are
            // discarded.
            open = null;
            total = 0;
            version++;
        }
    }

    public static int size() {
        synchronized (LOCK) {
            closeFinishedTraceless();
            // Settling first lets a finished duplicate merge, so the count is not one too high.
            return entries.size();
        }
    }

    /**
     * Renders the buffer as copyable text.
     *
     * An open entry that has had no trace lines for a while is settled first, so it can be merged
     * with an earlier duplicate before being shown.
     *
     * @param linesPerEntry how many of each entry's trace lines to include.
     */
    public static String format(int linesPerEntry) {
        List<Entry> copy;

        synchronized (LOCK) {
            closeFinishedTraceless();

            // A snapshot under the lock; formatting then runs without holding it, so stderr
            // writers are not blocked by string building.
            copy = new ArrayList<>(entries.size());
            for (Entry e : entries) {
                Entry c = new Entry(e.thread, e.header, e.first);
                c.lines.addAll(e.lines);

                c.droppedLines = e.droppedLines;
                c.count = e.count;
                c.last = e.last;
                copy.add(c);
            }
        }

        SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss");
        StringBuilder sb = new StringBuilder(copy.size() * 256);

        for (Entry e : copy) {
            sb.append('[').append(clock.format(new Date(e.first))).append(']');

            if (e.count > 1) {
                sb.append("  x").append(e.count).append(" (last ").append(clock.format(new Date(e.last))).append(')');
            }

            sb.append("  ").append(e.thread).append('\n');
            sb.append(e.header).append('\n');

            // A negative linesPerEntry shows no lines; everything is then reported as hidden.
            int shown = Math.min(linesPerEntry, e.lines.size());
            for (int i = 0; i < shown; i++) {
                sb.append(e.lines.get(i)).append('\n');
            }

            // Counts both lines cut here and lines never stored, e.g. 70 printed, 60 kept, 5
            // shown: 55 + 10 = 65 more lines.
            int hidden = (e.lines.size() - shown) + e.droppedLines;
            if (hidden > 0) {
                sb.append("    (").append(hidden).append(" more lines)\n");
            }

            sb.append('\n');
        }

        return sb.toString();
    }

    /**
     * The session preamble for a copied log: client version, when the session started and how long
     * it has run, the Java and OS it runs on, and the error counts.
     */
    public static String describeSession(String clientVersion) {
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Whole minutes, rounded down: 119 seconds reads "1 min ago".
        long minutes = (System.currentTimeMillis() - sessionStart) / 60000L;

        return "Aragon client " + clientVersion + " error log\n"
                + "Session started " + stamp.format(new Date(sessionStart))
                + " (" + minutes + " min ago)\n"
                + "Java " + System.getProperty("java.version")
                + " (" + System.getProperty("os.arch") + "), " + System.getProperty("os.name") + "\n"
                + total + " errors, " + size() + " distinct\n\n";
    }

    /**
     * Removes machine-specific values from a line before it is kept: the registered secrets, and
     * anything that looks like an IPv4 or IPv6 address.
     */
    static String mask(String line) {
        // SECRETS holds flattened (literal, replacement) pairs.
        String s = line;
        // The i + 1 bound keeps a lone trailing literal from being read without its replacement.
        for (int i = 0; i + 1 < SECRETS.size(); i += 2) {
            String secret = SECRETS.get(i);
            if (s.contains(secret)) {
                s = s.replace(secret, SECRETS.get(i + 1));
            }
        }

        // Only run a pattern when its separator is present.
        if (s.indexOf('.') >= 0) {
            // Secrets are replaced first, so a server host given as an IP becomes "<server>"
            // rather than "x.x.x.x".
            s = IPV4.matcher(s).replaceAll("x.x.x.x");
        }
        if (s.indexOf(':') >= 0) {
            // The compressed branch can also match a bare "::", so such text is rewritten too.
            s = IPV6.matcher(s).replaceAll("x:x:x:x");
        }

        return s;
    }

    private static void line(String raw) {
        if (raw.isEmpty()) {
            return;
        }

        synchronized (LOCK) {
            // Continuation lines with no open entry fall through, fail the header pattern and are
            // ignored.
            if (open != null && STACK_LINE.matcher(raw).find()) {
                // The first frame completes the signature, so duplicates can be merged now.
                if (open.signature == null && raw.trim().startsWith("at ")) {
                    // The "Exception in thread" prefix is stripped, so the same error on different
                    // threads or via report() shares a signature.
                    open.signature = signatureHeader(open.header) + '|' + mask(raw.trim().substring(3));
                    merge();

                    if (open == null) {
                        // Folded into an existing entry; nothing left to show.
                        return;
                    }
                }

                // Lines past the cap are counted but not kept, so one deep trace cannot grow
                // memory without bound.
                if (open.lines.size() < MAX_LINES) {
                    open.lines.add(mask(raw));
                } else {
                    open.droppedLines++;
                }
                return;
            }

            // A line outside a trace ends the open entry.
            closeTraceless();

            Matcher m = EXCEPTION_LINE.matcher(raw);
            if (!m.matches()) {
                // Any other line also ends the open entry, so later stray "at" lines cannot attach
                // to it.
                open = null;
                return;
            }

            long now = System.currentTimeMillis();
            // The thread recorded is the one writing to stderr, which for report() is the caller.
            Entry entry = new Entry(Thread.currentThread().getName(), mask(raw), now);
            entries.add(entry);

            if (entries.size() > MAX_ENTRIES) {
                // Drop one entry from the middle: the oldest ones (a cascade's first error) and the
                // newest ones both stay.
                Entry dropped = entries.remove(MAX_ENTRIES / 2);

                // Only unmapped when the map still points at this entry, so an equal signature
                // held by another entry stays registered.
                if (dropped.signature != null && bySignature.get(dropped.signature) == dropped) {
                    bySignature.remove(dropped.signature);
                }
            }

            open = entry;
            total++;
            version++;
        }
    }

    private static String signatureHeader(String header) {
        Matcher m = EXCEPTION_LINE.matcher(header);
        return m.matches() ? m.group(2) : header;
    }

    /**
     * Settles an open entry that got no trace lines: its signature is the header alone, and it is
     * merged with an earlier entry of the same signature if there is one.
     */
    private static void closeTraceless() {
        if (open != null && open.signature == null && open.lines.isEmpty()) {
            // A trailing '|' with nothing after it matches report()'s signature for a throwable
            // without frames.
            open.signature = signatureHeader(open.header) + '|';
            merge();
        }
    }

    /**
     * Settles a traceless open entry once more than 100 ms have passed since it was opened.
     */
    private static void closeFinishedTraceless() {
        // The 100 ms gives a trace time to arrive before the entry is judged traceless; report(),
        // size() and format() call this because no further line may come to close it.
        if (open != null && System.currentTimeMillis() - open.first > 100) {
            closeTraceless();
        }
    }

    /**
     * Folds the just-signed open entry into an earlier one with the same signature, or registers
     * it under its signature if there is none.
     */
    private static void merge() {
        Entry earlier = bySignature.get(open.signature);
        // The earlier == open case re-registers the same entry without counting it twice.
        if (earlier == null || earlier == open) {
            bySignature.put(open.signature, open);
        } else {
            earlier.count++;
            // The duplicate's opening time becomes the last-seen time of the kept entry.
            earlier.last = open.first;
            entries.remove(open);

            // Clearing open makes the caller drop the rest of this trace's lines.
            open = null;
        }

        version++;
    }

    /**
     * Forwards every byte to the previous `System.err` (so the console is untouched) while
     * collecting the lines it parses. Parsing must never throw, or printing to `System.err` would
     * fail with it.
     */
    private static final class Tee extends OutputStream {
        private final PrintStream original;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream(256);

        Tee(PrintStream original) {
            this.original = original;
        }

        @Override
        public synchronized void write(int b) {
            // The console gets the bytes before parsing, so a parsing problem never delays or
            // loses output.
            original.write(b);
            collect(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            original.write(b, off, len);
            for (int i = off; i < off + len; i++) {
                collect(b[i]);
            }
        }

        @Override
        public void flush() {
            original.flush();
        }

        /**
         * Bytes are collected one at a time and decoded with the platform charset once a whole
         * line is in.
         */
        private void collect(int b) {
            if (b == '\n') {
                String text;
                try {
                    text = pending.toString();
                } catch (Throwable t) {
                    text = "";
                }

                // Reset before parsing, so a throw in line() cannot leave the old line to be
                // joined with the next one.
                pending.reset();
                // Drops the carriage return of CRLF line endings so patterns anchored at "$" still
                // match.
                if (text.endsWith("\r")) {
                    text = text.substring(0, text.length() - 1);
                }

                try {
                    line(text);
                } catch (Throwable ignored) {
                    // never gate the console on our own parsing
                }
            } else if (pending.size() < 4096) {
                // A stream that never sends a newline must not grow this without bound.
                pending.write(b);
            }
        }
    }
}
