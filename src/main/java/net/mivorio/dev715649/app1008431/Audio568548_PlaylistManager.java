/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a stored playlist and checks its
 * age, an expand builds a new playlist from the current one plus four string-array resources, and
 * a save writes the current playlist to a file. The current playlist sits in a static field that
 * loads and expands replace and that expands and saves read, so a load or setLastPlaylist must
 * come first. Each status is mirrored to shared preferences for polling, while cancel intents
 * reach the running job from the main thread through volatile fields.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists asynchronously
 * from a background thread. The IntentService sends back broadcast intents when loading,
 * expanding or saving completes or fails.
 */
public class Audio568548_PlaylistManager extends IntentService {

    /**
     * Store for the current load or save, replaced by each loadPlaylist and savePlaylist call;
     * volatile so onStartCommand and onDestroy on the main thread can set its state to CANCELLED
     * while the worker uses it.
     */
    private volatile Playlist.PlaylistStore loader;

    /**
     * Builder for the current expand, created on the worker thread and cancelled from the main
     * thread by a cancel intent or onDestroy.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * In-memory copy of the last status passed to setStatus; the not-loaded and error broadcasts
     * read it for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent and never cleared in this class, so later load and expand
     * intents handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance: set by successful load and expand
     * broadcasts and by setLastPlaylist, and read as the input of expand and save.
     */
    private static Playlist lastPlaylist;
    
    /**
     * Obtained in onCreate, so it exists before any intent is handled; its broadcasts stay inside
     * the app's process.
     */
    private LocalBroadcastManager broadcaster;

