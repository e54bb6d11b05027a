package net.mivorio.dev715649.app1008431;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread and reports each
 * result as a local broadcast. CANCEL is handled in onStartCommand instead, so it takes effect
 * while another request is running. Every status change is also written to shared preferences for
 * readStatus.
 */
public class Audio568547_PlaylistManager extends IntentService {
    /* Execution status of the last load, save or expand operation */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /* Class constructor */
    public Audio568547_PlaylistManager() {
        super("Audio568547_PlaylistManager");
    }

    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    private volatile Playlist.PlaylistStore store; // We track this so we can cancel the long-running IO

    private volatile Playlist.PlaylistBuilder expander; // We track this so we can cancel the long-running
    // Playlist expansion

    private volatile boolean cancelled;

    @Override
    public void onDestroy() {
        // If a store operation (load or save) is in progress, stop it.
        if (status != PlaylistStatus.SAVING && store != null &&
                (store.isLoading() || store.isSaving())) {
            // While the status is SAVING the store is left alone, so a save in progress is allowed
            // to finish when the service is destroyed.
            store.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        // If an expander operation is in progress, stop it.
        if (expander != null && (expander.isStarted() || expander.isFinished())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // Current Playlist object held in memory

    private static Playlist currentPlaylist;

    /**
     * Static so the playlist outlives each service instance, since IntentService destroys itself
     * once its queue is empty.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Handle cancellation of a previous service request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, not after the requests
            // queued ahead of it.
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class resets the flag, so any LOAD or EXPAND still queued in
                // this service instance is reported as cancelled.
                cancelled = true;
                if (store != null) store.state = Playlist.PlaylistStore.State.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here and later reaches onHandleIntent, which ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle LOAD, EXPAND, and SAVE actions
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, playlists older than one day are treated as stale.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // If there is no file name to load then change the status and quit
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist p = loadPlaylist(fileName, maxAgeMillisecs);
                // Cancellation is checked after the load returns, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (p != null) {
                    broadcastLoaded(p, fileName);
                } else { // Not found or error
                    // loadPlaylist has set status to STALE, NOT_FOUND or ERROR_LOADING by this
                    // point.
                    broadcastNotLoaded(status, fileName);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read the static once so the whole expansion works on one playlist even if it is
                // replaced meanwhile.
                Playlist current = currentPlaylist;
                String oldPlaylistId = null;
                if (current != null) {
                    oldPlaylistId = current.id;
                } else { // No current Playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Get the resource ids of the names of the packaged files
                int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveToFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name still counts as saving here, and savePlaylist then reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(saveToFileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Read the packaged playlist files into Strings
                        expander = new Playlist.PlaylistBuilder(current.id, current.name);
                        if (expander != null) {
                            String[] filenames = res.getStringArray(filenamesResId);
                            String[] userVisibleTitles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Carry the current playlist's resource lookup settings over so the
                            // expanded tracks resolve the same way.
                            expander.baseResId = current.baseResId;
                            expander.resources = current.resources;
                            expander.packageName = current.packageName;
                            expander.prefix = current.prefix;
                            expanded = expander.expandFromArrays(filenames, userVisibleTitles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                // If however, the expander is flagged as cancelled, change the status and quit
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The old playlist's tracks are released before broadcastExpanded replaces
                    // currentPlaylist.
                    AudioService.releaseTracks(current); // Release tracks
                    broadcastExpanded(expanded);
                    if (saveAfterExpanding) {
                        // The expanded playlist is broadcast before it is written, so receivers
                        // may see it before the save finishes or fails.
                        savePlaylist(expanded, saveToFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is in memory; a null playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // We already know it was cancelled (in onStartCommand)
            }
        }
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or the load was cancelled. The
     * status field tells which.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        store = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (store != null) {
            try {
                // Taken before loading so the time spent reading does not add to the file's age.
                long now = System.currentTimeMillis();
                store.load(this, fileName);
                if (!store.isCancelled() && !store.hasError()) {
                    long age = now - store.lastModified;
                    // A max age of 0 or less disables the check, and a modification time in the
                    // future counts as stale. With the default of 86,400,000 ms, a file saved 25
                    // hours ago has an age of 90,000,000 and is STALE.
                    if (maxAgeMillisecs > 0 &&
                            (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.reuseTracks(playlist); // Reuse tracks
                    }
                }
            } catch (final FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty name skips the save and falls through to ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                // Returning here skips the error status and broadcast below.
                return;
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The volatile field serves this instance. The persisted copy lets other components read the
     * status through readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(STATUS_KEY, newStatus);
    }

    private void persistStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so a readStatus right after this call sees the new
                // value.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored text no longer names a
            // constant, for example after one is renamed.
            status = PlaylistStatus.valueOf(
                    settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Convenience method to see if the playlist is still in the process of being expanded
     *
     * @param wrapper A context wrapper
     * @return True if the current status equals PlaylistStatus.EXPANDING
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method to see if the playlist is busy loading from an external source, either
     * Loading from local storage or expanding from resources
     *
     * @param wrapper A context wrapper to read the latest status from preferences
     * @return True if the process is busy loading
     */
    static boolean isBusyLoading(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method to see if the playlist is busy saving to an external source, either
     * reading existing playlist in memory and saving to local storage
     *
     * @param wrapper A context wrapper to read the previous state from preferences
     * @return True if the process is busy saving, or expanding
     */
    static boolean isBusySaving(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        // EXPANDING counts as saving because an expansion may end with a save.
        return (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING);
    }

    /* Get the prefix for all the ACTION_ constants */

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

	/* ==================================================== */
    /* Utility methods for communicating with this service. */
    /* ==================================================== */

    private static final String PKG = "net.mivorio.dev715649.app1008431";

    private static final String PREFS_NAME = PKG + ".Audio568547.PlaylistManager";

    private static final String ACTION_PREFIX = PKG + ".Audio568547.PlaylistManager.";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


    /**
     * Extras use a different prefix from actions and broadcasts. Senders and receivers must use
     * these constants rather than rebuilding the strings.
     */
    public static final String EXTRA_FILENAME = PKG + ".PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID = PKG + ".PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            PKG + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_FILES_RES_ID = PKG + ".PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            PKG + ".PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            PKG + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            PKG + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_STATUS = PKG + ".PlaylistManager.extra.STATUS";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            PKG + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
            "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private void broadcastLoaded(Playlist p, String filename) {
        if (p != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers calling getCurrentPlaylist see the new playlist.
            currentPlaylist = p;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(PlaylistStatus status, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist p) {
        if (p != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = p;
            intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so callers must call setStatus before this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    private static final String STATUS_KEY = "STATUS";

    /**
     * Helper method to get an intent that will kickoff a LOAD of a specific playlist.
     *
     * @param context the context the intent is created for
     * @param fileName  the file name of the playlist to load
     * @return The new intent
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent load = new Intent(ACTION_LOAD, null, context, Audio568547_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check, so an existing file always loads.
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }
}
