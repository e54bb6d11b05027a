/*
 * Keeps entries in an access-ordered LinkedHashMap guarded by the map's own monitor. Every setter
 * goes through update, which applies a Change under the lock, inserts new entries and trims above
 * capacity. Then, outside the lock, it starts file deletion for evicted entries and calls the
 * status listener. merge brings in another map's entries in a similar way. writeTo and readFrom
 * define the binary file that the loader, saver and updater services share. Readers return copies
 * or plain values, so callers never hold a live entry.
 */
package net.mivorio.dev715649.app1008431;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The audio cache table: one CacheItem per source address with its status, downloaded flag, saved
 * playback position and cache file name, in least recently used order. When it holds more than
 * its capacity, the oldest entries are dropped and their files deleted. Cached files live in one
 * cache folder. The status listener hears of every change to an entry. Safe to use from several
 * threads.
 */
public class AudioCacheMap {
    /**
     * Shared empty map; must not be modified.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /**
     * readFrom rejects a stream whose first two ints are not this magic and this version.
     */
    private static final int FILE_MAGIC = 0x4d41434d; // "MACM"
    private static final int FILE_VERSION = 1;

    interface FileDeleteListener {
        void onFileDeleted(String key, String filePath, boolean success);
    }

    /**
     * Both listeners may be null. Callers read them into a local once, so a listener cleared by
     * another thread is not called half-way through.
     */
    volatile AudioCacheManager.StatusListener statusListener;
    volatile FileDeleteListener deleteListener;
    /**
     * Maximum number of entries; 0 means no limit.
     */
    private final int capacity;
    /**
     * The third argument orders iteration from least to most recently accessed. get and put count
     * as access, so getItem, getStatus and the setters protect an entry from eviction; containsKey
     * does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Filled lazily by getCachePath and kept once known.
     */
    private String cachePath;

    private interface Change {
        /**
         * Returns false when the entry stays as it was.
         */
        boolean applyTo(CacheItem item);
    }

    /**
     * deleteListener may be null; readFrom always builds maps without one.
     */
    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The folder for cached audio files, or null before the application is created.
     */
    static File defaultCacheDir() {
        Context context = MivorioApplication.getAppContext();
        return context != null ? new File(context.getCacheDir(), "audio") : null;
    }

    public synchronized String getCachePath() {
        if (cachePath == null) {
            File dir = defaultCacheDir();
            // "" is returned without being cached, so a later call can still resolve the folder
            // once the application exists.
            if (dir == null) {
                return "";
            }
            cachePath = dir.getAbsolutePath();
        }
        return cachePath;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the entry, or an empty one for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Changes to the returned copy never reach the map.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        // The downloaded flag is the entry's pinned field.
        return item != null && item.pinned;
    }

