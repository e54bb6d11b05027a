/*
 * Plays one track at a time with a single MediaPlayer. Screens bind to hand over a Playlist and
 * query state, and commands arrive as start intents. A track goes from startTrack through
 * prepareAsync to onPrepared, which seeks to the saved position and starts. At the end,
 * onCompletion advances or stops, and onPlaybackError retries up to MAX_RETRIES. Positions are
 * saved in the map that AudioCacheService registers as "audio_cache.dat", and a downloaded copy
 * listed there is played instead of the network address. A static instance lets playlist code
 * adjust the held playlist; the service stops itself when unbound, stopped and not waiting for a
 * load.
 */
package net.mivorio.dev715649.app1008431;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the players' playlists with MediaPlayer: assets, files, http audio and live streams. The
 * screens bind to it to hand over their playlist and read the playback state, and send it the
 * play, pause, stop, previous and next actions; it reports every change as a local broadcast.
 */
public class AudioService extends Service {
    /**
     * Each change is copied into the playlist's playbackState and broadcast.
     */
    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    private static final String PKG = "net.mivorio.dev715649.app1008431";
    static final String ACTION_PLAY = PKG + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PKG + ".audio.action.PAUSE";
    static final String ACTION_STOP = PKG + ".audio.action.STOP";
    static final String ACTION_PREVIOUS = PKG + ".audio.action.PREVIOUS";
    static final String ACTION_NEXT = PKG + ".audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PKG + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PKG + ".extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PKG + ".extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PKG + ".extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PKG + ".extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = PKG + ".broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PKG + ".broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PKG + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PKG + ".broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PKG + ".broadcast.ERROR";
    static final String EXTRA_STATE = PKG + ".extra.STATE";
    static final String EXTRA_SEEK_POSITION = PKG + ".extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PKG + ".extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PKG + ".extra.ERROR_MESSAGE";
    /** The playlist manager's extra that names the loaded file. */
    static final String EXTRA_PLAYLIST_FILENAME = PKG + ".PlaylistManager.extra.FILENAME";

    /** Tries of the same track after a playback error, before giving up. */
    private static final int MAX_RETRIES = 3;

    /** The running service, for the playlist managers' static calls. */
    private static volatile AudioService instance;

    /** Retries of the current track after a playback error; the screens reset it on hand-over. */
    public int retryCount;

    /**
     * Methods copy it into a local before use, since setPlaylist and releaseTracks can replace it
     * between reads.
     */
    private volatile Playlist playlist;
    private volatile PlaybackState state = PlaybackState.Stopped;
    /** The track that the player holds; null when stopped. */
    private volatile AudioItem currentItem;
    /**
     * Player callbacks compare their player with this field, so events from a released player are
     * ignored.
     */
    private MediaPlayer player;
    /**
     * True only from onPrepared until release. Position and length are read only while it is true.
     */
    private boolean prepared;
    /**
     * Taken from the last bind or PLAY that carried it, and sent with every state broadcast.
     */
    private int playerType;
    private boolean bound;
    /**
     * Set while a playlist load is awaited; pendingIndex is the track to play when it arrives.
     */
    private volatile boolean playPending;
    private int pendingIndex = -1;
    private BroadcastReceiver loadReceiver;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        unregisterLoadReceiver();
        if (player != null) {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        // Without the extra, the previous player type is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        stopIfIdle();
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as having no action, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY, the system does not restart the service for these commands after
        // its process is killed.
        return START_NOT_STICKY;
    }

