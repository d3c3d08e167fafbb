/*
 * Groups currency entries under category names, keeping categories in the order they were first
 * added. Each entry is an immutable triple of id, name and amount, and the lists are created
 * lazily on first use.
 */
package com.ralranor.ui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CurrencyPouchData {

    /**
     * A LinkedHashMap keeps the categories in first-insertion order when they are iterated.
     */
    private final Map<String, List<CurrencyPouchDataInfo>> currencyPouchMap = new LinkedHashMap<>();

    public void put(String category, CurrencyPouchDataInfo info) {
        // The first put for a category creates its list. A later put with an identical entry adds
        // a duplicate rather than replacing the existing one.
        currencyPouchMap.computeIfAbsent(category, k -> new ArrayList<>()).add(info);
    }

    /**
     * Returns the internal map itself, so any change a caller makes to it alters this object's
     * state.
     */
    public Map<String, List<CurrencyPouchDataInfo>> getBreakItemMap() {
        return currencyPouchMap;
    }

    public List<CurrencyPouchDataInfo> getByCategory(String category) {
        // An unknown category returns an immutable empty list, so calling add on that result
        // throws UnsupportedOperationException.
        return currencyPouchMap.getOrDefault(category, Collections.emptyList());
    }

    public static class CurrencyPouchDataInfo {
        private final int currencyId;
        private final String currenyName;
        private final long currencyAmount;

        public CurrencyPouchDataInfo(int currencyId, String currenyName, long currencyAmount) {
            this.currencyId = currencyId;
            this.currenyName = currenyName;
            this.currencyAmount = currencyAmount;
        }

        public int getCurrencyId() {
            return currencyId;
        }

        public String getCurrenyName() {
            return currenyName;
        }

        public long getCurrencyAmount() {
            return currencyAmount;
        }
    }
}
