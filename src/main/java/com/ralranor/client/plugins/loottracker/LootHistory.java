package com.ralranor.client.plugins.loottracker;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The persisted reward history.
 *
 * <p>Disk work runs on a single background thread: changes are coalesced into one
 * save a few seconds later. The snapshot is taken under the lock. Lifetime totals are
 * kept separately, so trimming old entries does not change them.</p>
 *
 * <p>Each profile has its own history file.</p>
 */
final class LootHistory {

    /** Collapses a burst of changes into one write */
    private static final int SAVE_DELAY_SECONDS = 15;

    private static final String FILE_NAME = "loottracker-history.json";

    private final File profilesDir;
    private final ScheduledExecutorService io;
    private final Runnable changed;
    private final Gson gson = new Gson();

    /** Oldest first */
    private final ArrayDeque<LootEntry> entries = new ArrayDeque<>();
    private int limit;
    private long lifetimeValue;
    private long lifetimeRewards;
    private String folder;
    private boolean dirty;
    private boolean saveScheduled;
    /** The job that reads the current profile's file in, null when there is none */
    private volatile Future<?> loading;

    /**
     * @param changed run whenever the history changes
     */
    LootHistory(File profilesDir, int limit, Runnable changed) {
        this.profilesDir = profilesDir;
        this.limit = limit;
        this.changed = changed;
        // Daemon, so the writer never holds the process open; saveOnExit covers teardown.
        this.io = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "LootTracker-IO");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        });
    }

    /** Switches to {@code newFolder}'s history, saving what was being kept first */
    void useProfile(String newFolder) {
        Saved previous;
        File previousFile;

        // A profile left before its file was read in would be saved without its stored history.
        awaitLoad();
        synchronized (this) {
            if (newFolder == null || newFolder.equals(folder))
                return;

            // The snapshot is taken before the clear, under the lock, so the old profile's changes
            // are written to its own file.
            previous = dirty ? snapshot() : null;
            previousFile = folder == null ? null : fileOf(folder);
            folder = newFolder;
            entries.clear();
            lifetimeValue = 0;
            lifetimeRewards = 0;
            dirty = false;
        }

        File file = fileOf(newFolder);
        // Writing the old file before loading the new keeps both jobs in order on the one IO
        // thread.
        loading = submit(() -> {
            if (previous != null && previousFile != null)
                write(previous, previousFile);

            load(file, newFolder);
        });
        // Listeners run outside the lock so their callbacks can read the history without deadlock.
        changed.run();
    }

    void add(LootEntry entry) {
        synchronized (this) {
            entries.addLast(entry);
            trim();
            // Totals are added separately from entries, so trimming below does not lower them.
            lifetimeValue = LootEntry.plus(lifetimeValue, entry.total);
            lifetimeRewards += entry.openings();
            markDirty();
        }
        changed.run();
    }

    /** Applies a new history size; a smaller one drops the oldest entries */
    void setLimit(int newLimit) {
        synchronized (this) {
            if (newLimit == this.limit)
                return;

            this.limit = newLimit;

            if (entries.size() > limit) {
                trim();
                markDirty();
            }
        }
        changed.run();
    }

    void clear() {
        synchronized (this) {
            entries.clear();
            lifetimeValue = 0;
            lifetimeRewards = 0;
            markDirty();
        }
        changed.run();
    }

    synchronized List<LootEntry> entries() {
        return new ArrayList<>(entries);
    }

    /** The total value of every reward tracked */
    synchronized long lifetimeValue() {
        return lifetimeValue;
    }

    /** How many rewards were opened, chest by chest and box by box rather than entry by entry */
    synchronized long lifetimeRewards() {
        return lifetimeRewards;
    }

    /** Queues a save of any pending changes on the IO thread */
    void flush() {
        submit(this::saveNow);
    }

    /** Queues a final save, then stops the writer */
    void close() {
        submit(this::saveNow);
        // Shutdown still runs already-queued work, so the final save happens first.
        io.shutdown();
    }

    /**
     * Saves any pending changes on the calling thread, for process teardown, where
     * queued executor work may never run.
     */
    void saveOnExit() {
        saveNow();
    }

    /** Drops from the oldest end down to the cap */
    private void trim() {
        while (entries.size() > limit)
            entries.removeFirst();
    }

    /** Marks the history changed and schedules one delayed write if none is pending */
    private void markDirty() {
        dirty = true;

        if (saveScheduled || folder == null || io.isShutdown())
            return;

        saveScheduled = true;
        try {
            // Only one delayed save is pending at a time; later changes ride on it since it
            // snapshots at run time.
            io.schedule(this::saveNow, SAVE_DELAY_SECONDS, TimeUnit.SECONDS);
        } catch (RuntimeException e) {
            // Cleared on rejection so a later change can try to schedule again.
            saveScheduled = false;
        }
    }

    /** Runs the job on the IO thread, or here if the executor rejects it; null once it has run here */
    private Future<?> submit(Runnable job) {
        try {
            return io.submit(job);
        } catch (RuntimeException rejected) {
            // Running here after rejection means close and useProfile still save once the executor
            // is shut down.
            job.run();
            return null;
        }
    }

    /** Waits until the current profile's file has been read in */
    private void awaitLoad() {
        Future<?> pending = loading;

        if (pending == null)
            return;

        try {
            pending.get();
        } catch (ExecutionException e) {
            // The job is over either way; the read reports its own errors.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void saveNow() {
        Saved saved;
        File file;

        synchronized (this) {
            // Cleared first so a change after this point schedules a new save rather than being
            // lost.
            saveScheduled = false;
            if (!dirty || folder == null)
                return;

            dirty = false;
            saved = snapshot();
            file = fileOf(folder);
        }

        // Written outside the lock so disk time does not block the game thread adding entries.
        write(saved, file);
    }

    private Saved snapshot() {
        Saved saved = new Saved();
        saved.lifetimeValue = lifetimeValue;
        saved.lifetimeRewards = lifetimeRewards;
        saved.entries = new ArrayList<>(entries);

        return saved;
    }

    private void write(Saved saved, File file) {
        File dir = file.getParentFile();

        if (!dir.exists() && !dir.mkdirs()) {
            System.err.println("[LootTracker] Could not create " + dir);
            return;
        }

        /* written beside and moved into place, so a crash mid-write cannot cost the whole history */
        File temp = new File(dir, FILE_NAME + ".tmp");

        try {
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
                gson.toJson(saved, writer);
            }

            try {
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e1) {
                // Falls back to a plain replace where the file system has no atomic move.
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("[LootTracker] Could not save the history: " + e);
            // The temp file is removed on failure; the previous history file stays as it was.
            temp.delete();
        }
    }

    /** Reads the file, then merges it in under the lock if the profile is still the one it was read for */
    private void load(File file, String forFolder) {
        if (!file.exists())
            return;

        Saved saved = null;

        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            saved = gson.fromJson(reader, Saved.class);
        } catch (IOException | RuntimeException e) {
            /* a copy of the unreadable file is kept, since the next write would replace it */
            File broken = new File(file.getParentFile(), FILE_NAME + ".broken");
            try {
                Files.copy(file.toPath(), broken.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyError) {
                System.err.println("[LootTracker] Could not back up the history: " + copyError);
            }
            System.err.println("[LootTracker] Could not read the history, starting empty (copy kept as "
                    + broken.getName() + "): " + e);
        }

        if (saved == null || saved.entries == null)
            return;

        synchronized (this) {
            /* the profile changed while the file was being read */
            if (!forFolder.equals(folder))
                return;

            /* entries added while the file was read are newer than the saved ones,
             * so they go after them and the deque stays oldest to newest
             */
            List<LootEntry> newer = new ArrayList<>(entries);
            entries.clear();
            // A file with null entries would break later readers of the list, so they are removed.
            saved.entries.removeAll(Collections.singleton(null));
            entries.addAll(saved.entries);
            entries.addAll(newer);
            trim();
            // The saved totals are added to anything counted while the file was being read.
            lifetimeValue = LootEntry.plus(lifetimeValue, saved.lifetimeValue);
            lifetimeRewards += saved.lifetimeRewards;
        }
        changed.run();
    }

    private File fileOf(String name) {
        return new File(new File(profilesDir, name), FILE_NAME);
    }

    /** The on-disk shape: the lifetime totals and the entries, newest last */
    private static final class Saved {
        long lifetimeValue;
        long lifetimeRewards;
        List<LootEntry> entries;
    }
}