    /** A PLAY for a playlist that the service doesn't hold loads that playlist first. */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        Playlist current = playlist;
        // Example: the service holds playlist "a". A PLAY for "b" with a load intent loads "b"
        // first; a PLAY for "a", or one without a load intent, plays at once. TextUtils.equals
        // also handles a null id.
        if (playlistId != null && loadIntent != null && (current == null || !TextUtils.equals(current.id, playlistId))) {
            loadAndPlay(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent, index);
        } else {
            play(index);
        }
    }

    /** Asks the playlist manager to load the playlist, and plays the index once it has. */
    private void loadAndPlay(String managerPrefix, PendingIntent loadIntent, int index) {
        // Only one load waits at a time: a newer PLAY replaces the older receiver and its index.
        unregisterLoadReceiver();
        playPending = true;
        pendingIndex = index;
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One-shot: the receiver goes on the first PLAYLIST_LOADED from that manager and
                // reads whatever file that broadcast names.
                unregisterLoadReceiver();
                Playlist loaded = null;
                try {
                    Playlist.PlaylistStore store = new Playlist.PlaylistStore();
                    store.load(AudioService.this, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
                    loaded = store.toPlaylist(AudioService.this);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // If setPlayPending(false) ran meanwhile, or reading failed, the loaded playlist
                // is dropped and nothing plays.
                if (playPending && loaded != null) {
                    setPlaylist(loaded);
                    playPending = false;
                    play(pendingIndex);
                }
            }
        };
        // The action is built from the manager's prefix, so prefix "x." listens for
        // "x.broadcast.PLAYLIST_LOADED". The category must match the one the broadcast adds.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before send, so a quick reply is not missed.
        broadcaster.registerReceiver(loadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled intent will never load anything, so the wait is dropped and no longer
            // keeps the service alive.
            unregisterLoadReceiver();
            playPending = false;
        }
    }

    private void unregisterLoadReceiver() {
        if (loadReceiver != null) {
            broadcaster.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    /**
     * Plays the playlist's track at the index (-1: the current track, or the first), or resumes it
     * when it is the paused track. The track that is playing or preparing goes on.
     */
    private void play(int index) {
        Playlist list = playlist;
        if (list == null) {
            return;
        }
        if (index == -1) {
            // Example: a current index of 3 plays track 3; with no current track (-1), track 0
            // plays.
            index = list.getCurrentIndex() != -1 ? list.getCurrentIndex() : 0;
        }
        AudioItem item = list.getItem(index);
        // Without an item, the current index stays as it was.
        if (item == null) {
            return;
        }
        // Set before the same-track check, so a repeated PLAY of the held track still marks it
        // current.
        list.setCurrentIndex(index);
        // matches compares address and title, so an equal track from a reloaded playlist counts as
        // the one held. A playing or preparing track is not restarted.
        if (player != null && item.matches(currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // Only a fresh play resets the retries; onPlaybackError calls startTrack directly, so its
        // count goes on.
        retryCount = 0;
        startTrack(item, list);
    }

    /** Opens the track in a new player and prepares it; playback starts once it is prepared. */
    private void startTrack(AudioItem item, Playlist list) {
        // Releasing first saves the old track's position if that track was prepared.
        releasePlayer();
        // Compared by reference: a retry passes the same object, so it sends no second
        // TRACK_CHANGED.
        boolean changed = item != currentItem;
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp == player) {
                    prepared = true;
                    AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                    // Without the registered map the track starts from the beginning.
                    int position = cache != null ? cache.getItem(item.uri).position : 0;
                    if (position > 0) {
                        // Seeks before starting, so playback resumes at the saved millisecond; a
                        // track that played to its end was saved at 0.
                        mp.seekTo(position);
                    }
                    mp.start();
                    setState(PlaybackState.Playing);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                AudioService.this.onCompletion(mp);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == player) {
                    onPlaybackError("error " + what + ", " + extra);
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        if (changed) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        }
        // Preparing is broadcast before the source is opened, so a failure below moves on from
        // this state to a retry or an error.
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                // Example: folder "intro" and uri "a.mp3" give "intro/a.mp3"; an empty folder uses
                // the uri as it is.
                String path = TextUtils.isEmpty(list.folder) ? item.uri : list.folder + "/" + item.uri;
                // openFd throws for an asset stored compressed, and the catch below sends that to
                // onPlaybackError.
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The player keeps its own reference to the source, so the descriptor can be
                    // closed once setDataSource returns.
                    fd.close();
                }
            } else {
                String cached = getCachedPath(item.uri);
                // With no downloaded copy, the address itself is played, over the network for
                // HTTP.
                player.setDataSource(cached != null ? cached : item.uri);
            }
            player.prepareAsync();
        } catch (Exception e) {
            // Any exception goes through the retry path. The exception's text stands in for a
            // missing message.
            onPlaybackError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** The downloaded copy of a track in the players' shared audio cache, or null. */
    private static String getCachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // Three checks: the map is registered, the entry is marked downloaded, and the file is
        // still on disk. A marked entry whose file was removed is streamed again.
        if (cache != null && cache.isDownloaded(uri) && new File(cache.getFilePath(uri)).exists()) {
            return cache.getFilePath(uri);
        }
        return null;
    }

    private void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        AudioItem item = currentItem;
        if (item != null && item.type.isLiveStream()) {
            // A live stream has no end: its end is a lost connection.
            onPlaybackError("the stream ended");
            return;
        }
        // A track that played to its end starts from the beginning next time; releasing the
        // finished player keeps that.
        prepared = false;
        savePosition(item, 0);
        Playlist list = playlist;
        // Whether to go on is left to the playlist's advance. When it declines, or has no current
        // item, playback stops.
        if (list != null && list.advance(Playlist.AdvanceReason.COMPLETED)) {
            // Each new track gets fresh retries.
            retryCount = 0;
            AudioItem next = list.getCurrentItem();
            if (next != null) {
                // A repeated track is started anew.
                startTrack(next, list);
                return;
            }
        }
        stop();
    }

    /** Tries the track again, or stops and reports the error once the retries are used up. */
    private void onPlaybackError(String reason) {
        AudioItem item = currentItem;
        Playlist list = playlist;
        if (item != null && list != null && retryCount < MAX_RETRIES) {
            // With MAX_RETRIES at 3, a track is tried four times: the first failure plus three
            // retries, and the fourth failure stops playback.
            retryCount++;
            startTrack(item, list);
            return;
        }
        // An empty title is replaced by the address, and no track at all gives "".
        String title = item != null ? (TextUtils.isEmpty(item.title) ? item.uri : item.title) : "";
        String message = getString(R.string.error_unable_to_play, title, reason);
        // Stopped first, so that the screen's title shows the message rather than being cleared.
        stop();
        // The message was built before stop cleared currentItem.
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void pause() {
        // A pause while preparing or stopped does nothing.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            // Saved at pause, so a later new player for this track resumes here.
            savePosition(currentItem, player.getCurrentPosition());
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
        setState(PlaybackState.Stopped);
        stopIfIdle();
    }

    /** Ends the service when nothing is bound, playing or waiting for a playlist. */
    private void stopIfIdle() {
        // onUnbind and stop both call it; a bound screen or a pending load keeps the service
        // running.
        if (!bound && state == PlaybackState.Stopped && !playPending) {
            stopSelf();
        }
    }

    /** Keeps the track's position in the players' shared audio cache; a live stream has none. */
    private static void savePosition(AudioItem item, int position) {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // Nothing is saved without the registered map, without an item, or for a live stream.
        if (cache != null && item != null && !item.type.isLiveStream()) {
            cache.setProgress(item.uri, position);
        }
    }

    /** Ends the player, saving the position of the track that it leaves. */
    private void releasePlayer() {
        if (player != null) {
            if (prepared) {
                // Only a prepared player has a position worth keeping.
                savePosition(currentItem, player.getCurrentPosition());
            }
            // The field is cleared before release, so callbacks from the old player fail the
            // checks against player.
            MediaPlayer mp = player;
            player = null;
            prepared = false;
            mp.release();
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            // Keeps the playlist's copy in step, so screens that read the playlist see the same
            // state.
            list.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** The position in the track in milliseconds, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        // Relies on prepared rather than on player being set, because a player that is still
        // preparing has no position yet.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 when unknown, as for a live stream. */
    public int getDuration() {
        AudioItem item = currentItem;
        if (!prepared || item == null || item.type.isLiveStream()) {
            return -1;
        }
        int duration = player.getDuration();
        // A non-positive length counts as unknown.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        }
        // The broadcast goes out even when nothing is prepared and no seek takes place.
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the player holds a track that comes over the network. */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        // && binds tighter than ||, so this reads: an HTTP track with no downloaded copy, or any
        // live stream. The cache is checked on each call.
        return player != null && item != null && (item.type == AudioItem.TrackType.HTTP && getCachedPath(item.uri) == null
                || item.type.isLiveStream());
    }

    /** Whether a track is prepared or being prepared. */
    public boolean hasTrack() {
        return player != null;
    }

    public String getNowPlayingText() {
        AudioItem item = currentItem;
        return item != null && item.title != null ? item.title : "";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the screen's playlist; playback of another playlist stops first. */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == playlist) {
            return;
        }
        // Playback stops only for a different playlist that is not already stopped; the same
        // playlist in a new object keeps playing.
        if (playlist != null && !playlist.isSameAs(newPlaylist) && state != PlaybackState.Stopped) {
            stop();
        }
        playlist = newPlaylist;
        if (newPlaylist != null) {
            // The new playlist starts with the service's current state.
            newPlaylist.playbackState = state;
        }
    }

    /** The track that the player holds, or null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Sets or clears the wait for a playlist load that a download-then-play started. */
    public void setPlayPending(boolean pending) {
        playPending = pending;
    }

    /**
     * Called before an expanded playlist replaces the old one: a stopped service drops its
     * version of it, so that the screen's next hand-over is taken.
     */
    static void releaseTracks(Playlist old) {
        AudioService service = instance;
        // Acts only while stopped, so playback of the old list is never cut. Clearing the field
        // lets the next setPlaylist take the screen's new list.
        if (service != null && service.isStopped() && old != null && old.isSameAs(service.playlist)) {
            service.playlist = null;
        }
    }

    /**
     * Called when a saved playlist is loaded: while the service holds a track of its version of
     * it, the loaded one takes over that track and the playback state.
     */
    static void reuseTracks(Playlist loaded) {
        AudioService service = instance;
        if (service == null || loaded == null || !loaded.isSameAs(service.playlist)
                || !(service.isPlaying() || service.isPaused())) {
            return;
        }
        // Example: if the held track is at position 4 of the loaded list, the loaded list makes 4
        // current. If it can't be found there, the loaded list keeps its own index and state.
        int index = loaded.indexOf(service.currentItem);
        if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
            loaded.playbackState = service.state;
        }
    }
}
