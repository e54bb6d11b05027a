/*
 * Tests the Audio568548 player screen through its buttons, options menu and row context menu, with
 * the local server, AudioService and AudioCacheService run by Harness. Before each test the screen
 * is set up and awaited until its list has exactly four rows and its manager reports SAVED. The
 * controller is kept for the rotation test, and audio is the same AudioService instance the screen
 * binds to. Context-menu entries are chosen by group number through Harness.select: 6 opens track
 * info, 1 to 3 set sounds, 4 shares, and 11, 17 and 19 download-and-play, stop and delete a track.
 */
package net.mivorio.dev715649.app1008431;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/** The jobs of the player screen Audio568548, from its controls, options menu and track menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class Audio568548Test {
    private static final int ASSET = 0;
    private static final int HTTP = 1;
    private static final int LIVE = 2;
    /**
     * The http row's file on the local server, used both to check the share text and as the
     * metadata key for the shadow retriever.
     */
    private static final String HTTP_URI = "http://127.0.0.1:8765/files/sample.wav";

    private Harness harness;
    private ActivityController<Audio568548> controller;
    private Audio568548 activity;
    /**
     * Fetched after setup; harness.service returns the instance already registered for binding, so
     * this is the one the screen controls.
     */
    private AudioService audio;

    @Before
    public void open() throws Exception {
        harness = new Harness();
        harness.startServer();
        controller = Robolectric.buildActivity(Audio568548.class).setup();
        activity = await(controller);
        audio = harness.service(AudioService.class);
    }

    @After
    public void stopServer() {
        harness.stop();
    }

    private Audio568548 await(ActivityController<Audio568548> controller) throws Exception {
        final Audio568548 screen = controller.get();
        // Exactly four rows: the asset, the http track, the live stream and the feed's one track
        // in place of the feed.
        harness.await("the playlist", () -> list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() == 4
                && Audio568548_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        return screen;
    }

    private static RecyclerView list(Audio568548 screen) {
        return screen.findViewById(R.id.recycler);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void tap(int row) throws Exception {
        list(activity).findViewHolderForAdapterPosition(row).itemView.performClick();
        // Every tap waits for playback, because starting it takes the service start and the 50 ms
        // prepare delay that Harness sets.
        harness.await("playing", audio::isPlaying);
    }

    @Test
    public void theControlsPlayPauseSkipAndStop() throws Exception {
        tap(ASSET);
        assertEquals("A 550 Hz tone", Harness.text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        click(R.id.pause);
        harness.await("paused", audio::isPaused);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        harness.await("playing again", audio::isPlaying);
        click(R.id.next);
        // The track after the asset is the http row, titled "Sample from the server".
        harness.await("the next track", () -> audio.isPlaying() && "Sample from the server".equals(Harness.text(activity, R.id.track_title)));
        click(R.id.prev);
        harness.await("the previous track", () -> audio.isPlaying() && audio.getCurrentItem().isAsset());
        assertEquals("0:20", Harness.text(activity, R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.getCurrentPosition() >= 5000);
        assertEquals("0:05", Harness.text(activity, R.id.time_current));

        shadowOf(activity).clickMenuItem(R.id.stop);
        // The play button shows only once the screen has taken in the stop, so both conditions are
        // awaited.
        harness.await("stopped", () -> audio.isStopped() && activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
    }

    @Test
    public void shuffleAndRepeatAreSetAndKept() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Two taps take repeat from off to the current song and then to all songs; only the last
        // toast is checked.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // A second screen in the same harness shares the services and static state and must show
        // both modes as checked.
        Audio568548 second = await(Robolectric.buildActivity(Audio568548.class).setup());
        Menu menu = shadowOf(second).getOptionsMenu();
        second.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // The repeat mode is changed before anything plays; the service shows ONE_TRACK once the
        // tap starts playback.
        shadowOf(second).clickMenuItem(R.id.repeat_mode_single);
        list(second).findViewHolderForAdapterPosition(ASSET).itemView.performClick();
        harness.await("playing", audio::isPlaying);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    }

    @Test
    public void shareSendsTheAppOrTheTracksText() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 is the row's share entry; its text differs from the options-menu share above.
        Harness.select(activity, HTTP, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Sample from the server " + HTTP_URI),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        // Deleting the saved file lets its reappearance show that the refresh saved again.
        activity.getFileStreamPath("Audio568548_playlist.json").delete();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        // The screen hears EXPANDED before the manager saves, so both are awaited.
        harness.await("the saved expansion", () -> activity.getFileStreamPath("Audio568548_playlist.json").exists()
                && !MenuItemCompat.isActionViewExpanded(refresh));
        // Row 3 is the feed's track, titled "sample".
        assertEquals("sample", ((AudioItem) ((PlaylistAdapter) list(activity).getAdapter()).getItem(3)).title);
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatus() throws Exception {
        harness.awaitTrackInfoWhileListening(activity, LIVE);
        assertEquals("Server live stream\n\nsample", Harness.dialogText(R.id.title_text));
        assertTrue(Harness.dialogText(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_status_online)));
        // The item held during the lookup is cleared once the dialog shows.
        assertNull(activity.gettingTrackItem);
    }

    @Test
    public void aFailedStatusPageShowsTheToastThenTheEmptyResult() throws Exception {
        harness.stopServer();
        Harness.select(activity, LIVE, 6);
        harness.await("the error toast",
                () -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        // The screen has created no managed dialog with id 3 after the failure, only the toast.
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("http://127.0.0.1:8765/live", activity.lastFailedStreamUri);

        // The second lookup of the same failed uri shows the dialog without the status section.
        Harness.select(activity, LIVE, 6);
        harness.awaitTrackInfo();
        assertEquals("Server live stream", Harness.dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        DataSource source = DataSource.toDataSource(HTTP_URI, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        Harness.select(activity, HTTP, 6);
        harness.awaitTrackInfo();
        assertEquals("The Band", Harness.dialogText(R.id.artist_text));
        assertEquals("The Album", Harness.dialogText(R.id.album_text));
        // The description comes from the playlist item, while artist and album come from the tags
        // added above.
        assertEquals("A sound downloaded over HTTP", Harness.dialogText(R.id.description_text));
        assertNull(activity.trackInfoTask);
        assertNull(activity.gettingTrackItem);
    }

    @Test
    public void aFileThatCantBeReadShowsTitleAndDescriptionAlone() throws Exception {
        DataSource source = DataSource.toDataSource(HTTP_URI, new HashMap<String, String>());
        // The retriever throws for this source, yet the dialog still opens with the item's title
        // and description and hides the tag views.
        ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("unreadable"));
        Harness.select(activity, HTTP, 6);
        harness.awaitTrackInfo();
        assertEquals("Sample from the server", Harness.dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.description_text).getVisibility());
        assertNull(activity.gettingTrackItem);
    }

    @Test
    public void theThreeSoundsAreSetAfterThePermissionSteps() throws Exception {
        // These steps are run inline because this screen uses request code 50 for the settings
        // screen and 2 for storage, whereas Harness.setEachSoundThroughThePermissionSteps expects
        // 1.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Harness.allowWriteSettings(activity, false);
        Harness.select(activity, ASSET, 2);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Allowed before the result arrives, so the screen finds the permission granted even
        // though result code 0 is passed.
        Harness.allowWriteSettings(activity, true);
        activity.onActivityResult(50, 0, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(activity).grantPermissions(storage);
        // Granting alone does not call back under Robolectric, so the result is delivered by hand
        // with the screen's request code 2.
        activity.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        harness.await("the notification sound",
                () -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION) != null);

        // Both grants are now held, so the ringtone and alarm entries set their sounds without
        // further steps.
        Harness.select(activity, ASSET, 1);
        harness.await("the ringtone", () -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null);
        Harness.select(activity, HTTP, 3);
        harness.await("the alarm sound", () -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void aTrackIsDownloadedAndPlayedThenStoppedAndDeleted() throws Exception {
        final AudioCacheService cache = harness.service(AudioCacheService.class);
        // Group 11 downloads the file into AudioCacheService and then plays it.
        Harness.select(activity, HTTP, 11);
        harness.await("the downloaded track playing", () -> cache.isDownloaded(HTTP_URI) && audio.isPlaying()
                && HTTP_URI.equals(audio.getCurrentItem().uri));
        // It plays from its downloaded file, not over the network.
        harness.await("the playing label", () -> "Playing".equals(Harness.rowStatus(activity, HTTP)));
        // Group 17 stops playback, and the row label changes to "Stopped".
        Harness.select(activity, HTTP, 17);
        harness.await("stopped", () -> audio.isStopped() && "Stopped".equals(Harness.rowStatus(activity, HTTP)));
        Harness.select(activity, HTTP, 19);
        // Group 19 deletes the download; an entry of group 12 is then offered again on the row's
        // freshly built menu.
        harness.await("the delete", () -> !cache.isDownloaded(HTTP_URI) && Harness.entry(activity, HTTP, 12) != null);
    }

    @Test
    public void rotationKeepsThePlaylistAndPlayback() throws Exception {
        tap(ASSET);
        controller.recreate();
        // await waits on the recreated screen, which controller.get now returns.
        final Audio568548 rotated = await(controller);
        harness.await("the controls", () -> "A 550 Hz tone".equals(Harness.text(rotated, R.id.track_title)));
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.pause).getVisibility());
    }
}
