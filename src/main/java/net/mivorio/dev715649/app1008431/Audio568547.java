/*
 * Shows a list of audio tracks and drives playback of that list through a bound AudioService,
 * while a bound AudioCacheService tracks each track's cache state. The playlist is either built at
 * once from string-array resources or, when expandable, loaded, expanded and saved by the
 * playlist-manager service, which reports back by local broadcast. onStart binds both services and
 * registers four local broadcast receivers, and onStop undoes all of it, so service updates only
 * reach the screen while it is started. The playback controls, the shuffle and repeat indicators,
 * a track-info dialog filled by background lookup tasks, and a per-track context menu all read and
 * update the shared playlist and service fields.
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
 * Displays a list of audio tracks that can be tapped to play.
 */
public class Audio568547 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {

    /**
     * Request codes passed to ActivityCompat.requestPermissions and kept in pendingRequestType.
     * onRequestPermissionsResult and requestStoragePermission switch on them to pick the
     * RingtoneManager type that setRingtone receives: ringtone, notification or alarm.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings.
     * onActivityResult matches it and then continues with the storage-permission step for the
     * pending track.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog lifecycle. Preparing the
     * progress dialog is what starts the metadata lookup, and the info dialog shows its result.
     */
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    static final int DIALOG_TRACK_INFO = 2;

    private static boolean sFirstLaunch = true;

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio568547_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * -1 means not yet loaded; onCreate resolves the app's theme once.
     */
    int toolbarThemeId = -1;

    /**
     * Remember which sound type and which track asked for permission while a rationale dialog, the
     * system settings screen or the permission prompt is open. -1 in both means nothing is
     * pending, and each outcome path resets them to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * The track whose info is being looked up. The context menu sets it before showing the
     * progress dialog, and onPrepareDialog reads it. It is saved in the bundle so that a
     * re-created screen can restart the lookup, and a restored non-null value marks the launch as
     * newTrack in onCreate.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. Cancelling the progress dialog cancels it, as does onDestroy, and
     * it is cleared whenever a lookup ends.
     */
    MetadataLoadTask trackInfoTask;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * Playlist object when the two are isSameAs, after which changes such as setCurrentIndex act
     * on the object the service holds.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Decides whether the playlist comes from the manager service. It picks the load path in
     * onCreate, triggers a reload or re-expansion in onRestart, and triggers saving in onStop. It
     * is kept across re-creation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item, otherwise it removes it. It is saved
     * in the bundle so a rotated screen keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Null until the options menu is created, and null again when the refresh item was removed.
     * startRefreshSpinner needs it to expand the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when a spinner was requested before the menu existed. onCreateOptionsMenu checks it and
     * starts the spinner once the refresh item is found. It is saved in the bundle so the request
     * survives rotation.
     */
    private boolean startProgressWhenReady;

    /**
     * When true, whichever of refreshPlaylistView or onServiceConnected first has both a playlist
     * and a service plays track 0. Both then reset it.
     */
    private boolean playlistLoadPending;
    /**
     * These flags decide which context-menu entries populateItemContextMenu adds, and whether
     * onContextItemSelected acts on a chosen entry.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Background color for the music controls. It is set in onToolbarSwatchReady only when a
     * swatch other than -1 arrives.
     */
    private int toolbarSwatchColor;
    /**
     * Starting tints for the controls and the indicators. applyColorTheme overwrites both, and the
     * icon updaters read them.
     */
    private int toolbarColor = -536870913;
    private int indicatorColor = -536870913;
    private boolean retainingInstance;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * With textColor -1 the control tint comes from the toolbar theme's primary text color, and if
     * the theme attribute resolves to 0 the earlier toolbarColor stays. Any other value is used
     * directly. indicatorColor starts equal to toolbarColor and, when a toolbar theme exists,
     * becomes that theme's secondary text color derived from it. Play, pause, prev, next, the
     * title and both times get toolbarColor. Shuffle and repeat get indicatorColor, which the icon
     * updaters reuse for their off states.
     */
    private void applyColorTheme(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
                toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
        }
        else toolbarColor = textColor;

