/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onStartCommand runs on the main thread and
 * handles a cancel request at once by flagging the shared loader and expander that the worker's
 * current job checks. Status changes are kept in a volatile field and also written to a private
 * preferences file, so the static helpers can read the last status from any context. A loaded or
 * expanded playlist becomes the static current playlist, which later expand and save requests
 * read.
 */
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

public class Audio568546_PlaylistManager extends IntentService {

    /**
     * The first four actions are requests this service accepts; the rest name the local broadcasts
     * it sends, and ACTION_SAVED and ACTION_ERROR are private, so other classes can't refer to
     * them by constant.
     */
    public static final String ACTION_LOAD = "net.mivorio.dev715649.app1008431.Audio568546.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "net.mivorio.dev715649.app1008431.Audio568546.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "net.mivorio.dev715649.app1008431.Audio568546.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "net.mivorio.dev715649.app1008431.Audio568546.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOADED = "net.mivorio.dev715649.app1008431.Audio568546.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_NOT_LOADED = "net.mivorio.dev715649.app1008431.Audio568546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_EXPANDED = "net.mivorio.dev715649.app1008431.Audio568546.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVED = "net.mivorio.dev715649.app1008431.Audio568546.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_ERROR = "net.mivorio.dev715649.app1008431.Audio568546.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so getActionPrefix does not match them.
     */
    public static final String EXTRA_STATUS = "net.mivorio.dev715649.app1008431.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev715649.app1008431.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "net.mivorio.dev715649.app1008431.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev715649.app1008431.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev715649.app1008431.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev715649.app1008431.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev715649.app1008431.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev715649.app1008431.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev715649.app1008431.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Replaced by each load and save. It is written on the worker thread and read on the main
     * thread by onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Set only by an expand request and kept afterwards, so a later load request in the same
     * instance still checks its cancelled state.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives this service instance and is shared with callers of the static
     * accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a cancel request and never reset to false, so it stays set for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Starts as UNKNOWN; its name is sent in the not-loaded and error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio568546_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio568546_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio568546_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running save is not cancelled while status is SAVING, so a save can finish after destroy;
     * a running load is cancelled.
     */
    @Override public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if (expander != null &&
                (expander.isStarted() || expander.isFinished())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a job that is still
     * running on the worker. The cancel intent is still passed to super and later reaches
     * onHandleIntent, which does nothing with it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // This stops the service, so onDestroy runs its own cancel checks too.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the file name is checked, so a missing name goes from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the default is one day.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                    // Even a successfully loaded playlist is dropped here if any cancel flag is
                    // set. The caller then gets an error broadcast with status CANCELLED_LOADING
                    // instead of a loaded one.
                    if (cancelled ||
                        (loader != null && (loader.isCancelled())) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // EXTRA_STATUS carries whatever status loadPlaylist left, such as STALE or
                        // NOT_FOUND, or LOADING if the store reported an error without throwing.
                        if (playlist == null) {
                            broadcastNotLoaded(fileName);
                        } else {
                            broadcastLoaded(fileName, playlist);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a current playlist from an earlier load or expand; without one
                // the status becomes ERROR_EXPANDING with no ids in the broadcast.
                Playlist current = getCurrentPlaylist();
                if (current != null) {
                    String playlistId = current.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing file name is null, not empty, so it passes this check. With the
                    // flag true, savePlaylist then rejects the null name and reports ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        playlist = null;
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The new builder keeps the current playlist's id and name; artist,
                            // album, artwork and genre are copied onto it just below.
                            expander = new Playlist.PlaylistBuilder(current.id, current.name);
                            if (expander != null) {
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = expander;
                                builder.artist = current.artist;
                                builder.album = current.album;
                                builder.artworkUrl = current.artworkUrl;
                                builder.genre = current.genre;
                                playlist = builder.expandFromArrays(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Cancellation wins over a built result, so a playlist finished while a cancel
                    // arrived is dropped and reported as CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The old playlist's tracks are released before the broadcast, which makes
                        // the expanded playlist current.
                        AudioService.releaseTracks(current);
                        broadcastExpanded(playlist);
                        if (saveAfterExpand) {
                            // Saving runs after the expanded broadcast, so receivers see EXPANDED
                            // before the status moves to SAVING.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current; a null playlist makes savePlaylist report
                // ERROR_SAVING.
                playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the stored file loads without cancel or error and is young
     * enough; every other path returns null and leaves its outcome in the status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The clock is read before loading, so a slow load does not add to the measured
                // age. Example: a file modified 1000 ms earlier with the one-day default gives
                // fileAge 1000, which is FRESH.
                long localTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasError()) {
                    // A negative age (modification time after the clock reading) counts as STALE
                    // unless the max age is zero or less.
                    long fileAge = localTime - loader.lastModified;
                    // A max age of zero or less accepts a playlist of any age.
                    if (maxAgeMilliseconds <= 0L || (fileAge >= 0L && fileAge <= maxAgeMilliseconds)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Reuse happens only for a fresh playlist, after its status is set.
                        AudioService.reuseTracks(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Saves through a new store built from the playlist. Success broadcasts the private saved
     * action; a null playlist, a null or empty name, or an IOException gives ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist,
                              String fileName) {
        boolean ok = playlist != null && fileName != null && !"".equals(fileName);
        if (ok) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader lets a cancel request reach this save, while onDestroy leaves it
            // alone because the status is SAVING.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    ok = false;
                }
            } else {
                return;
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Keeps the field for this instance's broadcasts and persists the same value for the static
     * readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private static final String PREF_FILE_NAME =
            "net.mivorio.dev715649.app1008431.Audio568546.PlaylistManager";

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes at once, so a getStatus call from another component sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored. valueOf expects the stored text to be a
     * constant name, as putStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both return true during
     * an expand.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist at any age.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio568546_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The playlist becomes current before the broadcast goes out, so a receiver calling
     * getCurrentPlaylist gets the expanded one.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * As with expanding, the playlist is made current before sending, and nothing is sent for
     * null.
     */
    private void broadcastLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The file name and playlist id are added only when non-null, so receivers must allow for
     * either extra being absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Matches the action strings, but not the extra keys, which use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev715649.app1008431.Audio568546.PlaylistManager.";
    }
}
