/*
 * AudioCacheMap calls the nested listener after every change to an entry, passing the entry's key
 * and its current state.
 */
package net.mivorio.dev715649.app1008431;

/**
 * The audio cache as the players see it (implemented by AudioCacheService), with the listener
 * that hears about status changes of cache entries.
 */
public interface AudioCacheManager {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
