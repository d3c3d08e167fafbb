package com.ralranor.ui.components;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The armour sets a set-effect widget lists, by key. LinkedHashMap keeps them in the order they
 * were put.
 */
public class SetEffectData {

    private final Map<String, SetEffectDataInfo> sets = new LinkedHashMap<>();

    /** Adds a set, or replaces the one already under this key. */
    public void put(String key, SetEffectDataInfo info) {
        sets.put(key, info);
    }

    /** The live map the widget draws from. */
    public Map<String, SetEffectDataInfo> getSets() {
        return sets;
    }

    /** One set: its name, its pieces, the bonuses and effects it grants, and how many pieces count. */
    public static class SetEffectDataInfo {
        public final String name;
        public final List<Integer> itemIds;
        public final List<String> bonuses;
        public final List<String> effects;
        public final int piecesNeeded;

        public SetEffectDataInfo(String name, List<Integer> itemIds, List<String> bonuses, List<String> effects, int piecesNeeded) {
            this.name = name;
            this.itemIds = itemIds;
            this.bonuses = bonuses;
            this.effects = effects;
            this.piecesNeeded = piecesNeeded;
        }
    }
}