        indicatorColor = toolbarColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), toolbarColor);
        }

        // Any of these views may be absent from the inflated layout, so each lookup is
        // null-checked before it is tinted.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(toolbarColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int fallbackTextColor) {
        // A swatch of -1 means none arrived, so the background stays as it is. The text and icon
        // colors are still reapplied with the fallback color.
        if (swatch != -1) {
            toolbarSwatchColor = swatch;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyColorTheme(fallbackTextColor);
    }

    private static String getEventKey() {
        // Lower-cases the literal and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Overridden with an empty body that does not call super, so the base class's handling of this
     * callback doesn't run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // broadcastManager must exist before onStart, because registerReceivers and onStop use it
        // without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio568547_activity_title);

        // The controls stub is given the music_controls layout and inflated once. If inflation
        // yields no root, the stub is hidden instead.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's own id in place instead of overriding it.
            stub.setInflatedId(View.NO_ID);
            View root = stub.inflate();
            if (root == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields, which setPlayPauseVisible reuses when
        // it switches which of the two is visible.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Prev, next, shuffle and repeat all send their clicks to onClick, which dispatches on the
        // view id.
        ImageButton button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because this call and later getAdapter calls
        // dereference recyclerView directly.
        recyclerView = this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme id is resolved only once. The share fallback text later passes it to
        // AppUtils.getContentTitle.
        if (toolbarThemeId == -1)
            toolbarThemeId = AppUtils.resolveTheme(this);

        // newTrack becomes true when a track-info lookup was under way when the state was saved.
        // Together with showingTrackInfo it removes the age limit on loading the cached playlist
        // below.
        boolean newTrack = false;
        boolean showingTrackInfo = false;
        // The keys read here mirror the ones onSaveInstanceState writes. A missing string key
        // comes back null, and a missing scroll key comes back 0.
        if (savedInstanceState != null) {
            // Restore state here
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                newTrack = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title is restored through setTrackTitle, which also refills statusText, so the
            // next save writes it out again.
            String title = savedInstanceState.getString("StatusText");
            if (title != null) {
                setTrackTitle(title);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. The value is consumed by refreshPlaylistView or
            // onServiceConnected, whichever first has both a playlist and a bound service. A
            // re-created screen has used it already.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        playlistLoadPending = false;
        // A load that is already running makes this screen skip starting another one, because that
        // load's broadcast will deliver the playlist to PlaylistManagerReceiver. In that case a
        // fresh launch recomputes whether the playlist is expandable, a re-created screen keeps
        // its restored flags, and the spinner resumes if an expansion is under way.
        if (!Audio568547_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio568547_track_types, R.array.Audio568547_track_files);
            // Expandable playlists come from the manager's saved file, at most a day old.
            if (playlistExpandable) {
                needRefreshAction = true;
                // A cached playlist of any age is fine while track info is shown or pending
                loadPlaylistFile(!showingTrackInfo && !newTrack ? Audio568547_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0L);
            } else {
                // A playlist that isn't expandable is built at once from four parallel string
                // arrays. Its key identifies it for the isSameAs checks, and its shuffle and
                // repeat modes come from the saved preferences. refreshPlaylistView then creates
                // the adapter straight away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio568547/playlist_1";
                Playlist.PlaylistBuilder loaded = builder.loadResources(this, R.array.Audio568547_track_files,
                        R.array.Audio568547_track_titles,
                        R.array.Audio568547_track_descriptions,
                        R.array.Audio568547_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = getClass().getName();
                this.playlist = loaded.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio568547_track_types, R.array.Audio568547_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio568547_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout banner = findViewById(R.id.contentAdLayout);
        // The banner is loaded here and loaded again in onDelayedAdLoad.
        AdLoader.loadBanner(this, banner);

        WindowManager windowManager=(WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display!=null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyColorTheme take its colors from the toolbar theme until a swatch
        // arrives.
        applyColorTheme(-1);
    }

    /**
     * Flipped by the blink runnable on every call, so the current-time text alternates between
     * visible and invisible while paused.
     */
    private boolean timeBlinkOn = false;
    private String statusText;
    /**
     * The activity is constructed on the main thread, so this Handler posts to the main looper.
     * showTrackInfo relies on that to build the dialog from a lookup callback.
     */
    private final Handler handler = new Handler();

    /**
     * Syncs the displayed seek position with the audio service's position each second while the track is playing.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 resets the time text to "0:00". The runnable reposts itself
                    // every 1000 ms only while the service reports playing, so it stops on its own
                    // after a pause or stop, and also once onStop has nulled seekBar.
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * If the refresh item exists, its action view is expanded now. Otherwise the request is
     * recorded, and onCreateOptionsMenu starts the spinner when the item appears.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the recorded request as well, so a menu created later won't start a spinner that has
     * already ended.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags stop a second bind while one is pending or active. The cache service, by
        // contrast, is bound on every onStart and unbound on every onStop, so those calls stay
        // paired.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("net.mivorio.dev715649.app1008431.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev715649.app1008431.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("net.mivorio.dev715649.app1008431.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // audioService keeps its reference from an earlier start, because onStop doesn't clear it.
        // On a restart this call can therefore show live playback before the connection callback
        // arrives, while on a first start it shows the idle state.
        registerReceivers();

        updatePlaybackUi();
    }

    /**
     * Registers this screen's broadcast receivers once; onStop removes them.
     */
    void registerReceivers() {
        // Each receiver is created and registered only while its field is null, so repeated calls
        // don't register twice. onStop unregisters each one and nulls its field, so the next
        // onStart registers it again. All of them go through LocalBroadcastManager, so only
        // broadcasts sent inside this process reach them.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1008431.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev715649.app1008431.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1008431.Audio568547.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev715649.app1008431.Audio568547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev715649.app1008431.Audio568547.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev715649.app1008431.Audio568547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev715649.app1008431.Audio568547.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1008431.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev715649.app1008431.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist reacts to a restart. It reads the manager's status: EXPANDED
        // runs the expansion again, SAVED reloads the file with the default age limit, and any
        // other status leaves the list as it is.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Audio568547_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(Audio568547_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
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

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback state are written on every pause. restoreListPosition
        // reads the position back the next time refreshPlaylistView runs.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout bottomAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, bottomAdLayout);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Writes the expandable playlist out unless the manager is already busy saving, so two
        // saves don't start at once.
        if (playlistExpandable) {
            if (!Audio568547_PlaylistManager.isBusySaving(this)) {
                savePlaylistFile();
            }
        }

        // A cache pass still running is cancelled so it doesn't touch views after the screen
        // stops.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding still waiting for its connection, or left after a disconnect, is released too.
        // Both flags are reset together so onStart rebinds. The audioService reference itself is
        // cleared only in onDestroy.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // Each receiver is unregistered and nulled, which lets registerReceivers build a fresh one
        // on the next onStart.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Pairs with the bind that onStart makes on every start.
        unbindService(cacheServiceConnection);
        cacheBound = false;

        // Nulling these makes setTrackTitle and updatePlaybackUi look the views up again later.
        // The null seekBar also stops progressUpdater from rescheduling itself.
        titleText = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance stays true from here until the next onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the service reference dropped before super.onDestroy, so
        // late callbacks find no task to report to.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);

        // The item is written only when a lookup is in progress. On restore its presence sets
        // newTrack, and preparing the restored progress dialog restarts the lookup.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedStreamUri);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // stored trackInfoScrollY is still written by the lines below.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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

    /**
     * Broadcast receiver for intents sent from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing a playlist that isSameAs
            // this screen's, so playback started from another screen never changes these controls.
            if (!isPlayingPlaylist())
                return;
            if ("net.mivorio.dev715649.app1008431.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.STATE");
                // Enum.valueOf throws IllegalArgumentException for a name that isn't a
                // PlaybackState and NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                switch (state) {
                    // While preparing, the pause button shows, the blink stops, and position and
                    // time reset to zero. The title comes from the service when it is connected.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // seekBar is looked up again here because onStop may have nulled it.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopTimeBlink();
                        // A real title is blanked, but the "no track" text is left in place. For
                        // example, "Song A" becomes "", while the no-track string stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // updatePlaybackUi refreshes the maximum, position, title and time texts,
                        // and restarts the one-second progress updates.
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        break;

                    // While paused the current-time text blinks; the other states stop the blink
                    // through stopTimeBlink.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;

                    default:
                        break;
                }

                // The rows are refreshed after every state change so that their labels follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The rows' playback labels follow the player.
                startCacheSync();
                return;
            } else if ("net.mivorio.dev715649.app1008431.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0. Nothing changes while seekBar is null, for
                // example between onStop and the next updatePlaybackUi.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev715649.app1008431.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            } else if ("net.mivorio.dev715649.app1008431.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the "no track" string. When the service is stopped
                // and the title shows a real track, the new text is replaced with "", as in the
                // Stopped case. For example: stopped, title "Song A", new text "Song B", and the
                // title becomes "".
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
                return;
            } else if ("net.mivorio.dev715649.app1008431.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev715649.app1008431.broadcast.ERROR".equals(action)) {
                // An error message takes the title slot only when the broadcast carries one.
                String errorMessage = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev715649.app1008431.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev715649.app1008431.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev715649.app1008431.Audio568547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // retainTrack is computed before the playlist field is replaced. It is true when
                // the service has no playlist, or when its playlist isSameAs the one shown so far.
                // Computed after the swap, it would compare against the new list instead.
                boolean retainTrack = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The current modes are read before the swap because getRepeatMode and
                // getShuffleMode can fall back to the playlist's own modes. The loaded list then
                // takes on these modes rather than the ones stored in its file.
                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio568547_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;

                    // The service is handed the new list first, then the rows and the indicator
                    // icons are redrawn from it.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlist != null) {
                        // The loaded list, now carrying the current modes, is written back through
                        // the manager.
                        savePlaylistFile();
                    }

                    // When the service was already on this playlist or had none, it is given the
                    // new object again and its retry count is reset.
                    if (retainTrack && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    // If the service is paused on this playlist, the time blink restarts, because
                    // updatePlaybackUi doesn't start it.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            } else if ("net.mivorio.dev715649.app1008431.Audio568547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved file could be loaded, the list is rebuilt from resources. The
                // EXPANDED broadcast then delivers it.
                expandPlaylist();
            } else if ("net.mivorio.dev715649.app1008431.Audio568547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Works like the loaded case, but skips the save here because the expand request
                // already asked the manager to save afterwards. The spinner stops even when no
                // playlist arrived.
                boolean retainTrack = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio568547_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (retainTrack && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("net.mivorio.dev715649.app1008431.Audio568547.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev715649.app1008431.Audio568547.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus constant. Only ERROR_EXPANDING has an effect,
                // ending the spinner, and valueOf throws for a name outside the enum.
                String statusName = intent.getStringExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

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
     * Hands the new playlist to the audio service, keeping the service's current track selected in it.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Does nothing without a bound service or a new list. If the service holds a different
        // playlist (not isSameAs), it keeps it and the method returns early. Otherwise the
        // service's current track is carried into the new list, the playback state is copied over,
        // and the service receives the list. Both callers set the playlist field to newPlaylist
        // first, so the isIdentical check compares against the new list itself.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.complete();
                if (!current.isIdentical(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The current index is used as it stands when it points at the service's
                    // current item. Otherwise the item is searched for in the new list, by item
                    // and then by address. For example: index 3 matching the service keeps 3,
                    // while index -1 with the item found at 5 gives 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that isn't valid, such as -1, leaves the new list's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service already had a playlist,
                // including the case where the two lists are identical.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one cache pass is kept. startCacheSync replaces it and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    // Track info dialog

    private View trackInfoView;
    /**
     * These fields hold the info dialog's contents. They are saved and restored so a re-created
     * screen can show the dialog again, and an empty or null field hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set when a lookup result is shown and cleared by OK or cancel. onPrepareDialog fills the
     * view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Saved and restored with the instance state, so the lookup skip for this address lasts
     * through re-creation.
     */
    volatile String lastFailedStreamUri;

    void showTrackInfo(final AudioItem item, final LookupResult result) {
        // Do on UI thread
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Stop the "working" dialog
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    if (result != null && result != LookupResult.empty()) {
                        String newline = System.getProperty("line.separator");

                        // A song title reported by the stream is appended after a blank line. For
                        // example, item "Radio" and song "Tune" give "Radio", an empty line, then
                        // "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream text has five lines joined by the line separator: online or
                        // offline (any nonzero streamStatus counts as online), current and unique
                        // listeners, peak listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast = getString(result.streamStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners,
                                result.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners,
                                result.maxListeners) + newline
                                + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections. The description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds the dialog only the first time. onPrepareDialog fills it
                    // from the fields above on every showing.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * False for a null address and for the address stored in lastFailedStreamUri. That field is
     * volatile, so a write from another thread is seen here.
     */
    private boolean isNewStreamUri(final String address) {
        return address != null && !address.equals(lastFailedStreamUri);
    }

    /**
     * Drops a track-info dialog that is still open, so that the next showDialog builds it afresh,
     * and forgets the finished lookup's task and item.
     */
    void dismissCurrentDialog() {
        removeDialog(DIALOG_TRACK_INFO);
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Readies the track-info dialog for a new track: it opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                // The progress dialog is cancellable. Cancelling it stops the lookup and removes
                // the dialog, so the next showDialog builds a new one and runs onPrepareDialog,
                // which starts a new lookup. The cancel handler acts only while a task is set.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                // Inflated without a parent and kept in a field, so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a later save records the
                                // dialog as closed and onPrepareDialog stops filling it.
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

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section follows one rule: a non-empty field shows its heading, its divider
                // and its text, and an empty or null field hides all three. The title alone never
                // hides and uses a fallback string instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text;

                    text = trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            text.setText(trackInfoTitle);
                        else
                            text.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out. The
                            // offset is 0 for a new track, or the saved value after re-creation,
                            // and it is restored only when a description is shown.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                // Preparing the progress dialog starts the lookup for trackInfoItem, which the
                // context menu sets or the bundle restores. A re-created screen therefore restarts
                // the lookup when the restored dialog is prepared.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // For a live stream, the address held in lastFailedStreamUri skips the lookup
                    // and opens the dialog with an empty result.
                    if (item.type.isLiveStream()) {
                        if (isNewStreamUri(item.uri)) {
                            trackInfoItem = item;

                            // A failed lookup remembers the address and shows the error toast.
                            MetadataTask task = new MetadataTask(new TrackLookupListener(this, item),
                                    new TrackInfoErrorRunnable(this));
                            // The task is stored so that cancelling the dialog or destroying the
                            // screen can stop it.
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            // A known failing address skips the network and opens the dialog with
                            // the title and description only, with the stream section hidden.
                            showTrackInfo(item, LookupResult.empty());
                        }
                    } else {
                        trackInfoItem = item;

                        // The tags fill the dialog; a file that can't be read shows the title and
                        // description alone.
                        TrackInfoDialogCallback callback = new TrackInfoDialogCallback(this, item);

                        // An asset path is made relative to the playlist folder when one is set.
                        // For example, folder "audio" and item "a.mp3" give "audio/a.mp3". Any
                        // other track goes to FileLoadTask with its address as given.
                        if (item.isAsset()) {
                            AssetLoadTask task = new AssetLoadTask(callback, new ShowTrackInfoRunnable(this, item));
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                // A re-created screen may still be loading its playlist; the asset
                                // then can't be found and the catch below ends the lookup.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + '/' + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(afd);
                            } catch (final IOException ie) {
                                // On failure the task and item are cleared and the dialog's
                                // removal is posted rather than done at once, since this code runs
                                // while that same dialog is being prepared.
                                ie.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Stop the "working" dialog
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileLoadTask task = new FileLoadTask(callback, new ShowTrackInfoRunnable(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item, for example a progress dialog restored without a saved item,
                    // the dialog simply removes itself.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Stop the "working" dialog
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * False without a bound cache service and for a null or empty key.
     */
    private boolean cacheFileExists(String key) {
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getFilePath(key)).exists();
    }

    /**
     * A background pass that reconciles each playlist row's cache record with the files on disk
     * and with the player's state, and returns whether anything changed. startCacheSync sets the
     * activity field before execute, and the pass reads that activity's fields from the worker
     * thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audio568547 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both connectivity rules are read once per pass and applied to every row.
                boolean allowCache = CacheConnectivity.isCachingAllowed();
                boolean allowDownload = CacheConnectivity.isDownloadAllowed();
                if (activity.audioService != null) {
                    // playing is true when the service is on this playlist. The isCurrent matches
                    // are acted on only together with it, so when another playlist is playing no
                    // row counts as current.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = playing
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked for each row, so a pass that has been replaced
                        // stops early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String address = item.uri;
                            boolean isCurrent = item.matches(current);
                            if (activity.audioCacheService.isDownloaded(address)) {
                                CacheItem cache = activity.audioCacheService.getItem(address);
                                // Unpin files that are no longer available, even when caching is disabled
                                if (cache.pinned) {
                                    // A pinned entry is unpinned when caching is off or its file
                                    // is gone. An unpinned DOWNLOADED entry is pinned when its
                                    // file exists and caching is allowed, and is reset to NONE
                                    // otherwise. Each case marks the pass as changed.
                                    if (!(allowCache && activity.cacheFileExists(cache.key))) {
                                        activity.audioCacheService.setPinned(address, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                        // File is cached: pin it if it is still available
                                        if (allowCache && activity.cacheFileExists(cache.key)) {
                                            activity.audioCacheService.setPinned(address, true);
                                        } else {
                                            activity.audioCacheService.setStatus(address, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // A QUEUED track starts downloading when downloads are allowed and
                                // it is a downloadable, non-live item. A PLAYING or STREAMING
                                // label on any row that isn't the service's current track becomes
                                // STOPPED.
                                CacheItem.CacheState state = cache.state;
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!playing || !isCurrent)) {
                                    activity.audioCacheService.setStatus(address, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This runs even for rows that have no download. The current track is
                            // labelled STREAMING or PLAYING while it plays and PAUSED while it is
                            // paused. Any other player state leaves the label as it is.
                            if (playing && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(address, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(address, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(address, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the pin reconciliation runs, so the playback
                    // labels stay as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String address = item.uri;
                            if (activity.audioCacheService.isDownloaded(address)) {
                                CacheItem cache = activity.audioCacheService.getItem(address);
                                // Unpin files that are no longer available, even when caching is disabled
                                if (cache.pinned) {
                                    if (!(allowCache && activity.cacheFileExists(cache.key))) {
                                        activity.audioCacheService.setPinned(address, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                        // File is cached: pin it if it is still available
                                        if (allowCache && activity.cacheFileExists(cache.key)) {
                                            activity.audioCacheService.setPinned(address, true);
                                        } else {
                                            activity.audioCacheService.setStatus(address, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(final Object result) {
            // The adapter is refreshed only when the pass changed something and wasn't cancelled.
            if (!isCancelled()) {
                boolean changed = ((Boolean) result).booleanValue();
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Runs CacheSyncTask over this playlist, replacing a run that hasn't finished.
     */
    private void startCacheSync() {
        // The earlier pass is cancelled with interruption and a new one is created, because an
        // AsyncTask instance can be executed only once.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private void restoreListPosition() {
        // With nothing saved, the list scrolls to position 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, so position 0 is stored instead.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            // Besides the scroll index, the playlist's playback state name and current index are
            // stored. commit writes them synchronously.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is forced to always show as an action with its
        // icon. Otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set. A spinner requested before
        // the menu existed starts now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                // The submenu check marks follow the current modes: SEQUENTIAL checks "off" and
                // any other shuffle mode checks "on". ONE_TRACK checks "single", ALL_TRACKS checks
                // "all", and anything else checks "off".
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share:
                String msg = "";
                // The share text comes from the service's now-playing title, ignoring the "no
                // track" string, followed by the item's web address when it has one. Without a
                // service track, the screen's current item is described instead. If all of that is
                // empty, the text says it is listening to the app's content title.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUrl()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeItem(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppUtils.getContentTitle(this, toolbarThemeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so that
                // refreshPlaylistView returns to it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                // Shuffle choices always apply and return false, so the superclass also sees them.
                // Repeat choices apply only when a playlist exists, and are passed on unhandled
                // otherwise.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as a start command built from its own action and
                    // class. Without a bound service nothing happens.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }

        // The superclass is consulted only for items this method didn't handle.
        return handled || super.onOptionsItemSelected(item);
    }

    private ImageButton playButton, pauseButton;
    private int pendingAutoPlayTrack = -1;

    @Override
    public final void onPlaylistItemClick(int index) {
        // Negative indexes, which can signal that no row was hit, are ignored.
        if (index < 0)
            return;

        playTrack(index);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    private void loadPlaylistFile(long maxAgeMillis) {
        // Asks the manager to read the JSON file with an age limit. The result comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
        Intent loadIntent = new Intent("net.mivorio.dev715649.app1008431.Audio568547.PlaylistManager.action.LOAD", null, this, Audio568547_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.FILENAME", "Audio568547_playlist.json");
        loadIntent.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylistFile() {
        Intent saveIntent = new Intent("net.mivorio.dev715649.app1008431.Audio568547.PlaylistManager.action.SAVE", null, this, Audio568547_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.FILENAME", "Audio568547_playlist.json");
        // The playlist travels to the manager through its static current-playlist slot, which is
        // set before the service starts so the service finds it there.
        Audio568547_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The current index is set even when nothing can be played. Playback needs both the adapter's
     * item at that index and a bound service. Without them only the selection moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setPlayPending(false);
            // The play request goes through startService with the track index. titleText is nulled
            // so that updatePlaybackUi replaces the title with the service's text.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev715649.app1008431.extra.TRACK_INDEX", index);
            startService(playIntent);
            titleText = null;
            // If the service isn't bound yet, binding with the play intent brings it up, and
            // onServiceConnected then refreshes the UI. Otherwise the UI is refreshed now.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getAudioPrefs() {
        // One preferences file holds the repeat and shuffle choices, so getRepeatMode and
        // getShuffleMode read them back on every call.
        return getSharedPreferences("net.mivorio.dev715649.app1008431.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode goes to the service, the playlist, the icon and the preferences, in that order.
     * Because it is saved, getRepeatMode returns it from then on. The toast appears only for a
     * non-empty message, which only the indicator button passes.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reshuffles the screen's list each time. Switching to SEQUENTIAL
            // only changes the mode, and restoring the order is left to Playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = audioService != null
                ? audioService.getPlaylist()
                : null;

        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameOrder reports false against the
                // screen's list. With no screen list it is always shuffled.
                if (playlist != null ? !p.hasSameOrder(playlist) : true) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Because getString defaults to the OFF name, the result with preferences present is never
        // null, and the fallbacks run only when no preferences object exists. valueOf throws for a
        // stored name that isn't a constant.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Works the same way as getRepeatMode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        else if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio568547);
            adapter.setCacheService(audioCacheService);
            recyclerView.setAdapter(adapter);
            // A playlist that arrives after the cache service connected is synced now.
            if (audioCacheService != null) {
                startCacheSync();
            }
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // A track requested by the intent is played only when the service is stopped, or
            // paused on a different playlist. Playback in progress is never interrupted. For
            // example, if the service is playing another playlist, the request is dropped without
            // playing. The request is consumed either way.
            if (pendingAutoPlayTrack >= 0) {
                // Play the track requested by the launching intent
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            }
            else
            {
                // Play the first track if a load is pending
                if (!playlistLoadPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            playlistLoadPending = false;
        }
    }

    private void expandPlaylist() {
        // Seeds the manager's current-playlist slot with a list carrying only the key, the modes
        // and the activity name. It then passes the ids of the four resource arrays, and the
        // manager expands, saves and broadcasts EXPANDED. The spinner runs until EXPANDED or
        // ERROR_EXPANDING arrives.
        Intent expandIntent = new Intent("net.mivorio.dev715649.app1008431.Audio568547.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio568547_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio568547/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio568547_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.FILES_RES_ID", R.array.Audio568547_track_files);
        expandIntent.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio568547_track_titles);
        expandIntent.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio568547_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio568547_track_types);
        expandIntent.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.FILENAME", "Audio568547_playlist.json");
        expandIntent.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * audioServiceBound is set on connection and cleared on disconnect and in onStop.
     * audioServiceBinding is set before each bind and cleared only in onStop. Both guard against
     * binding twice.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        /**
         * Called when connection with service is successful.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's reference and can be null, so every use below
            // checks audioService first.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            // If the service holds a non-empty playlist that isSameAs this one, the screen adopts
            // that object and its state. If the service has none, or an empty one, it is given
            // this screen's list. If it has a different non-empty playlist, both are left as they
            // are.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        // Take over the service's playlist state
                        playlist = p;

                        audioService.retryCount = 0;
                        audioService.setPlayPending(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayPending(false);
                }
                // A track requested by the intent follows the same rule as in refreshPlaylistView.
                // A pending load, in contrast, plays track 0 without checking the player's state.
                if (pendingAutoPlayTrack >= 0) {
                    // As in refreshPlaylistView, playback of this playlist is never interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    playlistLoadPending = false;
                }
                else if (playlistLoadPending) {
                    playTrack(0);
                    playlistLoadPending = false;
                }
            }

            // The indicators are redrawn because getRepeatMode and getShuffleMode can now fall
            // back to the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        /**
         * Called when connection with service is disconnected.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. The audioService reference and the binding flag stay
            // as they are until onStop or onDestroy.
            audioServiceBound = false;
        }
    };

    private void setPlayPauseVisible(boolean playing) {
        // The pause button shows only when playing is true and the service is on this playlist. In
        // every other case the play button shows. For example, when another playlist is playing,
        // this screen shows play.
        boolean shown = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (shown)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (shown)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the service this playlist and asks for its current index, or 0 when
                // there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("net.mivorio.dev715649.app1008431.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev715649.app1008431.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventKey();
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
                // isPlayingPlaylist guarantees a service here, so prev and next are sent to the
                // player. Without one, only the selection moves in the local list and the rows are
                // redrawn. With no playlist at all, a toast is shown.
                if (isPlayingPlaylist()) {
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
                if (isPlayingPlaylist()) {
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
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and the repeat button
                // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each change shows a toast
                // describing the new mode.
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();
                if (saveShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                switch (saveRepeatMode) {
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
    }

    // Contextual menu

    @Override
    public final void populateItemContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the track index and its group id names the action: 6 for info, 1
        // for ringtone, 2 for notification, 3 for alarm and 4 for share. onContextItemSelected
        // decodes the group. An invalid index adds nothing.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a device that hasPhoneService accepts, and setRingtone
            // checks the same condition again.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        // An item id of -1 carries no track, so it goes straight to the superclass.
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // The three sound types follow one chain: write-settings access, then the
                        // storage permission, then setRingtone. Without write access, the system
                        // settings screen is asked for first, and onActivityResult continues the
                        // chain.
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_ALARM, trackIndex);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_ALARM, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // Shares the described item, using the listening-to fallback when the
                        // description is empty. A missing item or a missing playlist shows an
                        // error toast instead.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String msg = describeItem(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppUtils.getContentTitle(this, toolbarThemeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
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
                case 6: // Track info
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Setting the item before showDialog matters, because onPrepareDialog
                            // reads it to start the lookup.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case 11:
                    // Download, then play
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Builds a PendingIntent that would start AudioService playing this
                            // track, carrying the playlist id, the manager prefix, the title, and
                            // a nested PendingIntent that reloads the playlist file. The intent
                            // goes with the download request, to the bound cache service or
                            // through startService. Each PendingIntent gets its own request code
                            // from IdGenerator.
                            int intentCode = IdGenerator.nextId();

                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent startIntent = new Intent("net.mivorio.dev715649.app1008431.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("net.mivorio.dev715649.app1008431.extra.TRACK_INDEX", trackIndex);
                            startIntent.putExtra("net.mivorio.dev715649.app1008431.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                startIntent.putExtra("net.mivorio.dev715649.app1008431.extra.PLAYLIST_ID", playlist.id);
                            }
                            startIntent.putExtra("net.mivorio.dev715649.app1008431.extra.PLAYLIST_MANAGER_PREFIX", Audio568547_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                startIntent.putExtra("net.mivorio.dev715649.app1008431.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio568547_PlaylistManager.createLoadIntent(this, "Audio568547_playlist.json");
                            startIntent.putExtra("net.mivorio.dev715649.app1008431.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            PendingIntent intent = PendingIntent.getService(this, intentCode, startIntent, 0);
                            if (intent != null) {
                                // Cache the file
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, intent);
                                } else {
                                    Intent cacheIntent = new Intent("net.mivorio.dev715649.app1008431.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("net.mivorio.dev715649.app1008431.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev715649.app1008431.extra.AUTOPLAY_INTENT", intent);
                                    startService(cacheIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Downloads go through the bound service when there is one and through
                            // a start command otherwise, and only for downloadable tracks that
                            // aren't live streams.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev715649.app1008431.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev715649.app1008431.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Play
                    playTrack(trackIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(trackIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause
                    if (audioService != null && this.playlist != null) {
                        boolean isCurrent = this.playlist.isSameAs(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(trackIndex);
                        if (isCurrent) {
                            audioService.retryCount = 0;
                            audioService.setPlayPending(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && this.playlist != null) {
                        boolean isCurrent = this.playlist.isSameAs(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(trackIndex);
                        if (isCurrent) {
                            audioService.retryCount = 0;
                            audioService.setPlayPending(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    // Start from beginning
                    if (audioService != null && this.playlist != null) {
                        boolean refreshAdapter = false;
                        boolean isCurrent = this.playlist.isSameAs(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(trackIndex);
                        // For the current track, playback seeks to 0 and its saved position is
                        // reset. For any other track, only the saved position is reset, and only
                        // when the cache service is bound. The rows are redrawn when either of
                        // these happened.
                        if (isCurrent) {
                            // Playing, seek to start.
                            audioService.retryCount = 0;
                            audioService.setPlayPending(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(this.playlist.getTrackUri(trackIndex), 0);
                            }

                            refreshAdapter = true;
                        } else {
                            // Not the current track: reset its saved position.
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(this.playlist.getTrackUri(trackIndex), 0);
                                refreshAdapter = true;
                            }
                        }
                        if (refreshAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Clear cache
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The cached copy is deleted through the bound service, or through a
                            // DELETE start command when none is bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("net.mivorio.dev715649.app1008431.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the superclass, while every handled group returns true.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The request type doubles as the permission request code, so onRequestPermissionsResult can
     * map the answer back to a sound type. When permission is already granted, the sound is set at
     * once and the pending values are cleared.
     */
    private void requestStoragePermission(final int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a dialog explains it first. Its positive button asks the
            // system for permission, and its negative button or cancelling clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio568547.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // Only the first grant result is checked, so an empty result counts as a denial.
                // The track comes from pendingTrackIndex, and both pending values are reset
                // afterwards on every path.
                granted = grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The pending request stays stored while the system settings screen is open. onActivityResult
     * continues or drops it depending on whether access was granted.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev715649.app1008431"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) this returns true without asking the system. From M on, it asks
        // Settings.System.canWrite.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Both pending values are checked because any of the dialog paths may already
                    // have reset them to -1.
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A single Toast instance is reused with new text, so quick repeated taps update one toast
     * instead of queueing several.
     */
    private Toast toast = null;

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // True when the device reports any phone type other than NONE, or when the telephony
        // service is unavailable.
        return telephonyManager == null 	// querying the service failed
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // The checks run in order: storage mounted, a playlist, a valid index with an item, not a
        // live stream, and telephony for the ringtone type. The first one that fails shows its
        // toast. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    boolean hasService = hasPhoneService();
                    if (!hasService && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev715649.app1008431.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev715649.app1008431.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev715649.app1008431.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types used by the callers are accepted. Any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when a service is bound, this screen has a playlist, and the service's
        // playlist isSameAs it. The receivers, the controls and the seek bar all depend on this
        // check.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private String describeItem(final AudioItem item) {
        String msg = "";
        // Builds "title (artist, album, year)", leaving out empty parts, adds the web address when
        // there is one, and wraps the whole in the listening-to string. For example, title "Song",
        // artist "A" and album "B" give "Song (A, B)". An item without a title is described by its
        // address alone.
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                msg = name;
                if (hasArtist || hasAlbum || hasYear) {
                    msg += " (";
                    if (hasArtist) {
                        msg += artist;
                        if (hasAlbum) {
                            msg += ", " + album;
                        }
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        msg += album;
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        msg += year;
                    }
                    msg += ")";
                }
                if (item.hasWebUrl()) {
                    if (msg.length() > 0) {
                        msg = msg + " ";
                    }
                    msg += item.uri;
                }
            }
            else {
                String address = item.uri;
                if (address != null && address.length() > 0) {
                    msg += item.uri;
                }
            }
        }
        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE only retints with toolbarColor and keeps the current drawable. SEQUENTIAL,
            // or any other value, restores the shuffle drawable in the dimmer indicatorColor.
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            // ALL_TRACKS and ONE_TRACK use toolbarColor with their own drawables. OFF, or any
            // other value, uses the plain repeat drawable in indicatorColor.
            switch (mode) {
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        /**
         * Called when connection with service is successful.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connection, switchFile and mergeAndDelete are called with the two cache file
            // names. The adapter is attached to the service if it already exists, and a cache pass
            // runs.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio568547_cache.dat");

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            startCacheSync();
        }

        /**
         * Called when connection with service is disconnected.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheManager is cleared, but the audioCacheService reference is kept.
            cacheBound = false;
            cacheManager = null;
        }
    };

    private void stopTimeBlink() {
        // The text is left visible after the blink stops, since the blink may have ended in its
        // invisible phase.
        if (blinkHelper != null && currentTimeText != null) {
            blinkHelper.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private TextView titleText, currentTimeText, totalTimeText;
    private SeekBar seekBar;
    private AudioCacheManager cacheManager;
    /**
     * BlinkHelper decides the timing. Each call flips the current-time text between visible and
     * invisible.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (timeBlinkOn)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    private void updatePlaybackUi() {
        // seekBar is looked up again on every call because onStop nulls it. Without a seek bar in
        // the layout, nothing is updated.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // With no service, or with the service on another playlist, the controls show an idle
        // state: seek bar disabled, play button, zero times, "no track", and no blink.
        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            setPlayPauseVisible(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The service's title replaces the current one only when no title view is cached, no
            // status exists, or the status is the "no track" text. A title set from an error
            // broadcast therefore stays in place.
            if (titleText == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // A position or duration of -1 from the service is shown as "0:00".
            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormatter.format(duration));
            }
            else {
                setTotalTime("0:00");
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);

        }
        else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A drag by the user seeks right away while this playlist is playing, and the time
                // text follows the thumb either way.
                if (fromUser && audioService != null) {
                    if (isPlayingPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        setPlayPauseVisible(audioService.isPlaying());
    }

    private void setTotalTime(String value) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(value);
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(value);
        }
    }

    private void setTrackTitle(String value) {
        // statusText is stored even when the view is missing, so onSaveInstanceState still saves
        // the latest title.
        statusText = value;

        if (titleText == null) {
            titleText = findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(value);
        }
    }
}
