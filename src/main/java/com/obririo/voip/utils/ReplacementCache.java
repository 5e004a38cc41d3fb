/*
 * Keeps at most maxCapacity entries in insertion order and drops the oldest entry once an insert
 * pushes the size past the limit.
 */
package com.obririo.voip.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReplacementCache<K, V> extends LinkedHashMap<K, V> {

    private int maxCapacity;

    public ReplacementCache(int maxCapacity) {
        this.maxCapacity = maxCapacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Checked after each insertion; with capacity 2, putting a third key evicts the first key
        // inserted.
        return size() > maxCapacity;
    }

}
