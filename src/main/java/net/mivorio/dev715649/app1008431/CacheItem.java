/*
 * A mutable record of one cached track: its address, playback or download state, pinned flag,
 * saved position and cached file name, with copy giving a separate object that holds the same
 * values.
 */
package net.mivorio.dev715649.app1008431;

/**
 * One entry of the audio cache, kept by AudioCacheMap under the track's source address.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * The source address the entry is kept under. AudioCacheService.getFilePath(key) gives the
     * path of the cached file.
     */
    public String key;
    public CacheState state = CacheState.NONE;
    /**
     * True while the file is downloaded into the cache and kept there.
     */
    public boolean pinned;
    /**
     * Saved playback position in milliseconds.
     */
    int position;
    /**
     * Name of the cached file inside the cache folder; "" before a download was started.
     */
    String cacheName = "";

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * A new entry with no address, state NONE and nothing cached.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }

    /**
     * Every field is copied, so changing state or position on the copy leaves this entry as it is;
     * key and cacheName are shared strings, which can't change.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem(key);
        item.state = state;
        item.pinned = pinned;
        item.position = position;
        item.cacheName = cacheName;
        return item;
    }
}
