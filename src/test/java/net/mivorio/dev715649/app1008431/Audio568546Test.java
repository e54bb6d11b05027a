/*
 * Robolectric tests of the Audio568546 player screen, run against the Harness helper's local
 * server and services. Every test starts from open(), which sets up the screen and blocks until
 * its five-row playlist is listed and saved, with the feed already replaced by its track; only
 * then is the AudioService fetched. The tests act through clicks, menu items and Harness.select,
 * which picks a numbered entry in a row's menu. Each check waits with harness.await because
 * playback, saving and loading complete asynchronously. The row constants are adapter positions,
 * so they must follow the order of the screen's arrays.
 */
package net.mivorio.dev715649.app1008431;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Audio568546, whose arrays give a file, an asset, an http track, a live stream and the server's feed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class Audio568546Test {
    /**
     * Adapter positions of the five rows; FEED is the position where the server's feed is replaced
     * by its single track.
     */
    private static final int FILE = 0;
    private static final int ASSET = 1;
    private static final int HTTP = 2;
    private static final int LIVE = 3;
    private static final int FEED = 4;
    /**
     * TICK is the uri of the FILE row. TONE is the track served by the local server, used both by
     * the HTTP row and, with "?source=feed" appended, by the expanded FEED row.
     */
    private static final String TICK = "/system/media/audio/ui/Effect_Tick.ogg";
    private static final String TONE = "http://127.0.0.1:8765/files/sample.wav";

    private Harness harness;
    private ActivityController<Audio568546> controller;
    private Audio568546 activity;
    private AudioService audio;

    @Before
    public void open() throws Exception {
        harness = new Harness();
        // The server is started before the screen is set up, because the awaited five-row playlist
        // includes the FEED row's expansion of the server's feed.
        harness.startServer();
        controller = Robolectric.buildActivity(Audio568546.class).setup();
        activity = await(controller);
        audio = harness.service(AudioService.class);
    }

    /** Runs the app until the screen lists the expanded feed and its manager has saved it. */
    private Audio568546 await(ActivityController<Audio568546> screen) throws Exception {
        final Audio568546 opened = screen.get();
        // The null check must come first, since the RecyclerView has no adapter until the playlist
        // is loaded. Requiring SAVED as well as five items means tests that delete or inspect the
        // saved playlist file begin after the first save has been written.
        harness.await("the playlist", () -> adapter(opened) != null && adapter(opened).getItemCount() == 5
                && Audio568546_PlaylistManager.getStatus(opened) == PlaylistStatus.SAVED);
        return opened;
    }

    private static PlaylistAdapter adapter(Audio568546 screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    @After
    public void stopServer() {
        harness.stop();
    }

    /**
     * Clicks the row, then waits for the service to report that it is playing, so callers can read
     * getCurrentItem() at once.
     */
    private void play(int position) throws Exception {
        Harness.row(activity, position).performClick();
        harness.await("playing", audio::isPlaying);
    }

    private void awaitTrackInfo(String title) throws Exception {
        harness.await("the track info of " + title, () -> {
            // The latest dialog may still be an older info dialog, so the wait only ends once that
            // dialog is showing and carries the expected title text.
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                    && title.equals(Harness.dialogText(R.id.title_text));
        });
    }

    @Test
    public void theArraysGiveTheListAndTheControlsPlayIt() throws Exception {
        // The feed's one track stands in place of the feed.
        assertEquals("sample", ((AudioItem) adapter(activity).getItem(FEED)).title);
        assertEquals(TONE + "?source=feed", ((AudioItem) adapter(activity).getItem(FEED)).uri);

        // Playing the FILE row must expose the pause button; pausing swaps it for the play button,
        // and play resumes.
        play(FILE);
        assertEquals(TICK, audio.getCurrentItem().uri);
        assertEquals("Tick of the device", Harness.text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        activity.findViewById(R.id.pause).performClick();
        harness.await("paused", audio::isPaused);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        activity.findViewById(R.id.play).performClick();
        harness.await("playing again", audio::isPlaying);

        activity.findViewById(R.id.next).performClick();
        // From FILE, next moves to ASSET, whose title is "Chime in the app"; prev then returns to
        // TICK.
        harness.await("the next track", () -> audio.isPlaying() && "Chime in the app".equals(Harness.text(activity, R.id.track_title)));
        activity.findViewById(R.id.prev).performClick();
        harness.await("the previous track", () -> audio.isPlaying() && TICK.equals(audio.getCurrentItem().uri));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The seek bar's listener is called directly as a user change of 5000 ms, and the main
        // looper is idled so the posted seek and time update run. 5000 ms displays as "0:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.getCurrentPosition() >= 5000);
        assertEquals("0:05", Harness.text(activity, R.id.time_current));

        // Stopping must also reset the seek bar to 0.
        shadowOf(activity).clickMenuItem(R.id.stop);
        harness.await("stopped", audio::isStopped);
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void leavingSavesThePlaylistAndComingBackLoadsIt() throws Exception {
        // The reload builds new item objects, so an identity check against this reference shows
        // that a load happened, while the title shows it produced the feed's track.
        final AudioItem expanded = (AudioItem) adapter(activity).getItem(FEED);
        // The file is deleted first so that the wait for its existence only succeeds once a new
        // save from leaving the screen has been written.
        activity.getFileStreamPath("Audio568546_playlist.json").delete();
        controller.pause().stop();
        harness.await("the save", () -> activity.getFileStreamPath("Audio568546_playlist.json").exists());
        // With the server gone, only the saved file can give the feed's track.
        harness.stopServer();
        // restart().resume() keeps the same activity instance, so the activity field still points
        // at the reloaded screen.
        controller.restart().resume();
        harness.await("the load", () -> adapter(activity).getItem(FEED) != expanded);
        assertEquals("sample", ((AudioItem) adapter(activity).getItem(FEED)).title);
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        final AudioItem expanded = (AudioItem) adapter(activity).getItem(FEED);
        activity.getFileStreamPath("Audio568546_playlist.json").delete();
        // As in the reload test, deleting the file and keeping the old item lets the wait tell a
        // fresh expansion that was also saved apart from the earlier one.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        harness.await("the saved expansion", () -> activity.getFileStreamPath("Audio568546_playlist.json").exists()
                && adapter(activity).getItem(FEED) != expanded);
        assertEquals("sample", ((AudioItem) adapter(activity).getItem(FEED)).title);
    }

    @Test
    public void shuffleAndRepeatAreKeptForTheNextScreen() throws Exception {
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Each click on the repeat indicator moves one step, from off to the current song and then
        // to all songs; the toast confirms each step.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        activity = await(Robolectric.buildActivity(Audio568546.class).setup());
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The menu is prepared by hand so that its checked items reflect the stored modes before
        // they are read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // Playing a track shows that the service adopted the stored shuffle and repeat modes, and
        // the menu can still change them afterwards.
        play(ASSET);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
    }

    @Test
    public void shuffleTurnedOffPlaysTheListInItsOrderAgain() throws Exception {
        // Two clicks turn shuffle on and then off again, so next must walk rows 1 to 3 in list
        // order.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        play(FILE);
        for (int row = ASSET; row <= LIVE; row++) {
            // The loop variable is copied because the lambda below can only capture an effectively
            // final value.
            final int next = row;
            activity.findViewById(R.id.next).performClick();
            harness.await("row " + next, () -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == next);
        }
    }

    @Test
    public void shareSendsTheAppTheTrackPlayingOrTheRowsTrack() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.share);
        // With nothing playing, the shared text names the app itself.
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        play(HTTP);
        shadowOf(activity).clickMenuItem(R.id.share);
        // For a track from the server, the text gives the title followed by a space and the
        // track's address.
        assertEquals(activity.getString(R.string.listening_to, "Tone from the server") + " " + TONE,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // A file on the device has no address worth sending.
        Harness.select(activity, FILE, 4);
        // Menu entry 4 of the FILE row starts an ACTION_SEND intent whose text has the title and
        // no path.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Tick of the device"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfTheStreamShowsItsStatus() throws Exception {
        Harness.select(activity, LIVE, 6);
        // The live row's title is followed by a blank line and "sample", the title the stream
        // reports, and the status section shows it online.
        awaitTrackInfo("Live stream\n\nsample");
        assertTrue(Harness.dialogText(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_status_online)));
    }

    @Test
    public void trackInfoWithoutTheStatusOrTheTagsShowsWhatThePlaylistKnows() throws Exception {
        // With the server stopped, the first info request for the live row fails with a toast and
        // records the stream's uri as the last failure.
        harness.stopServer();
        Harness.select(activity, LIVE, 6);
        harness.await("the error toast",
                () -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("http://127.0.0.1:8765/live", activity.lastFailedStreamUri);
        // A second request for that same uri shows the dialog anyway, with the stream status
        // section hidden.
        Harness.select(activity, LIVE, 6);
        awaitTrackInfo("Live stream");
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // The shadow retriever returns this album for TICK; no artist is registered, so the artist
        // line stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TICK), MediaMetadataRetriever.METADATA_KEY_ALBUM, "System sounds");
        Harness.select(activity, FILE, 6);
        awaitTrackInfo("Tick of the device");
        assertEquals("System sounds", Harness.dialogText(R.id.album_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
        // After the dialog is shown, pendingItem has been cleared to null.
        assertNull(activity.pendingItem);
        ShadowDialog.getLatestDialog().dismiss();

        Harness.select(activity, ASSET, 6);
        awaitTrackInfo("Chime in the app");
        // An asset row shows its description from the playlist.
        assertEquals("An 880 Hz chime shipped with the app", Harness.dialogText(R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();

        // A file that can't be read still shows its title and description, without the tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TICK), new IllegalArgumentException("unreadable"));
        Harness.select(activity, FILE, 6);
        awaitTrackInfo("Tick of the device");
        assertEquals("The system's tick sound, a file on the device", Harness.dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void eachSoundIsSetAfterThePermissionSteps() throws Exception {
        harness.setEachSoundThroughThePermissionSteps(activity, ASSET, HTTP);
    }

    @Test
    public void theCacheEntriesDownloadDeleteAndDownloadThenPlay() throws Exception {
        final AudioCacheService cache = harness.service(AudioCacheService.class);
        // The label is taken from the cache_states array at the enum ordinal, so that array must
        // stay in the same order as CacheItem.CacheState.
        final String downloaded = activity.getResources().getStringArray(R.array.cache_states)[CacheItem.CacheState.DOWNLOADED.ordinal()];
        // Entry 12 of the HTTP row starts a download; the wait ends once the service reports the
        // track as downloaded and the row shows the downloaded label.
        Harness.select(activity, HTTP, 12);
        harness.await("the download", () -> cache.isDownloaded(TONE)
                && downloaded.equals(Harness.rowStatus(activity, HTTP)));
        assertTrue(new File(cache.getFilePath(TONE)).exists());

        // Entry 19 deletes the cached file. Afterwards the row offers entry 11 again and no longer
        // offers entry 19.
        Harness.select(activity, HTTP, 19);
        harness.await("the deletion", () -> !cache.isDownloaded(TONE) && !new File(cache.getFilePath(TONE)).exists());
        assertTrue(Harness.entry(activity, HTTP, 11) != null && Harness.entry(activity, HTTP, 19) == null);

        // The screen is left before the download ends, and Android ends the idle player that
        // nothing binds any more, so the one the download starts loads the saved playlist.
        Harness.select(activity, HTTP, 11);
        controller.pause().stop();
        // Removing and destroying the harness's AudioService makes the next harness.service call
        // create a new instance, which must then play the finished download.
        harness.services.remove(AudioService.class).onDestroy();
        audio = harness.service(AudioService.class);
        harness.await("the download playing", () -> audio.isPlaying() && cache.isDownloaded(TONE));
        assertEquals(TONE, audio.getCurrentItem().uri);
    }

    @Test
    public void aCachedTrackWhoseFileIsGoneIsOfferedForDownloadAgain() throws Exception {
        final AudioCacheService cache = harness.service(AudioCacheService.class);
        Harness.select(activity, HTTP, 12);
        harness.await("the download", () -> cache.isDownloaded(TONE));
        // The file is deleted without telling the cache, so the only way the cache can learn of it
        // is the next sync.
        assertTrue(new File(cache.getFilePath(TONE)).delete());

        // The next screen's cache sync finds the file gone.
        activity = await(Robolectric.buildActivity(Audio568546.class).setup());
        harness.await("the sync", () -> !cache.isDownloaded(TONE) && "".equals(Harness.rowStatus(activity, HTTP)));
        // The row shows an empty status and offers entry 12, the download entry, again.
        assertTrue(Harness.entry(activity, HTTP, 12) != null);
    }

    @Test
    public void theRowsShowTheStatesOfAnOldScreenCacheOnceItIsMerged() throws Exception {
        // An old per-screen cache file for Audio568548 is written with TONE marked STOPPED.
        // Opening that screen merges the file into the shared cache, and this still-open screen's
        // HTTP row must then show the merged state.
        AudioCacheMap old = new AudioCacheMap(1024, null);
        old.setStatus(TONE, CacheItem.CacheState.STOPPED);
        // Player 2 opens beside this screen and merges its old cache file.
        AudioCacheSaver.save(harness.app, "Audio568548_cache.dat", old);
        Robolectric.buildActivity(Audio568548.class).setup();
        harness.await("the merged state", () -> "Stopped".equals(Harness.rowStatus(activity, HTTP)));
    }

    @Test
    public void aRequestedTrackWaitsForTheServiceNeverInterruptsItAndPlaysOnce() throws Exception {
        play(FILE);
        // The service can't be bound until the screen is started again.
        shadowOf(harness.app).declareActionUnbindable("net.mivorio.dev715649.app1008431.audio.action.START");
        Intent request = new Intent(harness.app, Audio568546.class).putExtra("AutoPlayTrack", ASSET);
        ActivityController<Audio568546> requested = Robolectric.buildActivity(Audio568546.class, request).setup();
        await(requested);
        shadowOf(ShadowInstrumentation.getInstrumentation()).getUnbindableActions().clear();
        // Once binding is allowed, cycling the lifecycle binds the screen; it must show the track
        // already playing rather than switch to ASSET.
        requested.pause().stop().restart().start().resume();
        harness.await("the bound screen", () -> "Tick of the device".equals(Harness.text(requested.get(), R.id.track_title)));
        // Running the services must leave TICK playing, so the held request never interrupts it.
        harness.runServices();
        assertTrue(audio.isPlaying());
        assertEquals(TICK, audio.getCurrentItem().uri);

        // A stopped player is not started again when the screen is re-created.
        shadowOf(requested.get()).clickMenuItem(R.id.stop);
        harness.await("stopped", audio::isStopped);
        // Re-creating the screen delivers the same intent with its AutoPlayTrack extra, yet the
        // stopped player must stay stopped.
        requested.recreate();
        await(requested);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.isStopped());
    }

    @Test
    public void rotationKeepsTheServicesPlaylistAndPlayback() throws Exception {
        play(HTTP);
        // recreate() builds a new activity on the same controller, so the rotated screen is read
        // back from the controller.
        controller.recreate();
        final Audio568546 rotated = await(controller);
        harness.await("the controls", () -> "Tone from the server".equals(Harness.text(rotated, R.id.track_title)));
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.pause).getVisibility());
        // The rotated screen shows the service's own playlist.
        assertSame(audio.getPlaylist().getItem(HTTP), adapter(rotated).getItem(HTTP));
        assertFalse(audio.isStopped());
    }
}