    public synchronized String getCacheName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.cacheName : "";
    }

    /**
     * Path of the entry's file in the cache folder, or "" when no cache name was set.
     */
    public String getFilePath(String key) {
        String name = getCacheName(key);
        if (name.length() == 0) {
            return "";
        }
        return new File(getCachePath(), name).getAbsolutePath();
    }

    /**
     * A file name in the cache folder for uri, guessed from the address. A name that another entry
     * uses, or that another file in the folder has, gets a number added.
     */
    public synchronized String createCacheName(String uri) {
        // Example: "…/song.mp3" gives base "song" and extension ".mp3". If that name is taken, the
        // loop tries "song-1.mp3", "song-2.mp3" and so on. A guessed name whose only dot comes
        // first, such as ".mp3", keeps the whole name as its base.
        String guessed = URLUtil.guessFileName(uri, null, null);
        int dot = guessed.lastIndexOf('.');
        String base = dot > 0 ? guessed.substring(0, dot) : guessed;
        String extension = dot > 0 ? guessed.substring(dot) : "";
        CacheItem own = items.get(uri);
        String ownName = own != null ? own.cacheName : "";
        String name = guessed;
        // The entry's own current name counts as free. If uri already owns "song-1.mp3" and
        // "song.mp3" belongs to another entry, the loop stops at "song-1.mp3" instead of picking a
        // new name.
        for (int i = 1; !name.equals(ownName) && isNameTaken(name); i++) {
            name = base + "-" + i + extension;
        }
        return name;
    }

    private boolean isNameTaken(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.cacheName)) {
                return true;
            }
        }
        // The folder is checked as well, so a file that has no entry, such as one still waiting
        // for its asynchronous delete, is not chosen.
        return new File(getCachePath(), name).exists();
    }

    public void setCacheName(String uri, final String name) {
        // null is stored as "", so cacheName is never null, which the length checks in
        // getFilePath, merge and deleteFiles rely on.
        final String cacheName = name != null ? name : "";
        update(uri, new Change() {
            @Override
            public boolean applyTo(CacheItem item) {
                if (item.cacheName.equals(cacheName)) {
                    return false;
                }
                item.cacheName = cacheName;
                return true;
            }
        });
    }

    public void setStatus(String key, final CacheItem.CacheState state) {
        update(key, new Change() {
            @Override
            public boolean applyTo(CacheItem item) {
                if (item.state == state) {
                    return false;
                }
                item.state = state;
                return true;
            }
        });
    }

    public void setDownloaded(String key, final boolean downloaded) {
        update(key, new Change() {
            @Override
            public boolean applyTo(CacheItem item) {
                if (item.pinned == downloaded) {
                    return false;
                }
                item.pinned = downloaded;
                // A file that is no longer kept is no longer shown as downloaded.
                if (!downloaded && item.state == CacheItem.CacheState.DOWNLOADED) {
                    item.state = CacheItem.CacheState.NONE;
                }
                return true;
            }
        });
    }

    /**
     * Sets the saved playback position in milliseconds.
     */
    public void setProgress(String key, final int position) {
        update(key, new Change() {
            @Override
            public boolean applyTo(CacheItem item) {
                if (item.position == position) {
                    return false;
                }
                item.position = position;
                return true;
            }
        });
    }

    public void setProgressAndStatus(String key, final int position, final CacheItem.CacheState state) {
        update(key, new Change() {
            @Override
            public boolean applyTo(CacheItem item) {
                if (item.position == position && item.state == state) {
                    return false;
                }
                item.position = position;
                item.state = state;
                return true;
            }
        });
    }

    /**
     * Applies change to the entry for key, creating the entry if the change sets anything, and
     * tells the status listener when the entry changed.
     */
    private void update(String key, Change change) {
        // A null key does nothing: no entry is created and no listener is called.
        if (key == null) {
            return;
        }
        CacheItem.CacheState state;
        List<CacheItem> evicted = null;
        synchronized (this) {
            // A new entry is built outside the map and inserted only when the change modifies it,
            // so a change that sets nothing new never creates an entry.
            CacheItem item = items.get(key);
            boolean added = (item == null);
            if (added) {
                item = new CacheItem(key);
            }
            if (!change.applyTo(item)) {
                return;
            }
            if (added) {
                items.put(key, item);
                // Only an insertion can grow the map, so only then is trimming needed. The new
                // entry is the most recent, so older ones go first.
                evicted = trim();
            }
            // The state is captured under the lock, so the listener gets this change's value even
            // if another thread changes the entry right after.
            state = item.state;
        }
        // File deletion and the listener call run after the lock is released, so listener code
        // that calls back into this map or blocks does not hold up other threads.
        deleteFiles(evicted);
        AudioCacheManager.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Takes in the entries of other; they replace entries with the same key. An entry of other
     * that has no cache file (only a status) keeps this map's file, flag and position and just
     * passes on a status other than NONE and a position other than 0.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<CacheItem> theirs = new ArrayList<>();
        // Copying under the other map's lock and then taking this lock separately means the two
        // locks are never held together.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                theirs.add(item.copy());
            }
        }
        List<CacheItem> evicted;
        synchronized (this) {
            for (CacheItem item : theirs) {
                CacheItem mine = items.get(item.key);
                // Example: the other map has k with an empty cache name, state NONE and position
                // 5000. This map's entry for k keeps its name, flag and state, and its position
                // becomes 5000. If the other entry names a file, it replaces this entry whole,
                // pinned flag included. No status listener call is made for merged entries.
                if (mine == null || item.cacheName.length() > 0) {
                    items.put(item.key, item);
                } else {
                    if (item.state != CacheItem.CacheState.NONE) {
                        mine.state = item.state;
                    }
                    if (item.position != 0) {
                        mine.position = item.position;
                    }
                }
            }
            // Entries taken in may push the size above capacity. Eviction then removes the least
            // recently used entries, which are mostly this map's entries that the merge did not
            // touch.
            evicted = trim();
        }
        deleteFiles(evicted);
    }

    /**
     * Drops the least recently used entries above the capacity and returns them.
     */
    private List<CacheItem> trim() {
        List<CacheItem> evicted = null;
        Iterator<CacheItem> iterator = items.values().iterator();
        // A capacity of 0 disables the loop. Example: capacity 2 with A, B, C, oldest first: A is
        // removed, the size drops to 2 and the loop stops.
        while (capacity > 0 && items.size() > capacity && iterator.hasNext()) {
            CacheItem item = iterator.next();
            iterator.remove();
            // evicted stays null when nothing is removed, which deleteFiles treats as nothing to
            // do.
            if (evicted == null) {
                evicted = new ArrayList<>();
            }
            evicted.add(item);
        }
        return evicted;
    }

    /**
     * Deletes the cached files of dropped entries; the delete listener hears each result.
     */
    private void deleteFiles(List<CacheItem> evicted) {
        if (evicted == null) {
            return;
        }
        for (final CacheItem item : evicted) {
            // An entry without a cache name owns no file.
            if (item.cacheName.length() == 0) {
                continue;
            }
            final String path = new File(getCachePath(), item.cacheName).getAbsolutePath();
            // Missing files are skipped without calling the delete listener. The others are
            // deleted by FileDeleteTask, and the result arrives in onComplete.
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.Listener() {
                    @Override
                    public void onComplete(boolean result) {
                        // The listener is read when the delete completes, so one set or cleared
                        // after eviction is the one that hears the result.
                        FileDeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onFileDeleted(item.key, path, result);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Writes the map: magic "MACM", version, capacity and entry count as ints, then per entry,
     * least recently used first, the key, cache name and state name (UTF), the downloaded flag
     * (boolean) and the saved position (int).
     */
    synchronized void writeTo(OutputStream out) throws IOException {
        // The lock keeps entries from changing during the write. The stream is flushed but not
        // closed; the caller owns it.
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(FILE_MAGIC);
        data.writeInt(FILE_VERSION);
        data.writeInt(capacity);
        // The count written before the entries tells readFrom how many records follow.
        data.writeInt(items.size());
        // Iterating values() does not change the access order. Because readFrom puts entries back
        // in file order, the same least-recently-used order is rebuilt.
        for (CacheItem item : items.values()) {
            // writeUTF throws UTFDataFormatException, an IOException, for a string longer than
            // 65535 encoded bytes.
            data.writeUTF(item.key);
            data.writeUTF(item.cacheName);
            // The state is stored by enum name, so renaming or removing a CacheState makes older
            // files fail in valueOf when they are read.
            data.writeUTF(item.state.name());
            data.writeBoolean(item.pinned);
            data.writeInt(item.position);
        }
        data.flush();
    }

    /**
     * Reads a map written by writeTo. The new map has no listeners.
     */
    static AudioCacheMap readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // The version is read only when the magic matched.
        if (data.readInt() != FILE_MAGIC || data.readInt() != FILE_VERSION) {
            throw new IOException("Not an audio cache file"); // NON-NLS
        }
        // The saved capacity is restored. Entries are put directly below, so nothing is trimmed on
        // reading even if the count exceeds it.
        AudioCacheMap map = new AudioCacheMap(data.readInt(), null);
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem(data.readUTF());
            item.cacheName = data.readUTF();
            try {
                item.state = CacheItem.CacheState.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown state name becomes an IOException, which AudioCacheLoader reports as
                // ERROR.
                throw new IOException(e.getMessage());
            }
            item.pinned = data.readBoolean();
            item.position = data.readInt();
            // Entries are put directly, not through update, so reading calls no listeners and
            // evicts nothing.
            map.items.put(item.key, item);
        }
        return map;
    }
}
