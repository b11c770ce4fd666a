package com.torrazo.systemconsole.busanalyzer.internal;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCache<T, U> extends LinkedHashMap<T, U> {

    private final int maxNum;
    /**
     * @param maxNumberOfElements when the number of element is higher than this value, element gets
     *                     evicted based on Least Recently Used order
     */
    public LRUCache(int maxNumberOfElements) {
        // accessOrder=true makes get() move an entry to the youngest end. Capacity max+1 with load
        // factor 1.0 avoids a resize before eviction.
        super(maxNumberOfElements + 1, 1.0f, true);
        maxNum = maxNumberOfElements;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<T, U> eldest) {
        // Example: with max 3, the fourth put evicts the least recently used entry.
        return super.size() > maxNum;
    }


}
