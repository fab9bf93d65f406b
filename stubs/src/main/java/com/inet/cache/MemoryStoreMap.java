// Stand-in for the platform: plain replacement written from the plug-in's calls, not the real library.
package com.inet.cache;

import java.util.concurrent.ConcurrentHashMap;

/** A cache map kept in memory. */
public class MemoryStoreMap<K, V> {

    private final ConcurrentHashMap<K, V> map = new ConcurrentHashMap<>();

    /**
     * @param minutes how long entries may live (not enforced here)
     * @param shared whether the cache is shared
     */
    public MemoryStoreMap( int minutes, boolean shared ) {
    }

    public V get( K key ) {
        return map.get( key );
    }

    public V put( K key, V value ) {
        return map.put( key, value );
    }

    public void clear() {
        map.clear();
    }
}
