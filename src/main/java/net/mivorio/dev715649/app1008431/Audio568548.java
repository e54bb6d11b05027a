/*
 * Runs the audio playlist screen: it lists tracks, drives a bound AudioService for playback and a
 * bound AudioCacheService for downloads and cached copies. The playlist is either built at once
 * from resource arrays or requested from Audio568548_PlaylistManager, whose LOADED, NOT_LOADED and
 * EXPANDED broadcasts hand the result back through a static slot read by getLastPlaylist. onStart
 * binds both services and registers four local broadcast receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so every field they touch can be null between those calls. Shuffle
 * and repeat modes persist as enum names in a private preference file. Setting a track as a system
 * sound passes through a write-settings step and then a storage permission step, carried across
 * callbacks by pendingRequestCode and pendingRequestValue.
 */
package net.mivorio.dev715649.app1008431;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the transport buttons and as the adapter's row-click and
 * context-menu callback. Row positions reach onContextItemSelected as menu item ids, and the
 * action is chosen by group id.
 */
public class Audio568548 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * -1 means not yet resolved.
     */
    int toolbarThemeId = -1;

    /**
     * Group ids for row actions handled in onContextItemSelected. They share one id space with the
     * save-sound, share and track-info ids below, so 11 to 19 must stay distinct from 1, 2, 3, 4
     * and 6.
     */
    private final static int CONTEXT_MENU_MENU_ID_DOWNLOAD_AND_PLAY = 11;
    private final static int CONTEXT_MENU_MOVE_MENU_ID_CACHE_TRACK = 12;
    private final static int CONTEXT_MENU_MOVE_MENU_ID_REMOVE_CACHED_TRACK = 13;
    private final static int CONTEXT_MENU_MENU_ID_PLAY_THIS_TRACK_NOW = 14;
    private final static int CONTEXT_MENU_MENU_ID_PLAY_TRACK = 15;
    private final static int CONTEXT_MENU_MENU_ID_PAUSE_TRACK = 16;
    private final static int CONTEXT_MENU_MENU_ID_STOP_TRACK = 17;
    private final static int CONTEXT_MENU_MENU_ID_RESTART_TRACK = 18;
    private final static int CONTEXT_MENU_MOVE_MENU_ID_DELETE_CACHED_TRACK = 19;

    /**
     * These three ids serve twice: as context-menu group ids and as permission request codes, so
     * onRequestPermissionsResult can map a grant back to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private final static int SAVE_SOUND_MENU_ID_RINGTONE = 1;
    private final static int SAVE_SOUND_MENU_ID_NOTIFICATION = 2;
    private final static int SAVE_SOUND_MENU_ID_ALARM = 3;

    /**
     * Context-menu group ids for the track info and share entries that populateItemContextMenu
     * adds to every valid row.
     */
    private final static int TRACK_INFO_MENU_ID = 6;
    private final static int SHARE_MENU_ID = 4;

    /**
     * Ids for the legacy managed dialogs: showDialog builds each once in onCreateDialog and
     * refills it in onPrepareDialog on every show until removeDialog discards it.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_LOADING_TRACK_INFO = 3;

    /**
     * Save-sound group id and row position held while the user is away in a permission prompt or
     * the write-settings screen. Both return to -1 once the request is granted, refused or
     * cancelled, and onActivityResult continues only while both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Defaults of white at alpha 0xDF (about 87 percent opaque) until applyThemeColors resolves
     * the toolbar theme's text colors.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    // AudioService references
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested turns true as soon as
     * bindService is called. Checking both keeps onStart from binding twice while a connection is
     * still pending and lets onStop unbind either way.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // AudioCacheService references
    private AudioCacheService audioCacheService;
    /**
     * Set when the cache service connects and cleared in onStop and on disconnect; the cache
     * binding itself happens on every onStart without a guard.
     */
    private boolean cacheBound;

    // Local broadcast receivers and manager
    private LocalBroadcastManager broadcastManager;
    /**
     * A non-null receiver is registered with broadcastManager. onStop unregisters and nulls each
     * one so the next onStart registers a fresh instance.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Feature switches read by populateItemContextMenu to decide which entries appear and by
     * onContextItemSelected before acting on a chosen entry; shareActionEnabled controls the
     * toolbar share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean soundEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Phase of the paused-time blink: false means the next tick hides the current time, true means
     * it shows it again.
     */
    private boolean timeBlinkOn = false;

    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the UI thread, where dialogs may be removed and shown.
     */
    private final Handler handler = new Handler();

    // UI components
    private TextView trackTitleView;
    /**
     * seekBar and trackTitleView are nulled in onStop; updatePlaybackUi and setTrackTitle look
     * them up again on demand.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Root view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Dialog texts saved and restored across recreation, so a visible track info dialog comes back
     * with the same content and scroll position.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info lookup is in progress. A non-null value saved in the bundle makes onCreate
     * treat the lookup as pending after recreation.
     */
    AudioItem gettingTrackItem;
    /**
     * Running lookup task, cancelled when the loading dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataLoadTask trackInfoTask;
    /**
     * Stream URI whose metadata lookup last failed; volatile because the error callback may write
     * it from a worker thread while isNewStreamUri reads it on the UI thread.
     */
    volatile String lastFailedStreamUri;

    /**
     * When true, track 0 starts as soon as both the service and the playlist are available;
     * onServiceConnected and setupPlaylistAdapter clear it once acted upon.
     */
    private boolean startPlaybackPending;
    /**
     * True when the track arrays describe a playlist that Audio568548_PlaylistManager must load or
     * expand instead of a fixed resource list.
     */
    private boolean playlistExpandable;

    /**
     * Last text passed to setTrackTitle. It is saved in the bundle and compared with
     * R.string.no_track to tell a real title from the empty-state message.
     */
    private String statusText;

    /**
     * Screen rotation read in onCreate; -1 means the default display was unavailable.
     */
    private int displayRotation = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    
    /**
     * Toolbar primary color from the swatch, also painted behind the music controls.
     */
    private int toolbarColor;

    // The playlist holds the audio items together with the shuffle and repeat modes
    private Playlist playlist;

    // The playlist adapter manages the content displayed by the recyclerView
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item while the options menu shows it, otherwise null. showRefreshProgress
     * needs it to expand the action view and falls back to startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * startProgressWhenReady records a refresh progress request made before the menu existed;
     * needRefreshAction decides whether the menu keeps its refresh item.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheManager cacheManager;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Track index requested by the launching intent; -1 means none. It is consumed once by
     * whichever of onServiceConnected or setupPlaylistAdapter first has both a service and a
     * playlist.
     */
    private int autoPlayTrack = -1;

    /**
     * File and keys for the persisted modes. Values are enum constant names, turned back into
     * enums with valueOf, so renaming a constant invalidates stored values.
     */
    private final static String PREFERENCE_FILENAME = "net.mivorio.dev715649.app1008431.AudioActivity";
    private final static String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";

    /**
     * True while the track info dialog is open; cleared by its OK button and its cancel listener.
     */
    boolean showingTrackInfo;
    private static boolean firstLaunch = true;

    /**
     * Shared by all instances of this activity.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    // Blinks the current time display while playback is paused
    private BlinkHelper timeBlinker = new BlinkHelper(new Runnable() {

        // Each tick flips currentTimeView visibility. timeBlinkOn starts false, so the first tick
        // hides the time.
        @Override
        public void run() {
            // The time view is looked up lazily, so a tick before the first time update has
            // nothing to toggle.
            if (currentTimeView == null) {
                return;
            }

            if (timeBlinkOn) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }

            timeBlinkOn = !timeBlinkOn;
        }

    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // The chain may still fire after onStop nulled seekBar or after the service went away;
            // it then ends without rescheduling.
            if (audioService == null || seekBar == null) {
                return;
            }

            // The service answers -1 when it has no position.
            int position = audioService.getCurrentPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                // ProgressBar clamps the -1 to its minimum, so the bar shows the start while the
                // text reads 0:00.
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // Rescheduling only while playing means pausing or stopping ends the one-second chain;
            // updatePlaybackUi posts it again when playback resumes.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }

    };

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names this activity may treat as its parents, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio568548_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the UI, restores saved dialog and refresh state, then either builds the playlist from
     * resources or asks the playlist manager for it. Service binding waits for onStart, so
     * playback work here only records intent (autoPlayTrack, startPlaybackPending).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio568548_activity_title);

        // The music controls live in a ViewStub so the layout can swap them in; the stub is absent
        // in layouts without them.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            // Inflate the music controls held in the ViewStub
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id declared in R.layout.music_controls
            // instead of taking one from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);

            if (musicControlsStub.inflate() == null) {
                // Nothing was inflated, so hide the stub
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The same lazy lookup is used by updatePlayPauseButtons, which may already have filled
        // these fields.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: this call and many later getAdapter calls assume
        // recyclerView is non-null.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showTrackInfo = false;

        // Resolved once per instance; the value later supplies AppUtils.getContentTitle for share
        // texts.
        if (toolbarThemeId == -1) {
            toolbarThemeId = AppUtils.resolveTheme(this);
        }

        // Recreation restores the dialog texts, status line and refresh flags saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // An item still being looked up counts as showing track info, so the load below asks
            // for a fresh playlist.
            if (gettingTrackItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the last status text back in the title view before the service reconnects and
            // updates it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Only a fresh launch reads the intent; after recreation the auto-play request has either
        // run or been dropped.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track to start. The index is used once the service and playlist are both
            // ready, then reset to -1. A re-created screen has used it already.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A new instance never carries a pending start over from an earlier one.
        startPlaybackPending = false;

        // When the manager is idle the playlist is either requested from it (expandable case,
        // answered by broadcast) or built here from the resource arrays and shown at once.
        if (!Audio568548_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio568548_track_types, R.array.Audio568548_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is shown, or a lookup is pending after recreation, the maximum
                // age passed is 0. Otherwise it is one day.
                long maxAge = (showingTrackInfo || showTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                // Worked example: with track info showing, maxAge is 0; otherwise it is
                // DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
                requestPlaylistLoad(maxAge);
            }
            else {
                // Same key that expandPlaylist gives its builder, so both ways of making the
                // playlist carry the same key.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio568548/playlist_2";
                Playlist.PlaylistBuilder trackBuilder = builder.loadResources(this, R.array.Audio568548_track_files,
                    R.array.Audio568548_track_titles, R.array.Audio568548_track_descriptions, R.array.Audio568548_track_types);
                // loadResources returns the builder that carries the loaded tracks; the remaining
                // settings go on that builder.
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.build();

                setupPlaylistAdapter();
            }
        }
        else {
            // The manager is already loading or expanding, so its broadcast will deliver the
            // playlist. Flags are computed only on a fresh launch because a restored bundle
            // already holds them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio568548_track_types, R.array.Audio568548_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Re-shows the refresh spinner for an expansion still running, or defers it until the
            // menu exists.
            if (Audio568548_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The volume keys control the music stream while this activity is shown
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load an ad into the content ad space
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // getDefaultDisplay may be null, leaving displayRotation at -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Picks the primary control color and a secondary color derived from it, then tints each
     * control: transport buttons and times use primary, shuffle and repeat indicators use
     * secondary. A themePrimaryColor of -1 means derive it from the toolbar theme; opaque white
     * has the same int value, -1, so it also triggers the derivation.
     */
    private void applyThemeColors(int themePrimaryColor) {
        if (themePrimaryColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else {
            primaryColor = themePrimaryColor;
        }

        // Secondary starts as primary and stays so when the activity has no toolbar theme
        // attribute.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView imageView = findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Callback with colors from the toolbar swatch; -1 marks a missing color. The dark color goes
     * to applyThemeColors, so a missing one falls back to the theme-derived color there.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarPrimary, int toolbarPrimaryDark) {
        if (toolbarPrimary != -1) {
            toolbarColor = toolbarPrimary;

            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);

            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(toolbarPrimaryDark);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Binds the player and cache services and registers all receivers for the visible period;
     * everything here is undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stays true until onStop, so a second onStart before the connection arrives
        // does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("net.mivorio.dev715649.app1008431.audio.action.START", null, this,
                AudioService.class);
            // Player type 0 is sent with the bind intent; AudioServiceReceiver reads the same
            // extra from state broadcasts.
            intent.putExtra("net.mivorio.dev715649.app1008431.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bound on every start without a guard; onStop unbinds it unconditionally, which keeps the
        // two calls paired.
        bindService(new Intent("net.mivorio.dev715649.app1008431.AudioCache.action.START", null, this,
            AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when the field is null, which holds after
        // construction and after onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1008431.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1008431.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1008431.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1008431.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1008431.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1008431.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev715649.app1008431.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1008431.Audio568548.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev715649.app1008431.Audio568548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev715649.app1008431.Audio568548.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev715649.app1008431.Audio568548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev715649.app1008431.Audio568548.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1008431.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev715649.app1008431.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Shows the idle state until onServiceConnected calls this again with a live service.
        updatePlaybackUi();
    }

    /**
     * For expandable playlists only: an EXPANDED status rebuilds the playlist by expanding again,
     * a SAVED status reloads the saved file if it is at most one day old, and any other status
     * leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Audio568548_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Persists the list scroll row on every pause, so restoreListScroll can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load an ad into the content ad space
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Saves the playlist only when the manager is not already saving or expanding, which would
     * write over its work.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio568548_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads the service fields, so it is stopped before the bindings go away.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding still waiting for its connection, or left after a disconnect, is released too.
        // bindRequested is reset with the binding so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Paired with the unconditional bindService in onStart.
        unbindService(cacheConnection);
        cacheBound = false;

        // Forces updatePlaybackUi and setTrackTitle to look these views up again after the next
        // start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and drops any deferred request for it.
        hideRefreshProgress();
    }

    /**
     * Cancels a running lookup so its callbacks do not reach a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog texts, scroll offset and refresh flags that onCreate reads back; the keys
     * here must match the ones read there.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFailedStreamUri);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog view only while it is shown; otherwise
        // the last stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Connects the activity to AudioService: on connect it refreshes the UI, reconciles the two
     * playlists and runs any pending auto-play or start request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's reference can yield null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            updatePlaybackUi();

            // A service already paused on this playlist starts the time blinking right away.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            // Playlist handshake: an empty service takes ours; a service holding the same playlist
            // keeps its instance and the activity adopts it, so both share one current index and
            // state; a service playing another playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayPending(false);
                }
                else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setPlayPending(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Worked example: autoPlayTrack 2 with the service stopped plays track 2. With the
                // service paused on this same playlist nothing starts. Either way the request is
                // used up.
                if (autoPlayTrack >= 0) {
                    // As in refreshPlaylistView, playback of this playlist is never interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // Sets the indicators from the persisted modes, not from the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // bindRequested stays true, so onStop still unbinds the connection the system may restore.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * Connects to AudioCacheService, points it at its data file, gives it to the adapter and
     * starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Switches the service to the shared cache file and merges in the per-activity file,
            // which mergeAndDelete then removes.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio568548_cache.dat");

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }

            // Rows can now show cache state, so their cache entries are reconciled.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheManager = null;
        }

    };

    /**
     * Applies player broadcasts to the controls. Broadcasts about any other playlist are ignored,
     * so the controls only ever reflect this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("net.mivorio.dev715649.app1008431.broadcast.STATE_CHANGED".equals(action)) {
                String stateVal = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.STATE");
                @SuppressWarnings("unused")
                int type = intent.getIntExtra("net.mivorio.dev715649.app1008431.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateVal);

                switch(state) {
                    // Stopped: resets the bar and time, shows Play, stops blinking and clears the
                    // title unless it already shows the no-track message.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing: shows the new now-playing text and the Pause button at once,
                    // before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Playing: updatePlaybackUi reloads duration and position and restarts the
                    // one-second progress updater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        stopTimeBlink();
                        break;
                    // Paused: shows Play and blinks the frozen time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change also redraws the rows and refreshes cache states.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The rows' playback labels follow the player.
                startCacheSync();

                return;
            }

            // Position updates arrive only as a millisecond offset; the time text is formatted
            // from the same value.
            if ("net.mivorio.dev715649.app1008431.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev715649.app1008431.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

                return;
    
            }

            // Worked example: text "Song" while the service is Stopped and statusText is a title
            // becomes "", keeping the stopped screen blank; a null or empty text becomes the
            // no-track message.
            if ("net.mivorio.dev715649.app1008431.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.NOW_PLAYING_TEXT");

                if (text != null && text.length() != 0) {
                    // Keep the title cleared once playback has stopped
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);

                return;

            }

            // No UI change on track change; the following state broadcasts update the controls.
            if ("net.mivorio.dev715649.app1008431.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // Error messages replace the title line; a missing message leaves it unchanged.
            if ("net.mivorio.dev715649.app1008431.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.ERROR_MESSAGE");
        
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }

    }

    /**
     * Both ringtone results are consumed here without a change to the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("net.mivorio.dev715649.app1008431.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if("net.mivorio.dev715649.app1008431.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }

    }

    /**
     * Any cache status or load broadcast redraws every row, since the change may affect any track.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed, which its row shows.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the current
     * one and is synced to the service, a missing saved playlist triggers an expansion, and errors
     * stop the refresh spinner where needed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("net.mivorio.dev715649.app1008431.Audio568548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced. True only when a service is bound and it
                // holds no playlist or one the same as the old list; with no service it is false,
                // which keeps the service call below from running.
                boolean playlistMatches = !(audioService == null ||
                    (audioService.getPlaylist() != null &&
                      !audioService.getPlaylist().isSameAs(playlist)));

                // Read before the assignment so the persisted modes override whatever the loaded
                // file carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager leaves its result in a static slot; a null result leaves the current
                // playlist in place.
                Playlist loadedPlaylist = Audio568548_PlaylistManager.getLastPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncs the service before the adapter is rebuilt, so setupPlaylistAdapter
                    // sees the service's updated playlist when it checks for auto-play.
                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded playlist back through the manager.
                    savePlaylist();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // The state receiver ignored broadcasts while the playlists differed, so the
                    // controls are refreshed here.
                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }

                return;
            }

            // No saved playlist is available, so it is built from scratch.
            if("net.mivorio.dev715649.app1008431.Audio568548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same replacement as for a loaded playlist, except nothing is saved here: the expand
            // request already asked the manager to save after expanding.
            if("net.mivorio.dev715649.app1008431.Audio568548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatches = !(audioService == null ||
                    (audioService.getPlaylist() != null &&
                      !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio568548_PlaylistManager.getLastPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Hidden whether or not a playlist arrived, ending the refresh spinner started by
                // expandPlaylist.
                hideRefreshProgress();
                return;
            }

            if("net.mivorio.dev715649.app1008431.Audio568548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if("net.mivorio.dev715649.app1008431.Audio568548.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }

                return;
            }
        }

    }

    // Carries the current track and player state of the service playlist
    // over to a newly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Requires a bound service. Both callers have already assigned playlist = newPlaylist, so
        // the comparisons below test the service list against the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.complete();

                // When the service list and the new one are not identical, the new list gets its
                // current index from the service: first from the service list's own index,
                // otherwise by finding the service's current item in the new list.
                if (!serviceList.isIdentical(playlist)) {
                    // A service playing some other playlist is left untouched. The new playlist is
                    // not handed to it and retryCount is not reset.
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Worked example: the service list is at index 4 but the service plays an item
                    // that sits at index 6 in the new list; the item match fails at 4, so indexOf
                    // finds 6 and the new list is set to 6.
                    int trackIndex = serviceList.getCurrentIndex();

                    if (trackIndex == -1 || !AudioItem.same(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceItem);

                            if (trackIndex == -1) {
                                // Try searching by URI
                                trackIndex = newPlaylist.indexOf(serviceItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // An index still -1, or out of range for the new list, leaves its current
                    // index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copies the player state so the rows show the right playback labels.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. An empty
     * playlist with the key and current modes is handed over first through the static slot, and
     * the EXPANDED broadcast later brings back the finished list.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev715649.app1008431.Audio568548.PlaylistManager.action.EXPAND",
            null, this.getApplicationContext(), Audio568548_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio568548/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio568548_PlaylistManager.setLastPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.FILES_RES_ID", R.array.Audio568548_track_files);
        intent.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio568548_track_titles);
        intent.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio568548_track_descriptions);
        intent.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio568548_track_types);
        // Same file name that requestPlaylistLoad and savePlaylist use, so the expanded result is
        // what a later load reads.
        String filename = "Audio568548_playlist.json";
        intent.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, restores the
     * list scroll, then runs any pending auto-play or first-track start once both service and
     * playlist exist.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio568548);
            // The cache service may not be connected yet; cacheConnection gives it to the adapter
            // when it arrives.
            adapter.setCacheService(audioCacheService);
            recyclerView.setAdapter(adapter);
            // A playlist that arrives after the cache service connected is synced now.
            if (audioCacheService != null) {
                startCacheSync();
            }
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Worked example: autoPlayTrack 3 with the service stopped plays track 3; if the service
        // is paused on another playlist it also plays; if it is paused on this one, nothing
        // starts. The request is dropped in every case.
        if (playlist != null && audioService != null) {
            boolean playlistMatches = false;

            if (autoPlayTrack >= 0) {
                playlistMatches = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayTrack);
                }
    
                autoPlayTrack = -1;
            }
            else if (!startPlaybackPending) {
                // Nothing pending; the return also leaves startPlaybackPending untouched.
                return;
            }
            else {
                playlistMatches = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
            }

            // Cleared only after a pending request was acted upon.
            startPlaybackPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onPlaylistItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index even without a service, then, if the adapter has an item
     * at that position and a service exists, gives the playlist to the service and sends a play
     * intent with the index. An unbound service is bound with the same intent; a bound one gets an
     * immediate UI refresh.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setPlayPending(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev715649.app1008431.extra.TRACK_INDEX", position);
            startService(intent);

            // With the view field null, updatePlaybackUi writes the new track's now-playing text
            // even when a title is already shown.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Private preference file shared by every use of the persisted modes.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(PREFERENCE_FILENAME, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon and persists the name
     * with commit, which writes synchronously. The message toast appears only for non-empty text,
     * so menu choices pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFERENCE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffles the local list, then reshuffles the service's list only when its order differs from
     * the local list. When the service holds the very same instance (adopted in
     * onServiceConnected), it already has the new order and is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;

        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPlayerPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFERENCE_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Persisted mode first. Because loadSavedRepeatMode returns OFF when nothing is stored, the
     * playlist and service fallbacks apply only if the preference file is unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * valueOf throws if the stored string is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            String repeatStr = prefs.getString(PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatStr);
        }

        return repeatMode;
    }

    /**
     * valueOf throws if the stored string is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            String shuffleStr = prefs.getString(PREFERENCE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleStr);
        }

        return shuffleMode;
    }

    /**
     * Reads the row saved by saveListState from this activity's own getPreferences file, not the
     * player file; 0 scrolls to the top.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        int firstSelectedRow = 0;

        if (prefs != null) {
            firstSelectedRow = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstSelectedRow);
            }
        }
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its playback state name and
     * current index.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION occurs when no row is fully visible, for example an empty list or a row
        // taller than the list. It is stored as 0.
        int firstSelectedRow = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstSelectedRow == RecyclerView.NO_POSITION) {
            firstSelectedRow = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", firstSelectedRow);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Keeps or removes the share and refresh items from the current flags, and shows a spinner
     * that was deferred because refreshItem did not exist yet.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem must be set before showRefreshProgress runs, or the deferred request would
        // just be stored again.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio item matching the persisted modes each time the menu opens; any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();

            if (shuffleMenu != null) {
                MenuItem modeItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();

            if (repeatMenu != null) {
                int repeatResourceId = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatResourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatResourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem modeItem = repeatMenu.findItem(repeatResourceId);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True only when the service's playlist is the same as the one shown; most UI updates and
     * receivers depend on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Shuffle choices leave handledItem false, so after switching they are also passed to
     * super.onOptionsItemSelected. Repeat choices need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledItem = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handledItem = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledItem = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledItem = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledItem = true;
                }
                break;
            // Builds the share text with this priority: the service's now-playing title plus the
            // item's web URL; else the playlist's current item through buildListeningText; else a
            // message naming the content title.
            case R.id.share:
                AudioItem audioItem = null;
                String messageText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();

                    if (titleText != null && titleText.length() > 0 &&
                        !titleText.equals(getString(R.string.no_track))) {
                        // Worked example: now-playing text "News" gives listening_to formatted
                        // with "News", then " " and the item's URI are appended if it has a web
                        // URL.
                        messageText = getString(R.string.listening_to, titleText);
                    }

                    audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasWebUrl()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }

                        messageText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    audioItem = playlist.getCurrentItem();
                    messageText = buildListeningText(audioItem);
                } 

                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppUtils.getContentTitle(this, toolbarThemeId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                startActivity(shareIntent);

                handledItem = true;
                break;
            // Stop is sent as a service intent, and the resulting STATE_CHANGED broadcast updates
            // the controls.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handledItem = true;
                break;
            // Always shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledItem = true;
                break;
        }

        if (handledItem) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a row's menu: the row position becomes each entry's item id and the action its group
     * id, which onContextItemSelected depends on. Invalid positions add nothing.
     */
    @Override
    public final void populateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(TRACK_INFO_MENU_ID, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone entry only on devices with a phone radio.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(SAVE_SOUND_MENU_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (soundEnabled) {
            menu.add(SAVE_SOUND_MENU_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(SAVE_SOUND_MENU_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(SHARE_MENU_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on group id and uses the item id as the row index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        // Items added by populateItemContextMenu use the row position as item id, so -1 means the item
        // is not one of ours.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Save-sound entries first need permission to write system settings, then storage
            // permission; canWriteSettings decides which step starts.
            case SAVE_SOUND_MENU_ID_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SAVE_SOUND_MENU_ID_RINGTONE, index);
                    }
                    else {
                        requestWriteSettings(SAVE_SOUND_MENU_ID_RINGTONE, index);
                    }
                }

                break;
            }
            case SAVE_SOUND_MENU_ID_NOTIFICATION: {
                if (soundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SAVE_SOUND_MENU_ID_NOTIFICATION, index);
                    }
                    else {
                        requestWriteSettings(SAVE_SOUND_MENU_ID_NOTIFICATION, index);
                    }
                }

                break;
            }
            case SAVE_SOUND_MENU_ID_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(SAVE_SOUND_MENU_ID_ALARM, index);
                    }
                    else {
                        requestWriteSettings(SAVE_SOUND_MENU_ID_ALARM, index);
                    }
                }

                break;
            }
            // Shares one row's text; a missing item or playlist shows an error toast instead.
            case SHARE_MENU_ID: {
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String messageText = buildListeningText(audioItem);

                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to, AppUtils.getContentTitle(this, toolbarThemeId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            }
            // The lookup itself starts in onPrepareDialog when the loading dialog is shown.
            case TRACK_INFO_MENU_ID: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        gettingTrackItem = audioItem;
                        showDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }

                break;
            }
            // Download-then-play: a play intent for this row is wrapped in a PendingIntent and
            // handed to the cache service with the download, either through the bound service or a
            // DOWNLOAD intent with AUTOPLAY set.
            case CONTEXT_MENU_MENU_ID_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep this PendingIntent from matching and replacing
                        // an earlier one for another track.
                        int requestCode = IdGenerator.nextId();

                        Playlist playlist = this.playlist;
                        String titleStr = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev715649.app1008431.audio.action.PLAY", null,
                            this, AudioService.class);

                        playIntent.putExtra("net.mivorio.dev715649.app1008431.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev715649.app1008431.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("net.mivorio.dev715649.app1008431.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("net.mivorio.dev715649.app1008431.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio568548_PlaylistManager.getActionPrefix());

                        if (titleStr != null && !titleStr.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev715649.app1008431.extra.TITLE", titleStr);
                        }

                        // A second PendingIntent lets the receiver reload the playlist file when
                        // the play intent fires.
                        Intent playlistIntent = Audio568548_PlaylistManager.createLoadIntent(this, "Audio568548_playlist.json");
                        playIntent.putExtra("net.mivorio.dev715649.app1008431.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), playlistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent intent = new Intent("net.mivorio.dev715649.app1008431.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev715649.app1008431.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev715649.app1008431.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }
            // Queues a download only, through the bound service or a DOWNLOAD intent with AUTOPLAY
            // false; live streams and non-downloadable items are skipped.
            case CONTEXT_MENU_MOVE_MENU_ID_CACHE_TRACK: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("net.mivorio.dev715649.app1008431.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev715649.app1008431.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;
            }
            // Cancels a download in progress for the row; needs a bound cache service.
            case CONTEXT_MENU_MOVE_MENU_ID_REMOVE_CACHED_TRACK: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }
            case CONTEXT_MENU_MENU_ID_PLAY_THIS_TRACK_NOW: {
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case CONTEXT_MENU_MENU_ID_PLAY_TRACK: {
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }
            // Pause and stop act only on the row that is current in the service's playlist; other
            // rows are ignored.
            case CONTEXT_MENU_MENU_ID_PAUSE_TRACK: {
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setPlayPending(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;
            }
            case CONTEXT_MENU_MENU_ID_STOP_TRACK: {
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setPlayPending(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }
            // Rewinds the service when the row is its current track. For any row, a bound cache
            // service resets its stored playback position to 0; only a reset or rewind redraws the
            // list.
            case CONTEXT_MENU_MENU_ID_RESTART_TRACK: {
                boolean performUpdate = false;

                if (audioService != null && playlist != null) {
                    // The current track is rewound in the service. For any track, a bound cache
                    // service resets its saved playback position to 0 and the list redraws.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // The track is the current one, so rewind it in the service
                        audioService.retryCount = 0;
                        audioService.setPlayPending(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getTrackUri(index), 0);
                        }

                        performUpdate = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getTrackUri(index), 0);
                        performUpdate = true;
                    }

                    if (performUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            // Removes the cached copy, through the bound service or a DELETE intent.
            case CONTEXT_MENU_MOVE_MENU_ID_DELETE_CACHED_TRACK: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("net.mivorio.dev715649.app1008431.AudioCache.action.DELETE", null,
                                this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Result of the storage permission request. Request codes are the save-sound group ids, and
     * the row comes from pendingRequestValue; an empty result array means the prompt was
     * dismissed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SAVE_SOUND_MENU_ID_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case SAVE_SOUND_MENU_ID_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case SAVE_SOUND_MENU_ID_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                // Not handled here, pass to parent
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Clears the pending request for every code, including those passed to super.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Final step before saving a sound: with storage permission the sound is set at once,
     * otherwise the permission is requested, after an explanation dialog when the platform asks
     * for one.
     */
    private void requestStoragePermission(int requestCode, int value) {
        pendingRequestCode = requestCode;
        pendingRequestValue = value;

        // The sound file is written to external storage
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The dialog's OK button requests the permission with pendingRequestCode; Cancel
                // or dismissing it clears the pending request.
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Yes button clicked, request the permission
                                    ActivityCompat.requestPermissions(Audio568548.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                // No-button shares the default branch and clears the pending
                                // request.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // No button clicked
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestValue = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestValue = -1;
                        }

                    }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else {
            // Permission has already been granted
            switch (requestCode) {
                // Permission already granted: the sound is set immediately and nothing stays
                // pending.
                case SAVE_SOUND_MENU_ID_RINGTONE:
                    setAsSystemSound(value, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SAVE_SOUND_MENU_ID_NOTIFICATION:
                    setAsSystemSound(value, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SAVE_SOUND_MENU_ID_ALARM:
                    setAsSystemSound(value, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Explains the write-settings permission and opens the system screen for it with request code
     * 50, which onActivityResult matches.
     */
    private void requestWriteSettings(int requestCode, int value) {
        pendingRequestCode = requestCode;
        pendingRequestValue = value;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // Yes button clicked, open the system settings to grant the permission

                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Targets this app's own entry in the write-settings screen.
                            intent.setData(Uri.parse("package:net.mivorio.dev715649.app1008431"));
                            startActivityForResult(intent, 50);

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // No button clicked

                        default:
                            pendingRequestCode = -1;
                            pendingRequestValue = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestValue = -1;
                }

            }
        );
    }

    /**
     * Before Android M the permission is granted at install, so this is always true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) ?
            Settings.System.canWrite(this) : true;
    }

    /**
     * Back from the write-settings screen: if it is now granted, the pending save continues to the
     * storage step; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestValue);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called by lookup callbacks with the result; clears the lookup state at once and posts the
     * dialog changes to the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final LookupResult result) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);

                    String newLine = System.getProperty("line.separator");

                    // Without a result the dialog shows the item title alone and no stream status
                    // section.
                    if (result == null || result == LookupResult.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // Worked example: item title "Radio One" and song "Tune" give "Radio One",
                        // two line separators, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title +
                                newLine + newLine + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Stream status block: online or offline, then listeners, peak, maximum
                        // and bitrate, one per line.
                        trackInfoShoutcast = getString(
                            result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                            newLine + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                            newLine + getString(R.string.metadata_max_listeners, result.maxListeners) +
                            newLine + getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    // Flag set before showDialog because onPrepareDialog fills the dialog only
                    // while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewStreamUri(audioItem.uri);
                }

            });
        }
    }

    /**
     * True for any non-null value that differs from lastFailedStreamUri. While lastFailedStreamUri
     * is null, every non-null URI counts as new.
     */
    private boolean isNewStreamUri(String uri) {
        return uri != null && !uri.equals(lastFailedStreamUri);
    }

    /**
     * The lookup has answered, so no task runs any more.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /**
     * The panel is about to show the track, so no lookup is pending and a recreated activity does
     * not start it again.
     */
    void clearGettingTrackItem() {
        gettingTrackItem = null;
    }

    /**
     * The panel of a newly shown track opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Builds each managed dialog once; onPrepareDialog fills it before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info);

                dialog = builder
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both end the showing state, so a recreated activity
                            // does not reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }

                    })
                    .create();

                break;
            }

            // Cancelling the loading dialog stops the lookup and forgets the item, so no info
            // dialog follows.
            case DIALOG_LOADING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (Audio568548.this.trackInfoTask != null) {
                                Audio568548.this.trackInfoTask.cancel(true);
                                Audio568548.this.trackInfoTask = null;
                                Audio568548.this.gettingTrackItem = null;

                                removeDialog(DIALOG_LOADING_TRACK_INFO);
                            }
                        }

                    }
                );

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs on every showDialog: fills the info dialog from the saved strings or starts the lookup
     * for the loading dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The dialog may be re-prepared while nothing should show; it is then left as it
                // is.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleView = trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section (artist, album, year, stream status, description) shows its
                // heading, rule and text only when its string is non-empty, otherwise all three
                // are hidden.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll offset is restored only when a description is present.
                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog has laid out its
                            // content.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            }
            // Preparing the loading dialog starts the lookup. Live streams are fetched only when
            // their URI differs from lastFailedStreamUri. Assets are opened from the playlist
            // folder, and other items go to a file task.
            case DIALOG_LOADING_TRACK_INFO: {
                final AudioItem audioItem = gettingTrackItem;

                // No item to look up; removal is posted because the dialog is still being
                // prepared.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_LOADING_TRACK_INFO);
                            }

                        });
                    }

                    break;
                }

                if (audioItem.type.isLiveStream()) {
                    // A stream whose lookup last failed is shown with its own data at once instead
                    // of querying it again.
                    if (isNewStreamUri(audioItem.uri)) {
                        gettingTrackItem = audioItem;

                        // A failed lookup remembers the address and shows the error toast.
                        MetadataTask trackTask = new MetadataTask(new StreamLookupListener(this, audioItem),
                            new StreamLookupErrorRunnable(this));
                        trackInfoTask = trackTask;
                        trackTask.execute(audioItem.uri);
                    }
                    else {
                        // Shows the title and description without stream status.
                        showTrackInfo(audioItem, LookupResult.empty());
                    }
                }
                else {
                    gettingTrackItem = audioItem;

                    // The tags fill the dialog. A file that can't be read shows the title and
                    // description alone.
                    TrackInfoListener listener = new TrackTagsListener(this, audioItem);
    
                    if (audioItem.isAsset()) {
                        AssetLoadTask loadAssetTask = new AssetLoadTask(listener, new TrackTagsFallbackRunnable(this, audioItem));
                        trackInfoTask = loadAssetTask;
    
                        try {
                            String assetName = audioItem.uri;

                            // A screen re-created during the lookup may still be loading its
                            // playlist; the asset then can't be found and the catch below shows
                            // the item's own info.
                            String playlistFolder = playlist != null ? playlist.folder : null;

                            // Worked example: folder "tracks" and uri "a.mp3" open the asset
                            // "tracks/a.mp3"; a null or empty folder uses the uri unchanged.
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                assetName = playlistFolder + "/" + assetName;
                            }

                            // openFd throws a FileNotFoundException, an IOException, for missing
                            // assets and for assets stored compressed.
                            AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(assetName);
                            loadAssetTask.execute(assetFileDescriptor);
                        }
                        catch (IOException e) {
                            // On failure the lookup state is cleared and the fallback posts the
                            // item's own info.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
    
                            if (handler != null) {
                                handler.post(new TrackTagsFallbackRunnable(this, audioItem));
                            }
                        }
                    }
                    else {
                        // Any item that is neither a stream nor an asset is read through a
                        // FileLoadTask with its uri.
                        FileLoadTask loadFileTask = new FileLoadTask(listener, new TrackTagsFallbackRunnable(this, audioItem));
                        trackInfoTask = loadFileTask;
                        loadFileTask.execute(audioItem.uri);
                    }
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it out.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sends the row's item to SetRingtoneService. It first checks for mounted external storage, a
     * playlist, a valid item that is not a live stream, and telephony for ringtones, showing a
     * toast when any check fails.
     */
    private void setAsSystemSound(int position, int ringtoneManagerType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneManagerType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneManagerType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev715649.app1008431.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev715649.app1008431.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev715649.app1008431.SetRingtoneService.RINGTONE_TYPE", ringtoneManagerType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneManagerType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types the menu offers are valid; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneManagerType) {
        switch (ringtoneManagerType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneManagerType);
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Worked example: title "Song", artist "Ann", no album, year "1999" give "Song (Ann, 1999)",
     * then " " and the URI if it is a web URL. With no title the URI alone is used. The result is
     * always wrapped in R.string.listening_to.
     */
    private String buildListeningText(AudioItem audioItem) {
        String messageText = "";

        if (audioItem != null) {
            String titleStr = audioItem.title;

            if (titleStr != null && titleStr.length() > 0) {
                messageText = titleStr;

                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;

                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    messageText += " (";

                    if (hasArtist) {
                        messageText += trackArtist;

                        if (hasAlbum) {
                            messageText += ", " + trackAlbum;

                            if (hasYear) {
                                messageText += ", " + trackYear;
                            }
                        }
                        else if (hasYear) {
                            messageText += ", " + trackYear;
                        }
                    }
                    else if (hasAlbum) {
                        messageText += trackAlbum;
                        if (hasYear) {
                            messageText += ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        messageText += trackYear;
                    }

                    messageText += ")";
                }

                if (audioItem.hasWebUrl()) {
                    if (messageText.length() > 0) {
                        messageText += " ";
                    }

                    messageText += audioItem.uri;
                }
            }
            else {
                String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    messageText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, messageText);
    }

    /**
     * Transport and indicator buttons. Play gives the service this playlist and starts the current
     * index; Previous and Next go to the service when it plays this playlist, otherwise they only
     * move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play resumes from the playlist's current index, or 0 without a playlist.
                intent.putExtra("net.mivorio.dev715649.app1008431.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev715649.app1008431.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // The service is playing another playlist or none, so only the local selection moves.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycle through off, repeat one and repeat all
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets the flag that
     * onCreateOptionsMenu reads.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        }

        // The menu isn't ready yet, show the progress once it is
        startProgressWhenReady = true;
    }

    /**
     * Also clears the deferred flag, so a spinner requested before the menu existed is not shown
     * later.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar, times, title and play/pause buttons. With the service playing this
     * playlist they show the live track and the bar becomes seekable; otherwise everything resets
     * to the idle state.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is rewritten only when the view was reset, nothing was shown, or it
                // shows the no-track message, so an error text from the service is not overwritten
                // on every refresh.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();

                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else {
                    setTotalTimeText("0:00");
                }

                // Starts the one-second updater chain that keeps the bar moving while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // A new listener replaces the old one on each refresh.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags seek, so setProgress calls from the updater do not loop back
                    // into the service; the time text follows the drag even when nothing is
                    // seeked.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }

            });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // Idle state: the bar is disabled, times read 0:00, the title shows no track, blinking
        // stops and rows redraw.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTimeBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the manager to load the saved playlist file; maxAge is its age limit in milliseconds,
     * and the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev715649.app1008431.Audio568548.PlaylistManager.action.LOAD", null,
            this, Audio568548_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.FILENAME", "Audio568548_playlist.json");
        intent.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is placed in the manager's static slot before the service starts, so the SAVE
     * action finds it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev715649.app1008431.Audio568548.PlaylistManager.action.SAVE", null,
            this, Audio568548_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.FILENAME", "Audio568548_playlist.json");
        Audio568548_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows Pause only when playing and the service holds this playlist, otherwise Play; the two
     * buttons are never visible together.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it primary; any other mode restores the
     * shuffle drawable in the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button == null) {
            return;
        }

        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS uses the repeat drawable, whose second
     * setColorFilter call replaces the first, leaving it tinted primary; OFF and any other mode
     * tint it secondary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);

        if (imageView == null) {
            return;
        }

        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Empty or null messages are skipped.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        // Reuse one toast so that repeated messages replace each other
        if (toast == null) {
            // Created once with empty text; later calls set the text and show it again.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Lazily finds and caches the total time view, then sets the text if the view exists.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Lazily finds and caches the current time view; the blinker and stopTimeBlink rely on this
     * field.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Records the text even when the view is missing, so it is still saved with the instance state
     * and compared against the no-track message.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Restores visibility because the blinker may have stopped with the time hidden. Nothing
     * happens before the time view has been looked up.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs CacheSyncTask over this playlist, replacing a run that hasn't finished.
     */
    private void startCacheSync() {
        // cancel(true) also interrupts the worker; the loops check isCancelled between rows.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }

        cacheTask = new CacheSyncTask();
        cacheTask.owner = this;
        cacheTask.execute();
    }

    /**
     * True only with a connected cache service, a non-empty key and an existing file at the
     * service's path for it.
     */
    private boolean isCachedFileAvailable(String key) {
        return audioCacheService != null && key != null && key.length() > 0 &&
            new File(audioCacheService.getFilePath(key)).exists();
    }

    /**
     * Background pass that reconciles each row's cache entry with the files on disk and the
     * player, then redraws the list if anything changed. It reads the activity's fields through
     * owner from a worker thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio568548 owner;

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread, where the adapter may be touched.
            Boolean cacheStateChanged = (Boolean) result;

            if (!isCancelled() && cacheStateChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Snapshot used for the null check; the loops read owner.playlist directly.
            Playlist playlist = owner.playlist;
            boolean cacheStateChanged = false;

            if (playlist != null && owner.audioCacheService != null) {
                // Connectivity decides whether cached copies stay pinned and whether queued
                // downloads may start.
                boolean useCache = CacheConnectivity.isCachingAllowed();
                boolean queueForCache = CacheConnectivity.isDownloadAllowed();

                if (owner.audioService != null) {
                    boolean currentItemIsFromPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem audioServiceItem = currentItemIsFromPlaylist ?
                        owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String audioUrl = audioItem.uri;
                        boolean isServiceItem = audioItem.matches(audioServiceItem);

                        if (owner.audioCacheService.containsItem(audioUrl)) {
                            CacheItem item = owner.audioCacheService.getItem(audioUrl);

                            // Pinned entries stay pinned only while caching is allowed and the
                            // cached file exists.
                            if (item.pinned) {
                                // Drop the cached flag if caching is disabled or the file is gone
                                if (!(useCache && owner.isCachedFileAvailable(item.key))) {
                                    owner.audioCacheService.setPinned(audioUrl, false);
                                    cacheStateChanged = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (useCache && owner.isCachedFileAvailable(item.key)) {
                                    owner.audioCacheService.setPinned(audioUrl, true);
                                }
                                else {
                                    owner.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                }

                                cacheStateChanged = true;
                            }

                            CacheItem.CacheState itemState = item.state;

                            // Queued entries start downloading once downloads are allowed; live
                            // streams and non-downloadable items wait.
                            if (queueForCache && itemState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    owner.audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                            else if ((itemState == CacheItem.CacheState.PLAYING ||
                                itemState == CacheItem.CacheState.STREAMING) &&
                                (!currentItemIsFromPlaylist || !isServiceItem)) {
                                owner.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                cacheStateChanged = true;
                            }
                        }

                        // Mirror the service's player state on the current track
                        if (currentItemIsFromPlaylist && isServiceItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    owner.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else {
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }

                                owner.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                            }

                            cacheStateChanged = true;
                        }
                    }
                }
                else {
                    // Without a service only the pinning rules run; play states are left
                    // untouched.
                    int size = owner.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String audioUrl = audioItem.uri;

                        if (owner.audioCacheService.containsItem(audioUrl)) {
                            CacheItem item = owner.audioCacheService.getItem(audioUrl);

                            if (item.pinned) {
                                if (useCache && owner.isCachedFileAvailable(item.key)) {
                                    continue;
                                }

                                owner.audioCacheService.setPinned(audioUrl, false);
                            }
                            else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (useCache && owner.isCachedFileAvailable(item.key)) {
                                    owner.audioCacheService.setPinned(audioUrl, true);
                                }
                                else {
                                    owner.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                }
                            }

                            cacheStateChanged = true;
                        }
                    }
                }
            }

            // Boxed to Boolean for onPostExecute, which casts it back.
            return cacheStateChanged;
        }
    }

}
