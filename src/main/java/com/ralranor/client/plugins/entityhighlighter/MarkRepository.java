/*
 * Keeps the in-memory list of marks, persists the persistent ones through a config-managed
 * MarkStore, and republishes a fresh MarkIndex after every list change. Mutators edit the list and
 * rebuild the index under the object's lock, then save and notify the listener after releasing it.
 * The index field is volatile and replaced as a whole, so index() readers get a complete snapshot
 * without taking the lock. save does nothing until load has bound a config manager.
 */
package com.ralranor.client.plugins.entityhighlighter;

import com.ralranor.client.api.config.ConfigManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Owns mark persistence and the derived exact lookup index.
 */
final class MarkRepository {

    /**
     * Fired after marks are added, removed, cleared, re-scoped, edited or reloaded from the store.
     */
    interface Listener {
        void marksChanged();
    }

    /**
     * Guarded by this; marks stay unique by key().
     */
    private final List<EntityMark> marks = new ArrayList<>();
    private volatile MarkIndex index = MarkIndex.EMPTY;
    private ConfigManager configManager;
    private MarkStore store;
    private Listener listener;

    /**
     * Only the first call binds the config manager and reads the store; later calls just replace
     * the listener. Saved entries that are null, fail sanitize or repeat an earlier key are
     * dropped, and if any were dropped the cleaned list is saved after the lock is released.
     */
    void load(ConfigManager configManager, Listener listener) {
        boolean sanitized = false;

        synchronized (this) {
            this.listener = listener;
            if (this.configManager != null) {
                return;
            }

            this.configManager = configManager;
            this.store = configManager.load(MarkStore.class);
            // Store reloads reported by the config manager replace the whole list through
            // reloadFromStore.
            configManager.addReloadListener(this::reloadFromStore);

            final List<String> keys = new ArrayList<>();
            for (EntityMark mark : this.store.getMarks()) {
                if (mark == null || !mark.sanitize()) {
                    System.err.println("[Plugins] Entity Highlighter: dropped an unreadable saved mark");
                    sanitized = true;
                    continue;
                }

                if (keys.contains(mark.key())) {
                    sanitized = true;
                    continue;
                }

                keys.add(mark.key());
                this.marks.add(mark);
            }

            rebuild();
            System.out.println("[Plugins] Entity Highlighter: loaded "
                    + marks.size() + " mark(s)");
        }

        if (sanitized) {
            save();
        }
    }

    MarkIndex index() {
        return index;
    }

    /**
     * Returns a copy so callers can iterate it without holding the lock.
     */
    synchronized List<EntityMark> list() {
        return new ArrayList<>(marks);
    }

    synchronized int size() {
        return marks.size();
    }

    synchronized boolean contains(EntityMark mark) {
        return marks.contains(mark);
    }

    /**
     * Adding a mark whose key already exists returns the existing mark and neither saves nor
     * notifies. A new mark is saved only if persistent, but the listener is always notified.
     */
    EntityMark add(EntityMark mark) {
        synchronized (this) {
            for (EntityMark existing : marks) {
                if (existing.key().equals(mark.key())) {
                    return existing;
                }
            }

            marks.add(mark);
            rebuild();
        }

        changed(mark.isPersistent());
        return mark;
    }

    /**
     * Removal goes by equals, and nothing happens when the mark is absent.
     */
    void remove(EntityMark mark) {
        final boolean removed;
        synchronized (this) {
            removed = marks.remove(mark);
            if (removed) {
                rebuild();
            }
        }

        if (removed) {
            changed(mark.isPersistent());
        }
    }

    /**
     * Saves when at least one removed mark was persistent, and notifies once however many marks
     * matched.
     */
    void removeIf(Predicate<EntityMark> filter) {
        boolean removed = false;
        boolean persistent = false;

        synchronized (this) {
            final Iterator<EntityMark> it = marks.iterator();
            while (it.hasNext()) {
                final EntityMark mark = it.next();
                if (filter.test(mark)) {
                    it.remove();
                    removed = true;
                    persistent |= mark.isPersistent();
                }
            }

            if (removed) {
                rebuild();
            }
        }

        if (removed) {
            changed(persistent);
        }
    }

    /**
     * Always saves and notifies, even when the list was already empty.
     */
    void clear() {
        synchronized (this) {
            marks.clear();
            rebuild();
        }

        changed(true);
    }

    /**
     * Fails without touching the mark when another mark already has the key this scope and index
     * would produce; the mark itself is excluded, so re-applying its current scope succeeds.
     */
    boolean changeScope(EntityMark mark, EntityMark.Scope scope, int npcIndex) {
        synchronized (this) {
            final String newKey = EntityMark.key(mark.getKind(), scope,
                    mark.getEntityId(), mark.getX(), mark.getY(), mark.getPlane(), npcIndex);

            for (EntityMark other : marks) {
                if (other != mark && other.key().equals(newKey)) {
                    return false;
                }
            }

            mark.setScope(scope);
            mark.setNpcIndex(npcIndex);
            rebuild();
        }

        changed(true);
        return true;
    }

    /**
     * For a mark the caller changed in place; the index is not rebuilt here, and a save happens
     * only when save is true and the mark is persistent.
     */
    void edited(EntityMark mark, boolean save) {
        if (save && mark.isPersistent()) {
            save();
        }

        notifyListener();
    }

    private void changed(boolean save) {
        if (save) {
            save();
        }

        notifyListener();
    }

    /**
     * Reads the listener under the lock but calls it outside, so the listener can call back into
     * the repository.
     */
    private void notifyListener() {
        final Listener current;
        synchronized (this) {
            current = listener;
        }
        if (current != null) {
            current.marksChanged();
        }
    }

    /**
     * Unlike load, this drops bad or duplicate entries silently and does not write the cleaned
     * list back.
     */
    private void reloadFromStore() {
        final Listener current;
        synchronized (this) {
            marks.clear();
            final List<String> keys = new ArrayList<>();
            for (EntityMark mark : store.getMarks()) {
                if (mark == null || !mark.sanitize() || keys.contains(mark.key())) {
                    continue;
                }

                keys.add(mark.key());
                marks.add(mark);
            }

            rebuild();
            current = listener;
        }

        if (current != null) {
            current.marksChanged();
        }
    }

    /**
     * Writes only the persistent marks, replacing the store's list.
     */
    void save() {
        synchronized (this) {
            if (configManager == null) {
                return;
            }

            final List<EntityMark> saved = new ArrayList<>();
            for (EntityMark mark : marks) {
                if (mark.isPersistent()) {
                    saved.add(mark);
                }
            }

            store.setMarks(saved);
            configManager.save(store);
        }
    }

    /**
     * Every list change must be followed by this under the lock, so index() never serves marks
     * that differ from the list.
     */
    private void rebuild() {
        index = new MarkIndex(new ArrayList<>(marks));
    }
}
