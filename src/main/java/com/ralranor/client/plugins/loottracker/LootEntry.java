package com.ralranor.client.plugins.loottracker;

/**
 * One reward as the tracker remembers it: what it came from, what it was worth, and
 * when.
 *
 * <p>Everything here is a plain number or a name, so the history serialises with
 * Gson directly.</p>
 */
final class LootEntry {

    /** Type names indexed by type id */
    static final String[] TYPES = {"Monsters", "Bosses", "Instances", "Chests", "Lootboxes", "Minigames", "Other"};

    /**
     * Indices into TYPES; they must stay matched to that array's order.
     */
    static final int CHEST = 3;
    static final int LOOTBOX = 4;

    /** When it was opened */
    final long time;

    /** Where it came from, an index into {@link #TYPES} */
    final int type;

    /** The monster, chest, lootbox or instance by name */
    final String source;

    /** The key that opened a chest */
    final int keyId;

    /** The monster's npc id */
    final int npcId;

    /** What was used to open it, {@code null} or empty when nothing was used */
    final String keyName;

    /** How many chests or lootboxes were opened together */
    final int opens;

    /** What the whole reward was worth */
    final long total;

    /** What was in it */
    final LootItem[] items;

    LootEntry(long time, int type, String source, int keyId, int npcId, String keyName, int opens,
            long total, LootItem[] items) {
        this.time = time;
        this.type = type;
        this.source = source;
        this.keyId = keyId;
        this.npcId = npcId;
        this.keyName = keyName;
        this.opens = opens;
        this.total = total;
        this.items = items;
    }

    /* an entry without an open count counts as one opening */
    int openings() {
        // A count of zero or less still counts as one opening, so lifetime rewards always grow on
        // add.
        return Math.max(1, opens);
    }

    String typeName() {
        // An id outside the table shows as the last name rather than throwing.
        return type >= 0 && type < TYPES.length ? TYPES[type] : "Other";
    }

    String usedText() {
        if (keyName == null || keyName.isEmpty())
            return "";

        // Lootboxes say what opened them; every other type shows it as a key.
        return (type == LOOTBOX ? "Opened: " : "Key: ") + keyName;
    }

    static final class LootItem {
        final int id;
        final String name;
        final long amount;
        final long value;

        LootItem(int id, String name, long amount, long value) {
            this.id = id;
            this.name = name;
            this.amount = amount;
            this.value = value;
        }
    }

    /** Saturates at {@link Long#MAX_VALUE} rather than wrapping */
    static long plus(long a, long b) {
        // Only guards against positive overflow; callers add non-negative totals.
        long sum = a + b;
        return sum < 0 ? Long.MAX_VALUE : sum;
    }
}