    public Audio568548_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super( "Audio568548_PlaylistManager" );
    }

    /**
     * Lets a caller supply the playlist that a following expand or save intent will use without
     * running a load first.
     */
    static void setLastPlaylist(Playlist lastPlaylist) {
        Audio568548_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    static Playlist getLastPlaylist() {
        return Audio568548_PlaylistManager.lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
        // make sure these are cancelled if they were active
        if (this.status != PlaylistStatus.SAVING && this.loader != null &&
                ( this.loader.isLoading() || this.loader.isSaving() ) ) {
            // When the status is SAVING the store is left alone, so a running save is not marked
            // cancelled.
            this.loader.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if ( this.expander != null && ( this.expander.isStarted() || this.expander.isFinished() ) ) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier intent; the cancel intent is still queued afterwards
     * and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // allow for cancelling tasks if this service receives a cancel intent
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals( action ) ) {
                this.cancelled = true;
                // allow loading or saving to be interrupted
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                // allow expanding to be interupted
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service.
     */
    @Override
    protected void onHandleIntent( Intent intent ) {
        if (intent != null) {
            final String action = intent.getAction();
            // handle a load action
            if (ACTION_LOAD.equals(action)) {
                setStatus( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // A missing max-age extra means one day; zero or less turns off the age check in
                // loadPlaylist, as createLoadIntent does.
                final long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );
                // A null or empty filename fails at once with ERROR_LOADING and an error
                // broadcast, before any store is created.
                if ( filename == null || filename.equals( "" ) ) {
                    this.setStatus( PlaylistStatus.ERROR_LOADING );
                    sendErrorBroadcast( filename, (String)null );
                } else {
                    final Playlist playlist = loadPlaylist( filename, maxAgeMillis );
                    // check if cancelled loading or expanding
                    if ( this.cancelled || ( this.loader != null && this.loader.isCancelled() )
                            || ( this.expander != null && this.expander.isCancelled() ) ) {
                        // Cancellation is checked before the result, so a cancel that arrived
                        // during loading wins even if a playlist was read.
                        this.setStatus( PlaylistStatus.CANCELLED_LOADING );
                        sendErrorBroadcast( filename, null );
                    } else if ( playlist != null ) {
                        // lastPlaylist is replaced inside sendLoadedBroadcast; the broadcast
                        // itself carries only the filename and id.
                        sendLoadedBroadcast( filename, playlist.id, playlist );
                    } else {
                        // Covers STALE, NOT_FOUND, ERROR_LOADING and any other null result; the
                        // status extra tells receivers which.
                        sendNotLoadedBroadcast( filename );
                    }
                }
                // handle an expand action
            } else if ( ACTION_EXPAND.equals( action )) {
                Playlist expandedPlaylist = null;
                this.setStatus( PlaylistStatus.EXPANDING );
                // Read once into a local, so later changes to the static field do not affect this
                // job.
                final Playlist loadedPlaylist = lastPlaylist;
                String loadedId = null;
                if ( loadedPlaylist != null ) {
                    loadedId = loadedPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent, and getStringArray
                    // is called with all four, so callers must supply all four as valid
                    // string-array ids.
                    final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int descriptionResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int typesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    final String saveFilename = intent.getStringExtra( EXTRA_FILENAME );
                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals( saveFilename ) &&
                            intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                    // A cancel that arrived before this point ends the job before any resources
                    // are read.
                    if ( this.cancelled ) {
                        // check if cancelled loading or expanding
                        this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        sendErrorBroadcast( null, loadedPlaylist.id );
                        return;
                    } else if ( loadedPlaylist != null ) {
                        final Resources res = getResources();
                        if ( res != null ) {
                            // The builder takes the loaded playlist's id and name and, below, its
                            // author, artwork, description and link; the four arrays then go to
                            // expandFromArrays, and build produces the new playlist.
                            this.expander = new Playlist.PlaylistBuilder( loadedPlaylist.id, loadedPlaylist.name );
                            if ( this.expander != null ) {
                                final String[] fileUrls = res.getStringArray( filesResId );
                                final String[] titles = res.getStringArray( titlesResId );
                                final String[] descriptions = res.getStringArray( descriptionResId );
                                final String[] trackTypes = res.getStringArray( typesResId );
                                this.expander.author = loadedPlaylist.author;
                                this.expander.artwork = loadedPlaylist.artwork;
                                this.expander.description = loadedPlaylist.description;
                                this.expander.link = loadedPlaylist.link;
                                expandedPlaylist = this.expander
                                        .expandFromArrays( fileUrls, titles, descriptions, trackTypes )
                                        .build();
                            }
                        }
                    }
                    // check if cancelled loading or expanding
                    if ( this.expander != null && this.expander.isCancelled() ) {
                        // A cancelled builder wins over any built result, so nothing is broadcast
                        // as expanded.
                        this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        sendErrorBroadcast( null, loadedId );
                    } else if ( expandedPlaylist != null ) {
                        this.setStatus( PlaylistStatus.EXPANDED );
                        // hand the originally loaded playlist to the audio service
                        AudioService.releaseTracks(loadedPlaylist);
                        // tell the ui that the playlist has been expanded
                        sendExpandedBroadcast( loadedId, expandedPlaylist );
                        // Saving runs after the expanded broadcast, so the status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if ( save ) {
                            this.savePlaylist( expandedPlaylist, saveFilename );
                        }
                    } else {
                        this.setStatus( PlaylistStatus.ERROR_EXPANDING );
                        sendErrorBroadcast( null, loadedId );
                    }
                } else {
                    // Reached when no playlist has been set yet; loadedId is still null, so the
                    // error broadcast carries only the status.
                    this.setStatus( PlaylistStatus.ERROR_EXPANDING );
                    sendErrorBroadcast( null, loadedId );
                }
                // handle a save action
            } else if ( ACTION_SAVE.equals( action ) ) {
                this.setStatus( PlaylistStatus.SAVING );
                // Saves whatever lastPlaylist holds at this moment; a null playlist or a null or
                // empty filename ends in ERROR_SAVING.
                this.savePlaylist( lastPlaylist,
                        intent.getStringExtra( EXTRA_FILENAME ) );
                // handle a cancel action
            } else if ( ACTION_CANCEL.equals( action ) ) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the stored playlist only when the load finished without error or cancellation and
     * the file is young enough; otherwise returns null, with status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left unchanged after a cancelled or failed load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Kept in the field, not a local, so a cancel intent can reach the running load.
        this.loader = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if ( this.loader != null ) {
            try {
                // Time is taken before loading, so the load's own duration does not count toward
                // the age.
                long currentTime = System.currentTimeMillis();
                this.loader.load( this, filename );
                if (!this.loader.isCancelled() && !this.loader.hasError()) {
                    long timeStored = this.loader.lastModified;
                    long diff = currentTime - timeStored;
                    // Example: with the default one-day maximum (86,400,000 ms) and a file last
                    // modified 36 hours earlier, diff is 129,600,000 ms, above the maximum, so the
                    // result is STALE and null; a negative diff, from a modification time after
                    // now, is also stale.
                    if ( maxAgeMillis > 0L && ( diff < 0 || diff > maxAgeMillis ) ) {
                        // stored playlist is not fresh enough so return notice that it should be expanded
                        this.setStatus( PlaylistStatus.STALE );
                    } else {
                        playlist = this.loader.toPlaylist( this );
                        this.setStatus( PlaylistStatus.FRESH );
                        AudioService.reuseTracks( playlist );
                    }
                }
            } catch ( FileNotFoundException fnf ) {
                // A missing file gets its own status, kept apart from read errors.
                this.setStatus( PlaylistStatus.NOT_FOUND );
            } catch ( IOException ioex ) {
                ioex.printStackTrace();
                this.setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new store in the loader field; success sets SAVED and sends
     * the saved broadcast, while a null playlist, a null or empty filename or an IOException end
     * in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if ( playlist != null && filename != null && !"".equals( filename ) ) {
            // Needed on the expand-then-save path, where the status is still EXPANDED until here.
            this.setStatus( PlaylistStatus.SAVING );
            this.loader = new Playlist.PlaylistStore( playlist );
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus( PlaylistStatus.SAVED );
                sendSavedBroadcast( filename );
                success = true;
            } catch ( final IOException ioex ) {
                ioex.printStackTrace();
            }
        }
        if ( !success ) {
            this.setStatus( PlaylistStatus.ERROR_SAVING );
            sendErrorBroadcast( filename, null );
        }
    }

    /**
     * Every status change is mirrored to shared preferences so readStatus in other components sees
     * it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the following broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Falls back to UNKNOWN when nothing is stored; the stored string goes through valueOf, so it
     * must be a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences( SHARED_PREF_NAME, Context.MODE_PRIVATE );
        if ( prefs != null ) {
            if ( prefs.contains( STATUS ) ) {
                status = PlaylistStatus.valueOf( prefs.getString( STATUS, PlaylistStatus.UNKNOWN.name() ) );
            }
        }
        return status;
    }

    /**
     * These checks read only the stored value, so they reflect the last setStatus call of any
     * instance, even one that has ended.
     */
    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus( c );
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus( c );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit load intent with the maximum age set to 0, which turns off the staleness
     * check so any stored copy is returned.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent( ACTION_LOAD, null,
                c, Audio568548_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    private void sendLoadedBroadcast(String filename, String fromId, Playlist playlist) {
        if ( playlist != null) {
            final Intent intent = new Intent();
            intent.setAction( BROADCAST_PLAYLIST_LOADED );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            // Assigned before sending so receivers can fetch the playlist through getLastPlaylist,
            // since the intent carries only its id.
            lastPlaylist = playlist;
            intent.putExtra( EXTRA_FILENAME, filename );
            intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
            this.broadcaster.sendBroadcast( intent );
        }
    }

    private void sendNotLoadedBroadcast(String filename) {
        final Intent intent = new Intent();
        intent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, this.status.name() );
        intent.putExtra( EXTRA_FILENAME, filename );
        this.broadcaster.sendBroadcast( intent );
    }

    private void sendExpandedBroadcast(String fromId, Playlist newPlaylist) {
        if ( newPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction( BROADCAST_PLAYLIST_EXPANDED );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            // The expanded playlist replaces lastPlaylist, so a later save or expand works on it.
            lastPlaylist = newPlaylist;
            intent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id );
            this.broadcaster.sendBroadcast( intent );
        }
    }

    private void sendSavedBroadcast(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Status always goes in; filename and playlist id only when non-null, so load and save errors
     * carry the filename and expand errors the playlist id.
     */
    private void sendErrorBroadcast(String filename, String fromId) {
        final Intent intent = new Intent();
        intent.setAction( BROADCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, this.status.name() );
        if ( filename != null ) {
            intent.putExtra( EXTRA_FILENAME, filename );
        }
        if ( fromId != null ) {
            intent.putExtra( EXTRA_PLAYLIST_ID, fromId );
        }
        this.broadcaster.sendBroadcast( intent );
    }

    /**
     * Shared prefix of all action and broadcast names, exposed through getActionPrefix.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev715649.app1008431.Audio568548.PlaylistManager.";

    public static String getActionPrefix() { return ACTION_PREFIX; }

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // the status is kept in shared preferences so that others can check whether
    // the service is busy loading, expanding or saving
    private static final String SHARED_PREF_NAME = "net.mivorio.dev715649.app1008431.Audio568548.PlaylistManager";

    /**
     * Preference key under which setStatus stores the status name.
     */
    private static final String STATUS = "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    static final String EXTRA_STATUS = "net.mivorio.dev715649.app1008431.PlaylistManager.extra.STATUS";

    static final String EXTRA_FILENAME = "net.mivorio.dev715649.app1008431.PlaylistManager.extra.FILENAME";

    static final String EXTRA_FILES_RES_ID = "net.mivorio.dev715649.app1008431.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev715649.app1008431.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev715649.app1008431.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev715649.app1008431.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev715649.app1008431.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev715649.app1008431.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Read only by the expand action, which uses EXTRA_FILENAME as the target file.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev715649.app1008431.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
