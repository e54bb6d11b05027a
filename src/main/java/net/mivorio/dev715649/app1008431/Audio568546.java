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

public class Audio568546 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Keys in the activity's own preferences (getPreferences), all written together by
     * saveListPosition; restoreListPosition reads PREF_LIST_INDEX back to scroll the list.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";

    /**
     * Keys in the named file returned by getModePreferences. Each holds an enum constant name,
     * which loadRepeatModePref and loadPlaylistModePref turn back with valueOf, so renaming a
     * RepeatMode or ShuffleMode constant makes an already stored value throw
     * IllegalArgumentException on the next read.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Bundle keys written by onSaveInstanceState and read in onCreate. The stored key is the
     * string value, not the constant name, so editing a value drops that piece of state across the
     * next re-creation.
     */
    private static final String STATE_PENDING_ITEM = "GettingTrackInfo";
    private static final String STATE_LAST_FAILED_STREAM_URI = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo"; // is either the track info or descr dialog visible?
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady"; // is action bar icon animating
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction"; // is the refresh action visible in the menu
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable"; // is this build of the app playlist expandable

    /**
     * Group ids of context menu entries. The group selects the action in onContextItemSelected,
     * while each entry's item id carries the playlist position of its row, as
     * populateItemContextMenu adds them.
     */
    private static final int CONTEXT_MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_SHOW_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_STREAM_MEDIA = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_MEDIA = 12;
    private static final int CONTEXT_MENU_GROUP_REMOVE_MEDIA = 13;
    private static final int CONTEXT_MENU_GROUP_SHOW_IMAGE = 14;
    private static final int CONTEXT_MENU_GROUP_SHOW_VIDEO = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_MEDIA = 19;

    /**
     * Request codes passed to ActivityCompat.requestPermissions and kept in
     * pendingPermissionRequest; requestWriteStoragePermission and onRequestPermissionsResult map
     * each back to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM = 3;

    // Request code for the system write settings screen.
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean sFirstLaunch = true;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable queries it
     * with the "material" tag.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * The ringtone action waiting on a permission: its request code and the playlist position.
     * Both are -1 when nothing waits. They are set before any dialog or system screen opens and
     * cleared on refusal, cancel, or once the result is handled, so onRequestPermissionsResult and
     * onActivityResult can resume the action for the right track.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionId = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * True from onRetainCustomNonConfigurationInstance, which runs during a configuration change,
     * until the next onPause resets it.
     */
    private boolean retainingInstance = false;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SeekBar seekBar;
    /**
     * One Toast reused by showToast: its text is replaced and it is shown again, so quick taps on
     * the mode indicators update one message instead of queueing several.
     */
    private Toast statusToast = null;
    private LocalBroadcastManager localBroadcastManager;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tints for the controls: primaryColor for active icons and text, secondaryColor for inactive
     * shuffle and repeat indicators. applyThemeColors replaces them when a toolbar theme or a
     * swatch color is available.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Rotation of the default display when onCreate ran; stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * When true, track 0 is played once both the playlist and the service are present, in
     * refreshPlaylistView or onServiceConnected; both clear it after acting.
     */
    private boolean pendingAutoPlay;

    private MenuItem refreshMenuItem; // action bar refresh icon

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio568546_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means not yet resolved. onCreate resolves it once, and the share fallbacks pass it to
     * AppUtils.getContentTitle.
     */
    int toolbarThemeId = -1;
    /**
     * Last dark swatch color from onToolbarSwatchReady, painted as the controls' background.
     */
    private int swatchColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this app's process; onStart registers and onStop
        // unregisters every receiver through this one instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio568546_activity_title);

        // The controls live in a ViewStub that exists only until it is inflated, so the null check
        // lets a layout without the stub keep going. NO_ID means the inflated root keeps whatever
        // id its own layout gives it instead of taking one from the stub.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updateControlButtons toggles their visibility
        // on every state change; the other buttons are only wired to onClick.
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

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // set up the track list
        recyclerView = findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes don't change its own size, which lets the
        // frequent notifyDataSetChanged calls skip requesting a layout of its parent.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the share fallbacks read it later.
        if (toolbarThemeId == -1)
            toolbarThemeId = AppUtils.resolveTheme(this);

        // Set when the saved state shows the track info dialog open or a lookup still pending; it
        // forces maxAge 0 for the playlist load below.
        boolean pendingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            pendingTrackInfo = showingTrackInfo;

            lastFailedStreamUri = savedInstanceState.getString(STATE_LAST_FAILED_STREAM_URI);

            // A pending lookup item survives re-creation as a Parcelable; onPrepareDialog starts a
            // lookup for it whenever DIALOG_PENDING is next prepared.
            pendingItem = savedInstanceState.getParcelable(STATE_PENDING_ITEM);
            if (pendingItem != null) {
                pendingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            // Defaults to 0, the top, when the dialog was closed at save time and no scroll value
            // was written.
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Writes the restored title into the view at once, so the text survives rotation
            // before the audio service reconnects and updatePlayerUi runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so an expansion that started before re-creation gets its refresh animation
            // back once the menu exists, and so the refresh item stays in the menu.
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. A non-negative index is played once the playlist
            // and the service are both ready, in refreshPlaylistView or in onServiceConnected,
            // whichever runs with both present. A re-created screen has used it already.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every creation, restored or not.
        pendingAutoPlay = false;

        // While the manager is already loading, no second load is started; its PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast reaches PlaylistManagerReceiver once onStart has
        // registered it.
        if (!Audio568546_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio568546_track_types, R.array.Audio568546_track_files);

            // An expandable playlist is loaded asynchronously, so playlist stays null here until
            // PlaylistManagerReceiver receives the result.
            if (playlistExpandable) {
                needRefreshAction = true;
                // load the saved playlist if it is not older than a day; while track info
                // is being shown it is always reloaded
                long maxAge = DateUtils.DAY_IN_MILLIS;
                // With the default, a file saved 25 hours ago is too old for DAY_IN_MILLIS (24
                // hours) while one saved 2 hours ago is accepted; when the answer is
                // PLAYLIST_NOT_LOADED the receiver expands the playlist instead.
                if (showingTrackInfo || pendingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, under the
                // same key expandPlaylist uses, with shuffle and repeat taken from the stored
                // preferences, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio568546/playlist_0";
                Playlist.PlaylistBuilder trackBuilder = builder.loadResources(this, R.array.Audio568546_track_files, R.array.Audio568546_track_titles, R.array.Audio568546_track_descriptions, R.array.Audio568546_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistModeOrDefault();
                trackBuilder.repeatMode = getRepeatModeOrDefault();

                trackBuilder.activityClassName = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A re-created screen already restored both flags from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio568546_track_types, R.array.Audio568546_track_files);
            }
            // An expansion still running from before re-creation gets its refresh animation back;
            // if the menu isn't built yet, startRefreshAnimation defers it.
            if (Audio568546_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even between
        // tracks.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));

        // Rotation is read through the window manager's default display, which can be null.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 selects the toolbar theme's colors; onToolbarSwatchReady calls this again with a
        // swatch color later.
        applyThemeColors(-1);
    }

    /**
     * Tints the play, pause, previous and next icons, the title and both time labels with
     * primaryColor, and the shuffle and repeat indicators with secondaryColor. titleColor -1 takes
     * the primary text color of the toolbar theme and any other value is used as is, so an opaque
     * white title color, whose int value is also -1, is read as a request for the theme color.
     * Without a toolbar theme, primaryColor keeps its previous value and secondaryColor equals it.
     */
    private void applyThemeColors(int titleColor) {
        if (titleColor == -1) {
            // use the toolbar theme color
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themedContext = ThemeUtils.createThemedContext(this, themeId);
                primaryColor = ThemeUtils.getPrimaryTextColor(themedContext);
            }
        } else {
            // use the swatch color
            primaryColor = titleColor;
        }

        secondaryColor = primaryColor;

        // The secondary color is derived from the theme and the primary color just chosen, so this
        // must run after primaryColor is settled.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.createThemedContext(this, themeId);
            secondaryColor = ThemeUtils.getSecondaryTextColor(themedContext, primaryColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }

        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // These base tints are overwritten by updateShuffleIndicator and updateRepeatIndicator,
        // which pick primary or secondary by mode.
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int darkColor, int titleColor) {
        // -1 means no dark swatch: the controls keep their background, but the title colors are
        // still applied below.
        if (darkColor != -1) {
            // swatch provided
            swatchColor = darkColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the event name by lowercasing the type and adding the suffix: "Audio" becomes
     * "audio_event".
     */
    private static String getEventName() {
        final String ANALYTICS_TYPE_SUFFIX = "_event";
        String type = "Audio";
        return type.toLowerCase() + ANALYTICS_TYPE_SUFFIX;
    }

    /**
     * Binds the player service only when it is neither bound nor being bound, so repeated starts
     * don't stack bindings; the cache service is bound on every start and unbound on every onStop,
     * keeping the two calls paired. Each receiver is created and registered only when its field is
     * null, which onStop resets. updatePlayerUi then reflects what the service reports, or the
     * idle state if it isn't connected yet; onServiceConnected runs it again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stays set until onStop; it keeps onStart from binding again while the
        // connection callback is still outstanding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("net.mivorio.dev715649.app1008431.audio.action.START", null, this, AudioService.class);
            i.putExtra("net.mivorio.dev715649.app1008431.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // No guard here: onStop unbinds cacheConnection unconditionally, so each start binds it
        // once.
        bindService(new Intent("net.mivorio.dev715649.app1008431.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);

        // All five player broadcasts go to AudioServiceReceiver, which drops them unless the
        // service is playing this screen's playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1008431.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1008431.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1008431.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1008431.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1008431.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1008431.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev715649.app1008431.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1008431.Audio568546.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev715649.app1008431.Audio568546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev715649.app1008431.Audio568546.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev715649.app1008431.Audio568546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev715649.app1008431.Audio568546.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1008431.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev715649.app1008431.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        // Receivers were unregistered in onStop, so any playlist broadcast sent meanwhile was
        // missed; the manager's stored status is checked instead.
        super.onRestart();

        if (playlistExpandable) {
            // the playlist manager may have changed it while we weren't listening
            AdLoader.onActivityRestart();
            // EXPANDED starts a new expansion, whose PLAYLIST_EXPANDED broadcast will now be
            // received; SAVED reloads the file only if it is under a day old; any other status
            // changes nothing.
            PlaylistStatus status = Audio568546_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // reload it if it's old
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Saving on every pause puts the position on disk before any stop or destruction, and
        // refreshPlaylistView scrolls back to it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while a save is in progress, so two SAVE intents don't overlap.
        if (playlistExpandable) {
            if (!Audio568546_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The sync task reads activity fields such as playlist and the service references, so it
        // is stopped before those connections go away.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding still waiting for its connection, or left after a disconnect, is released too.
        // Both flags are cleared so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is nulled after unregistering so the next onStart registers a fresh one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Unbound on every stop, matching the unconditional bind in onStart.
        unbindService(cacheConnection);
        cacheServiceBound = false;

        // Dropping these cached views makes the next setTrackTitle and updatePlayerUi look them up
        // again; a null seekBar also ends the progressUpdater loop at its next run.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a later onCreateOptionsMenu doesn't restart the
        // animation for an expansion no longer being watched.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels a running track info lookup, then drops the pending item and the service
        // reference before the base class tears down.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Phase of the blink cycle, flipped on each run of the blinker runnable: true makes the next
     * run show the current time, false hides it.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * here from lookup callbacks run on the thread that owns the views.
     */
    private final Handler mainHandler = new Handler();

    // save only the state of the activity here
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only written when a lookup is pending; onCreate treats its presence as a reason to
        // reload the playlist with no age limit.
        if (pendingItem != null) {
            outState.putParcelable(STATE_PENDING_ITEM, pendingItem);
        }

        // Written even when null; getString then returns null in onCreate, meaning no failed
        // stream is remembered.
        outState.putString(STATE_LAST_FAILED_STREAM_URI, lastFailedStreamUri);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the key is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            // save scroll position
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Saving startProgressWhenReady keeps a requested refresh animation pending across
        // re-creation until the new menu is built.
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds a playlist shell carrying only the key, the expand mode, the stored shuffle and
     * repeat modes and this activity's class name, and asks the manager to fill it from the
     * resource arrays. The answer arrives as PLAYLIST_EXPANDED, which replaces playlist and stops
     * the refresh animation, or as ERROR with ERROR_EXPANDING, which only stops the animation.
     */
    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio568546/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.activityClassName = this.getClass().getName();

        Intent startExpanding = new Intent("net.mivorio.dev715649.app1008431.Audio568546.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio568546_PlaylistManager.class);
        // Handed over through the manager's static slot; it is set before startService, so it is
        // in place whenever the manager handles the EXPAND intent.
        Audio568546_PlaylistManager.setCurrentPlaylist(builder.build());
        startExpanding.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.FILES_RES_ID", R.array.Audio568546_track_files);
        startExpanding.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio568546_track_titles);
        startExpanding.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio568546_track_descriptions);
        startExpanding.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio568546_track_types);
        startExpanding.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.FILENAME", "Audio568546_playlist.json");
        // Asks for the expanded list to be written to the same JSON file that loadPlaylist and
        // savePlaylist use.
        startExpanding.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(startExpanding);

        // Animates the refresh action, or defers the animation until the menu exists.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist and then settles any auto-play request. It can run before the
     * service connects; in that case it stops after the list update and onServiceConnected
     * performs the auto-play instead.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as click listener and context menu
        // source; later calls only swap the playlist, keeping the existing adapter and its view
        // holders.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio568546);
            adapter.setCacheService(audioCacheService);
            recyclerView.setAdapter(adapter);
            // A playlist that arrives after the cache service connected is synced now.
            if (audioCacheService != null) {
                startCacheSync();
            }
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the first fully visible row stored by saveListPosition, on every refresh.
        restoreListPosition();

        // audioService may be null here while we are waiting for it to start
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrackIndex >= 0) {
            boolean audioServiceHasSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Playback starts only when the service is stopped, or paused on another playlist; a
            // paused session of this same playlist is left as is. Example: AutoPlayTrack 3 with
            // the service paused on this playlist plays nothing, and the index still becomes -1
            // below.
            if (audioService.isStopped() || (audioService.isPaused() && !audioServiceHasSamePlaylist)) {
                playTrack(autoPlayTrackIndex);
            }
            // Cleared whether or not the track was played, so one launch request fires at most
            // once.
            autoPlayTrackIndex = -1;
        } else {
            // no track index provided to manually select a track, so check for pendingAutoPlay
            if (!pendingAutoPlay) {
                return;
            }
            // Same rule as above, but starting at the first track.
            boolean audioServiceHasSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !audioServiceHasSamePlaylist)) {
                playTrack(0);
            }
        }

        pendingAutoPlay = false;
    }

    /**
     * Refreshes the seek bar and current time once, then schedules itself 1000 ms later while the
     * service is playing. The loop ends when playback pauses or stops, when the service reference
     * is null, or when onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 resets the label to 0:00 instead of being formatted.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // callback from the adapter when the user taps a track
    @Override
    public final void onPlaylistItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index first, so the list highlights the right row even when nothing
     * can be played yet. The item is looked up through the adapter; without an adapter, an item or
     * a service it stops there. Otherwise the service receives this playlist with its retry count
     * and pending play cleared, and the play action carries the index.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setPlayPending(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("net.mivorio.dev715649.app1008431.extra.TRACK_INDEX", position);
        startService(intent);

        // Nulling the cached title view makes updatePlayerUi rewrite the title from the service's
        // now playing text instead of keeping the old one.
        trackTitleView = null;

        // If the connection was lost, binding with the same intent restores audioService, and
        // onServiceConnected then refreshes the screen.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    /**
     * A named file rather than getPreferences, so the modes are shared by any component opening
     * the same name.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("net.mivorio.dev715649.app1008431.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, and stores
     * the mode name with commit, which writes synchronously. A null or empty message skips the
     * toast; the options menu passes null, the indicator button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences pref = getModePreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on reshuffles the local playlist; the service's playlist is reshuffled only
     * if its order then differs from the local one, so a playlist object shared by both, as after
     * onServiceConnected adopts the service's list, isn't shuffled twice. Turning it off only sets
     * the mode, leaving the current order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // update the audio service's shuffle mode too
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences pref = getModePreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * loadRepeatModePref returns a value whenever getModePreferences returns an object, OFF when
     * nothing was stored, so the playlist and service fallbacks apply only when it returns null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatModeOrDefault, with SEQUENTIAL as the stored default and last
     * fallback.
     */
    private Playlist.ShuffleMode getPlaylistModeOrDefault() {
        Playlist.ShuffleMode mode = loadPlaylistModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences pref = getModePreferences();
        Playlist.RepeatMode mode = null;
        if (pref != null) {
            // valueOf throws IllegalArgumentException for a stored name that is no longer a
            // RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(pref.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadPlaylistModePref() {
        SharedPreferences pref = getModePreferences();
        Playlist.ShuffleMode mode = null;
        if (pref != null) {
            mode = Playlist.ShuffleMode.valueOf(pref.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Defaults to index 0, the top, when no position was ever saved.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION comes back when no item is fully visible, for example with an empty list
            // or a row taller than the screen; the top is stored then.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                // no fully visible item, use the first one
                listIndex = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    // The playback state and current index are stored only when a playlist exists;
                    // commit writes synchronously during onPause.
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Drops the share and refresh items from the inflated menu when they are disabled. A refresh
     * animation requested before the menu existed, recorded in startProgressWhenReady, starts here
     * once refreshMenuItem is found.
     */
    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu and checks the submenu entry matching the stored modes,
     * so the radio choice follows changes made through the indicator buttons. Any shuffle mode
     * other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                int subMenuItemResId;
                subMenuItemResId = (getPlaylistModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = shuffleSubmenu.findItem(subMenuItemResId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                int subMenuItemResId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                // A mode outside the three cases keeps R.id.repeat_mode_off checked.
                switch (mode) {
                    case OFF:
                        subMenuItemResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subMenuItemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemResId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subMenuItem = repeatSubmenu.findItem(subMenuItemResId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true when handled here; otherwise the base class sees the item. Repeat entries are
     * handled only with a playlist, and the shuffle entries leave handled false, so the base class
     * also receives them after the mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Handle item selection
        // Set player mode
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The current-track entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // expand the playlist again
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String songName = "";
                // Share text comes first from the service: the listening_to format around the now
                // playing text, unless that equals the no_track string, followed by a space and
                // the item's URI when it has a web URL. Example: now playing "Song" on a web item
                // gives the formatted "Song", a space, then the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            songName = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasWebUrl()) {
                            if (songName.length() > 0)
                                songName = songName + " ";
                            songName = songName + currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a track in the service, the local playlist's current item is
                    // formatted by getNowPlayingText.
                    songName = getNowPlayingText(playlist.getCurrentItem());
                }
                // An empty text falls back to the listening_to format around the app's content
                // title, resolved with toolbarThemeId.
                if (songName.length() == 0) {
                    songName = getString(R.string.listening_to, AppUtils.getContentTitle(this, toolbarThemeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, songName);
                startActivity(intent);
                handled = true;
                break;
            // The stop action is sent even if this playlist isn't the one playing.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * False until both the service and the playlist exist; otherwise compares them with isSameAs.
     * Receivers and controls use it to decide whether the service's state belongs to this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        } else {
            return playlist.isSameAs(audioService.getPlaylist());
        }
    }

    // view context menu

    @Override
    public final void populateItemContextMenu(ContextMenu menu, int position) {
        // Rows outside the playlist get no menu. Each entry's item id is the row position, which
        // onContextItemSelected reads back with getItemId.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track info entry is added only when the row has an item; the other entries
            // depend on the feature flags.
            menu.add(CONTEXT_MENU_GROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices that report a phone type.
        if (ringtoneMenuEnabled && isPhoneCapable()) {
            menu.add(CONTEXT_MENU_GROUP_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The group picks the action and getItemId gives the playlist position. Every listed group
     * returns true even when its preconditions fail and nothing happens; unknown groups and item
     * id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_SHOW_TRACK_INFO:
                // show the track info, without playing anything.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        // pendingItem is set before showDialog, because onPrepareDialog reads it
                        // to start the lookup.
                        pendingItem = track;
                        showDialog(DIALOG_PENDING);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SET_AS_RINGTONE:
                // changing the system sound needs the WRITE_SETTINGS permission; ask for it first if missing
                if (ringtoneMenuEnabled) {
                    // With write-settings access already granted the chain continues straight to
                    // the storage permission; otherwise the settings screen is opened first and
                    // onActivityResult continues the chain from there.
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                // share the selected track
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String text = getNowPlayingText(track);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getContentTitle(this, toolbarThemeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_STREAM_MEDIA:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    // Only downloadable, non-live tracks can be cached before playing.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // A fresh request code per PendingIntent: PendingIntent matching ignores
                        // extras, so with flags 0 a reused code could return an earlier
                        // PendingIntent still carrying an earlier track's extras.
                        int requestCode = IdGenerator.nextId();

                        String title = track.title;

                        Intent intent = new Intent("net.mivorio.dev715649.app1008431.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev715649.app1008431.extra.TRACK_INDEX", itemId);
                        intent.putExtra("net.mivorio.dev715649.app1008431.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            intent.putExtra("net.mivorio.dev715649.app1008431.extra.PLAYLIST_ID", playlist.id);

                        intent.putExtra("net.mivorio.dev715649.app1008431.extra.PLAYLIST_MANAGER_PREFIX", Audio568546_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("net.mivorio.dev715649.app1008431.extra.TITLE", title);
                        }

                        // A LOAD intent for the saved playlist file travels along in the play
                        // intent, wrapped in its own PendingIntent with another fresh request
                        // code.
                        Intent loadIntent = Audio568546_PlaylistManager.createLoadIntent(this, "Audio568546_playlist.json");
                        PendingIntent pendingIntentLoadIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                        intent.putExtra("net.mivorio.dev715649.app1008431.extra.PLAYLIST_LOAD_INTENT", pendingIntentLoadIntent);

                        // This PLAY intent for AudioService names the track index, the playlist id
                        // and the title, and is handed to the cache service to start playback
                        // after caching.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // go to the audio cache service to start caching it
                            if (audioCacheService != null) {
                                // A bound cache service is called directly; otherwise the DOWNLOAD
                                // intent starts it with AUTOPLAY true and the same PendingIntent.
                                audioCacheService.startDownload(track.uri, false, true, pendingIntent);
                            } else {
                                // start the audio cache service with the uri, play after caching flag and pending intent
                                Intent downloadIntent = new Intent("net.mivorio.dev715649.app1008431.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("net.mivorio.dev715649.app1008431.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev715649.app1008431.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same checks as streaming, but the download doesn't start playback: AUTOPLAY is false
            // and no PendingIntent is passed.
            case CONTEXT_MENU_GROUP_DOWNLOAD_MEDIA:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri);
                        } else {
                            // go to the audio cache service to start caching it
                            Intent intent = new Intent("net.mivorio.dev715649.app1008431.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI", track.uri);
                            intent.putExtra("net.mivorio.dev715649.app1008431.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case CONTEXT_MENU_GROUP_REMOVE_MEDIA:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Image and video entries both play the track through playTrack, as a row tap does.
            case CONTEXT_MENU_GROUP_SHOW_IMAGE:
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_GROUP_SHOW_VIDEO:
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this row is the current track of the playlist the
            // service is playing.
            case CONTEXT_MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    // clear the error and unpause status
                    audioService.retryCount = 0;
                    audioService.setPlayPending(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    // clear the error and unpause status
                    audioService.retryCount = 0;
                    audioService.setPlayPending(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_GROUP_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The current track is rewound in the player and its stored position reset;
                    // any other track only has its stored position reset in the cache, which needs
                    // a bound cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        // clear the error and unpause status
                        audioService.retryCount = 0;
                        audioService.setPlayPending(false);
                        // set the start time to 0
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getTrackUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getTrackUri(itemId), 0);
                        changed = true;
                    }
                    // Rows are redrawn only when something changed, to show the reset position.
                    if (changed) {
                        // force redraw of now playing info
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or by starting it with a DELETE
            // intent.
            case CONTEXT_MENU_GROUP_DELETE_MEDIA:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(track.uri);
                        } else {
                            // ask the cache service to delete the downloaded file
                            Intent i = new Intent("net.mivorio.dev715649.app1008431.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("net.mivorio.dev715649.app1008431.extra.FROM_URI", track.uri);
                            startService(i);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the action and position, then either runs setRingtone at once when
     * WRITE_EXTERNAL_STORAGE is already granted, or asks for it: through an explanation dialog
     * when the platform says a rationale should be shown, otherwise directly. A direct request
     * keeps the pending values until onRequestPermissionsResult clears them.
     */
    private void requestWriteStoragePermission(int permissionRequest, int itemId) {
        pendingPermissionRequest = permissionRequest;
        pendingPermissionId = itemId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio568546.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionId = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        } else {
            // Already granted: the request code maps to its RingtoneManager type and the pending
            // values are cleared right away.
            switch (permissionRequest) {
                case WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionId = -1;
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the which argument; a back
     * press goes to cancelListener instead.
     */
    private void showPermissionDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(question)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Empty grantResults means the request was dismissed, and no ringtone is set. The pending
     * values are cleared afterwards for every request code, including ones passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingPermissionId holds the position stored when the request started.
                    setRingtone(pendingPermissionId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionId = -1;
    }

    /**
     * Asks the user to allow system-settings changes. OK opens the system screen for this package,
     * and the return lands in onActivityResult with WRITE_SETTINGS_REQUEST_CODE, which checks the
     * access itself; Cancel or dismissal forgets the pending ringtone action.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int itemId) {
        pendingPermissionRequest = permissionRequest;
        pendingPermissionId = itemId;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // open the system screen where the user can grant the permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev715649.app1008431"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionId = -1;
                    }
                });
    }

    /**
     * Below API 23 the check is skipped and the answer is true; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        // If the SDK version is >= 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // If you do not have permission to modify system settings
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }

        return canWrite;
    }

    /**
     * Track whose info is being looked up: set before showDialog(DIALOG_PENDING), read by
     * onPrepareDialog, cleared when a lookup ends or is cancelled, and saved across re-creation.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so the pending dialog's cancel and onDestroy can cancel it.
     */
    MetadataLoadTask metadataTask;
    /**
     * volatile, so a value written on any thread is seen by isNewStreamUri on the main thread.
     */
    volatile String lastFailedStreamUri;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; any other id goes to
     * the base class.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PENDING = 3;

    /**
     * Can be called off the main thread: the task and pending item are cleared at once, and the
     * dialog work is posted to mainHandler. A null or empty result shows only the item's title and
     * description.
     */
    void handleLookupResult(final AudioItem item, final LookupResult result) {
        metadataTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            // post the update to the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // hide and remove the pending dialog box
                    removeDialog(DIALOG_PENDING);

                    if (result == null || result == LookupResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // display the track title if there is one
                        String nl = System.getProperty("line.separator");

                        // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                        // line, then "Tune", joined with the platform line separator.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines of stream data: online or offline from streamStatus, where
                        // any non-zero value is online, then current and unique listeners, peak,
                        // maximum and bitrate, each through its format string.
                        trackInfoShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // there is no artist, album or year to show for this track
                    trackInfoArtist = "";
                    // Empty strings make updateTrackInfo hide the artist, album and year sections.
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // display the track description if there is one

                    trackInfoDescription = item.description;

                    // show the track info dialog
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog, since onPrepareDialog fills the view only
                    // while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URL or for one equal to lastFailedStreamUri; true for any other URL.
     */
    private boolean isNewStreamUri(String url) {
        return url != null && !url.equals(lastFailedStreamUri);
    }

    /**
     * Called once the file or asset lookup has answered and its progress dialog is gone: the task
     * and the pending item are forgotten, as handleLookupResult does for a stream.
     */
    void clearPendingLookup() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Readies the track info dialog for a new track: it opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * True while the track info dialog should be visible; OK and cancel clear it. A saved true
     * makes onCreate reload the playlist without an age limit.
     */
    boolean showingTrackInfo;

    /**
     * Text shown by updateTrackInfo, saved by onSaveInstanceState and restored in onCreate, so a
     * re-created dialog shows the same content; empty or null sections are hidden.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * View inside the track info dialog, inflated by onCreateDialog; onSaveInstanceState reads its
     * scroll offset and updateTrackInfo fills it.
     */
    private View trackInfoView;

    /**
     * Builds each managed dialog; the activity caches the instance per id until removeDialog, and
     * onPrepareDialog runs before each showing, so content and lookups are set up there rather
     * than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_PENDING:
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and discards the cached
                // dialog so the next showDialog builds it anew; without a running task the cancel
                // only closes it.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PENDING);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing, so each showing of DIALOG_PENDING starts a fresh lookup for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info view is filled only while showingTrackInfo is true.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                updateTrackInfo();
            }
        } else if (id == DIALOG_PENDING) {
            // Live streams fetch stream metadata unless their URL equals lastFailedStreamUri; other
            // tracks read their file or asset. Without a pending item, the dialog is removed on the
            // next main-thread pass.
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (isNewStreamUri(pendingItem.uri)) {
                        final AudioItem item = pendingItem;
                        // A failed lookup keeps the address in lastFailedStreamUri and shows the
                        // error toast.
                        MetadataTask task = new MetadataTask(new LookupCallback(this, item), new ErrorRunnable(this));
                        metadataTask = task;
                        task.execute(item.uri);
                    } else {
                        // A stream whose URL last failed skips the network lookup and shows its
                        // title and description at once, through the empty result path.
                        handleLookupResult(pendingItem, LookupResult.empty());
                    }
                } else {
                    final AudioItem item = pendingItem;
                    // The tags read from the file fill the dialog; a file that can't be read shows
                    // the title and description alone.
                    TrackInfoCallback handler = new TrackInfoCallback(this, item);
                    // Assets are opened here on the main thread to hand the task a file
                    // descriptor; files are handed over by their path instead.
                    if (pendingItem.isAsset()) {
                        // load it as an asset
                        AssetLoadTask task = new AssetLoadTask(handler, new FallbackRunnable(this, item));
                        metadataTask = task;
                        try {
                            String trackName = pendingItem.uri;

                            // the track folder is stored in the playlist, which a re-created screen
                            // may still be loading; the asset then can't be found and the catch
                            // below shows the item's own info
                            String trackFolder = playlist != null ? playlist.folder : null;
                            String assetPath;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            if (trackFolder == null || "".equals(trackFolder)) {
                                assetPath = trackName;
                            } else {
                                assetPath = trackFolder + "/" + trackName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        } catch (IOException e) {
                            // On failure the task never runs, so the task and pending item are
                            // cleared here and the fallback is posted to show the item's own info.
                            e.printStackTrace();
                            metadataTask = null;
                            final AudioItem pi = pendingItem;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new FallbackRunnable(this, pi));
                            }
                        }
                    } else {
                        // load it as a file
                        FileLoadTask task = new FileLoadTask(handler, new FallbackRunnable(this, item));
                        metadataTask = task;
                        task.execute(pendingItem.uri);
                    }
                }
            } else {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PENDING);
                        }
                    });
                }
            }
        }
    }

    /**
     * Fills the track info view, when there is one, from the trackInfo* fields: each section is
     * shown only when its text is non-empty, and its heading and divider are hidden along with it.
     */
    void updateTrackInfo() {
        if (trackInfoView != null) {
            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A missing title shows the track_has_no_title string rather than an empty line.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text are shown or hidden together, so no heading
            // appears above an empty value.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descHeading = trackInfoView.findViewById(R.id.description_heading);
            View descLine = trackInfoView.findViewById(R.id.description_line);
            TextView descText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descHeading != null) {
                    descHeading.setVisibility(View.VISIBLE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.VISIBLE);
                }
                if (descText != null) {
                    descText.setText(trackInfoDescription);
                    descText.setVisibility(View.VISIBLE);
                    // scroll it to the provided position
                    final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                    // Scrolling is posted so it happens after the new text is laid out; ScrollView
                    // clamps scrollTo to its current content height, so an immediate call could
                    // stop short.
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descHeading != null) {
                    descHeading.setVisibility(View.GONE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.GONE);
                }
                if (descText != null) {
                    descText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Only the write-settings return is handled here, and resultCode isn't checked:
     * canWriteSettings is asked again instead. With access granted and both pending values set,
     * the ringtone chain continues with the storage permission; without access the pending action
     * is dropped. The base class is called for every request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {

        // Check which request we're responding to
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {

            if (canWriteSettings()) {
                // The user has granted permission if they got to this point
                if (pendingPermissionRequest != -1 && pendingPermissionId != -1) {
                    requestWriteStoragePermission(pendingPermissionRequest, pendingPermissionId);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True unless the TelephonyManager reports PHONE_TYPE_NONE; a missing manager counts as
     * phone-capable.
     */
    private boolean isPhoneCapable() {
        boolean isPhoneCapable = true;

        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telMgr != null) {
            int phoneType = telMgr.getPhoneType();
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_NONE: {
                    isPhoneCapable = false;
                    break;
                }
            }
        }
        return isPhoneCapable;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position names an
     * item, the item isn't a live stream, and, for a ringtone, that the device is a phone; each
     * failed check shows its own toast. SetRingtoneService does the work and receives the item,
     * the playlist folder and the type.
     */
    private void setRingtone(int itemId, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeStr = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeStr), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneCapable()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev715649.app1008431.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev715649.app1008431.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev715649.app1008431.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeStr = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeStr), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException; the
     * callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeStr = null;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStr = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStr = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStr = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        }

        return typeStr;
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only media (MEDIA_MOUNTED_READ_ONLY) gives false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Formats the title with album, artist and year in parentheses, comma separated, and appends
     * the URI after a space for web items; without a title it uses the URI alone. The result
     * always goes through the listening_to format, so a null item gives that format around an
     * empty name. Example: title "Song", album "LP", artist "Band" and no year give "Song (LP,
     * Band)"; a title alone gives "Song".
     */
    private String getNowPlayingText(AudioItem info) {
        String songName = "";

        if (info != null) {
            String title = info.title;
            if (title != null && title.length() > 0) {
                String album = info.album;
                String artist = info.artist;
                String year = info.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    songName = title + " (";
                    if (haveAlbum) {
                        songName += album;
                        if (haveArtist) {
                            songName += ", " + artist;
                        }
                        if (haveYear) {
                            songName += ", " + year;
                        }
                    } else if (haveArtist) {
                        songName += artist;
                        if (haveYear) {
                            songName += ", " + year;
                        }
                    } else if (haveYear) {
                        songName += year;
                    }
                    songName += ")";
                } else {
                    songName = title;
                }
                if (info.hasWebUrl()) {
                    if (songName.length() > 0) {
                        songName += " ";
                    }
                    songName += info.uri;
                }
            } else {
                String url = info.uri;
                if (url != null && url.length() > 0) {
                    songName = info.uri;
                }
            }
        }

        return getString(R.string.listening_to, songName);
    }

    /**
     * Play sends the play action for the local current index, or 0 without a playlist. Previous
     * and next act on the service only when it plays this playlist; otherwise they move the local
     * current index and redraw the rows, without playing anything. The indicators toggle shuffle
     * and cycle repeat, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The service gets this playlist before the intent is sent, so the index
                    // refers to the list just handed over.
                    intent.putExtra("net.mivorio.dev715649.app1008431.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev715649.app1008431.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    // previous track
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    // next track
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                if (getPlaylistModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                // in sequence, change the repeat state to OFF, SINGLE or ALL.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; before that it records the
     * request, which onCreateOptionsMenu replays and onSaveInstanceState keeps across re-creation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapsing needs the menu item, but the pending request is cleared either way so it isn't
     * replayed later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean startProgressWhenReady; // is the action bar icon animated?

    /**
     * Rebuilds the controls from the service. The seek bar is looked up again on each call, since
     * onStop nulls the field. With the service playing this playlist the bar is enabled, sized to
     * the duration and set to the position, and the progress loop starts if playing; otherwise
     * every control returns to the idle state with the no_track title and every row is redrawn.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // show the current progress in the mediaplayer
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten when no title view is cached, or when the shown text
                    // is null or the no_track string; a title set by a broadcast is otherwise
                    // kept.
                    if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 from the service is shown as 0 and 0:00; a duration of -1 is handled the
                    // same way below.
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener on each call replaces the old one. Only user drags seek, and only
                // when this playlist is the one playing; the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService == null)
                                return;

                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // updateControlButtons checks again that this playlist is current, so pause shows
                // only for it.
                updateControlButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControlButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The answer comes as PLAYLIST_LOADED, read from the manager's static current playlist, or
     * PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // load the playlist from disk unless it is older than the given age
        Intent loadIntent = new Intent("net.mivorio.dev715649.app1008431.Audio568546.PlaylistManager.action.LOAD", null, this, Audio568546_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.FILENAME", "Audio568546_playlist.json");
        loadIntent.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The playlist is published through the manager's static slot before the SAVE intent, the same
     * handover expandPlaylist uses, and goes to the file loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev715649.app1008431.Audio568546.PlaylistManager.action.SAVE", null, this, Audio568546_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.FILENAME", "Audio568546_playlist.json");
        Audio568546_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updateControlButtons(boolean isPlaying) {
        // Play and pause are mutually exclusive: pause shows only while the service plays this
        // screen's playlist, play otherwise.
        boolean playing = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any other mode restore the shuffle icon with secondaryColor; SHUFFLE keeps
     * the current icon and uses primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE: {
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon and
     * are told apart by tint, secondaryColor for OFF and primaryColor for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This call replaces the theme color filter set just before, so the icon ends
                    // tinted with primaryColor.
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Null or empty messages are ignored; the Toast is created once and reused.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * The time views are looked up once and kept; a layout without them turns these setters into
     * no-ops.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Last title text written through setTrackTitle, also saved across re-creation. Receivers
     * compare it with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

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
     * Stopping may land in the hidden phase, so the time is made visible again; nothing happens
     * until currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // true if the cache service has a file on disk for the given key
    private boolean isCachedFileAvailable(String key) {
        // Needs a bound cache service and a non-empty key; the file path comes from the service
        // and is checked on disk, a blocking call that CacheSyncTask makes from its background
        // work.
        return audioCacheService != null && key != null && key.length() > 0 && new File(audioCacheService.getFilePath(key)).exists();
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with the player
     * on a background thread, and reports whether anything changed; onPostExecute then redraws the
     * rows on the main thread. It reads the playlist and both services through activity, which
     * startCacheSync sets before execute, and its loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio568546 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean cacheDirty = false;
            // Without a playlist or a cache service there is nothing to compare; false means no
            // redraw.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return cacheDirty;
            }

            // Read once per run, so a connectivity change mid-run applies on the next sync.
            boolean cachingAllowed = CacheConnectivity.isCachingAllowed();
            boolean downloadAllowed = CacheConnectivity.isDownloadAllowed();

            // walk the playlist and sync the cache states with the files and the audio service
            if (activity.audioService != null) {
                // Playing and paused marks go only to the service's current item, and only when
                // the service is playing this same playlist; otherwise curItem is
                // AudioItem.empty().
                boolean usingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem curItem = usingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();

                for (int i = 0; i < size && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);

                    if (item == null) {
                        continue;
                    }

                    String itemURI = item.uri;
                    boolean isCurrentItem = item.matches(curItem);

                    if (activity.audioCacheService.containsItem(itemURI)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(itemURI);
                        if (cacheItem.pinned) {
                            // With caching disallowed, downloaded is false, so every pinned item
                            // is unpinned even if its file exists.
                            boolean downloaded = cachingAllowed && activity.isCachedFileAvailable(cacheItem.key);
                            if (!downloaded) {
                                activity.audioCacheService.setPinned(itemURI, false);
                                cacheDirty = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // A DOWNLOADED record is pinned when its file exists and reset to NONE
                            // when it doesn't; either way the rows need a redraw.
                            boolean downloaded = cachingAllowed && activity.isCachedFileAvailable(cacheItem.key);
                            if (downloaded) {
                                activity.audioCacheService.setPinned(itemURI, true);
                            } else {
                                activity.audioCacheService.setStatus(itemURI, CacheItem.CacheState.NONE);
                            }
                            cacheDirty = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued items start downloading only when downloads are allowed and the
                        // track is downloadable and not live.
                        if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.downloadFile(item.uri);
                            }
                        } else {
                            // A PLAYING or STREAMING mark on a track the service isn't playing is
                            // reset to STOPPED.
                            if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!usingCurrentPlaylist || !isCurrentItem)) {
                                // not running, but state says it is
                                activity.audioCacheService.setStatus(itemURI, CacheItem.CacheState.STOPPED);
                                cacheDirty = true;
                            }
                        }
                    }

                    // The current item's mark is set last from the player: STREAMING or PLAYING
                    // while playing, PAUSED when paused; a stopped player leaves it unchanged.
                    if (usingCurrentPlaylist && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(itemURI, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setStatus(itemURI, CacheItem.CacheState.PLAYING);
                            }
                            cacheDirty = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(itemURI, CacheItem.CacheState.PAUSED);
                            cacheDirty = true;
                        }
                    }
                }
            } else {
                // audio service not bound yet, so just check the downloads
                int size = activity.playlist.size();
                // Without the player only the pin and DOWNLOADED checks run; the continue
                // statements skip unchanged records so they don't mark the cache dirty.
                for (int i = 0; i < size && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String itemURI = item.uri;
                        if (activity.audioCacheService.containsItem(itemURI)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemURI);
                            if (cacheItem.pinned) {
                                boolean downloaded = cachingAllowed && activity.isCachedFileAvailable(cacheItem.key);
                                if (!downloaded) {
                                    activity.audioCacheService.setPinned(itemURI, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean downloaded = cachingAllowed && activity.isCachedFileAvailable(cacheItem.key);
                                if (downloaded) {
                                    activity.audioCacheService.setPinned(itemURI, true);
                                } else {
                                    activity.audioCacheService.setStatus(itemURI, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            cacheDirty = true;
                        }
                    }
                }
            }

            return cacheDirty;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // update the cache indicators for the visible items
            Boolean cacheDirty = (Boolean) o;
            // A cancelled run skips the redraw even when it changed records.
            if (!isCancelled() && cacheDirty) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    /**
     * One run at a time: startCacheSync cancels the previous run, and onStop cancels and clears
     * it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Runs CacheSyncTask over this playlist, replacing a run that hasn't finished.
     */
    private void startCacheSync() {
        // Cancelling requests a stop; the old run may still finish the item it is on before its
        // loop checks isCancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Every cache broadcast redraws all rows, since the intent isn't read to find the changed
     * track.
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
     * Applies player broadcasts to the controls, but only while the service is playing this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("net.mivorio.dev715649.app1008431.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.STATE");
                intent.getIntExtra("net.mivorio.dev715649.app1008431.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException if the STATE extra is absent.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControlButtons(false);
                        stopBlinking();
                        // On stop, a real title is blanked, while the no_track text is kept.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Paused blinks the current time; Playing and Preparing stop the blinking.
                    case Paused:
                        updateControlButtons(false);
                        startBlinking();

                        break;

                    // Playing runs a full updatePlayerUi, which also sets the duration and
                    // restarts the progress loop.
                    case Playing:
                        updatePlayerUi();
                        updateControlButtons(true);
                        stopBlinking();
                        break;

                    // Preparing already shows the pause button, with progress reset, before the
                    // track has a duration.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                // After any state change every row is redrawn and the cache records are resynced
                // with the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The rows' playback labels follow the player.
                startCacheSync();
            } else if ("net.mivorio.dev715649.app1008431.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only move an existing seek bar; an absent extra reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev715649.app1008431.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev715649.app1008431.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the player is stopped and a real title is
                // shown, incoming text blanks it instead, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev715649.app1008431.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it is.
                String errorMsg = intent.getStringExtra("net.mivorio.dev715649.app1008431.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Takes results from the playlist manager. Loaded and expanded playlists replace playlist
     * after receiving the stored shuffle and repeat modes, and are handed to the service and
     * shown; NOT_LOADED starts an expansion; among the errors only ERROR_EXPANDING changes the
     * screen, by stopping the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev715649.app1008431.Audio568546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service's list with
                // the old local one: true when the service has no list or had the same one.
                boolean playlistRestored = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // keep the current repeat and shuffle modes for the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();
                // The manager publishes its result in its static slot, read here right after the
                // broadcast.
                Playlist loadedPlaylist = Audio568546_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    handPlaylistToService(playlist);

                    // Let adapter know that there are new items
                    refreshPlaylistView();

                    // update the shuffle indicator
                    updateShuffleIndicator(getPlaylistModeOrDefault());
                    // update the repeat indicator
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    // A loaded playlist is written straight back through savePlaylist.
                    savePlaylist();

                    // copy this new playlist to the audio service
                    if (playlistRestored) {
                        // When the service was on the old local list, it now gets the loaded one,
                        // with its retry count cleared.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    // A paused session of this playlist gets the blinking that updatePlayerUi
                    // doesn't start.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev715649.app1008431.Audio568546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the playlist is built by expansion instead, with its
                // refresh animation.
                expandPlaylist();
            } else if ("net.mivorio.dev715649.app1008431.Audio568546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // keep the playlist retrieved from the service in sync
                boolean playlistRestored = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // keep the current repeat and shuffle modes for the expanded playlist
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();
                // Same steps as a load, without saving, since the EXPAND intent asked the manager
                // to save after expanding.
                Playlist expandedPlaylist = Audio568546_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    handPlaylistToService(playlist);

                    refreshPlaylistView();
                    // update the shuffle indicator
                    updateShuffleIndicator(getPlaylistModeOrDefault());
                    // update the repeat indicator
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    // copy this new playlist to the audio service
                    if (playlistRestored) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The animation stops even when no expanded playlist was published.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev715649.app1008431.Audio568546.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev715649.app1008431.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name; loading and saving errors leave
                    // the screen unchanged.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }

        /**
         * Carries the service's current track and playback state over to srcList before the
         * service receives it. Callers assign playlist = srcList first, so isIdentical(playlist)
         * compares with srcList. A service playing a different list keeps it, since the method
         * returns before setPlaylist; with no list in the service, srcList is handed over
         * unchanged.
         */
        private void handPlaylistToService(Playlist srcList) {
            // carries the audio service's current track and state over to the new playlist
            if (audioService != null && srcList != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null) {
                    Playlist.complete();
                    if (!audioPlaylist.isIdentical(playlist)) {
                        if (!audioPlaylist.isSameAs(srcList)) {
                            return;
                        }
                        // The old index is kept when it still points at the service's current
                        // item; otherwise the item is searched in srcList, first as an item and
                        // then by URI, and -1 results when neither matches.
                        int cur = audioPlaylist.getCurrentIndex();
                        if (cur == -1 || !AudioItem.same(audioPlaylist.getItem(cur), audioService.getCurrentItem())) {
                            // find the current track in the new playlist, first as an item, then by URI
                            AudioItem curItem = audioService.getCurrentItem();
                            if (curItem != null) {
                                cur = srcList.indexOf(curItem);
                                if (cur == -1) {
                                    cur = srcList.indexOf(curItem.uri);
                                }
                            } else {
                                cur = -1;
                            }
                        }
                        // An index outside srcList leaves srcList's own current index unchanged.
                        if (srcList.isValidIndex(cur)) {
                            srcList.setCurrentIndex(cur);
                        }
                    }
                    // The service's playback state is copied whether or not the index was
                    // adjusted.
                    srcList.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(srcList);
                audioService.retryCount = 0;
            }
        }
    }

    private AudioCacheManager cacheManager;
    /**
     * Feature switches, all on: they gate the context menu entries and whether the share action
     * appears in the toolbar.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean needRefreshAction; // is the refresh action visible in the menu
    private boolean playlistExpandable; // is this build of the app playlist expandable
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrackIndex = -1;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev715649.app1008431.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev715649.app1008431.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Binding result for AudioService. A connection stores the service, refreshes the controls and
     * reconciles playlists: a service with no list or an empty one gets this screen's playlist;
     * one holding the same playlist becomes the shared object, so both see the same current index
     * and state; a different list is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            // audio service may have restored itself back to a paused state - start the blinker then
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // if the playlist loaded before the service, hand it to the service now
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayPending(false);
                } else {
                    if (playlist.isSameAs(audioPlaylist)) {
                        // Adopting the service's object makes later index changes visible to both
                        // sides, and the adapter is switched to it.
                        playlist = audioPlaylist;
                        audioService.retryCount = 0;
                        audioService.setPlayPending(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // Covers the case refreshPlaylistView skipped because the service wasn't connected
                // yet.
                if (autoPlayTrackIndex >= 0) {
                    // As in refreshPlaylistView, playback of this playlist is never interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // Plays track 0 without checking the service state, unlike the
                    // refreshPlaylistView path.
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Refreshed on each connection so the indicators show the stored modes.
            updateShuffleIndicator(getPlaylistModeOrDefault());
            updateRepeatIndicator(getRepeatModeOrDefault());
        }

        // Only serviceBound is cleared; audioService keeps its reference and serviceBinding stays
        // set, so onStop still unbinds and onStart doesn't bind again before then.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * serviceBinding is set when a bind is requested and cleared only in onStop; serviceBound
     * tracks a live connection.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    /**
     * Sets the cache and state file names as soon as the cache service connects. Disconnecting
     * drops the cache manager reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wires the cache service into the adapter so rows can show cache state, then syncs
            // the records.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // The service is pointed at audio_cache.dat before CACHE_FILENAME is handed to
            // mergeAndDelete; both calls run in this order on each connection.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE_FILENAME);

            // If the adapter doesn't exist yet, refreshPlaylistView passes the cache service when
            // it creates one.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            startCacheSync();
        }

        // cacheServiceBound and cacheManager are cleared; audioCacheService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheManager = null;
        }
    };
    private static final String CACHE_FILENAME = "Audio568546_cache.dat";
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Each run flips the current time between visible and invisible; BlinkHelper's start and stop
     * decide when it runs. Nothing happens until currentTimeView has been looked up.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

}
