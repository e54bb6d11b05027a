/*
 * Drives the Audio568547 screen end to end under Robolectric, against the local media server that
 * Harness runs on port 8765. Each test opens a screen and waits until its list is filled and its
 * playlist manager reports SAVED. It then acts on rows, buttons and the options menu, and reads
 * playback state from the AudioService instance the harness hands out, which is the same one the
 * screen binds to. A fresh Harness before each test drops the static state left by the previous
 * test, and stopping it afterwards shuts the server and destroys the services.
 */
package net.mivorio.dev715649.app1008431;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio568547Test {
    /**
     * Made anew for every test, so each test gets new service instances and cleared static
     * playlists.
     */
    private Harness harness;

    @Before
    public void startServer() throws Exception {
        // The constructor clears statics and registers the services before the server starts;
        // screens are built only inside the tests, after both.
        harness = new Harness();
        harness.startServer();
    }

    @After
    public void stopServer() {
        // Stops the server and calls onDestroy on every service, so their receivers do not carry
        // over into the next test.
        harness.stop();
    }

    private Audio568547 open() throws Exception {
        // setup() runs create, start and resume on a new screen; the overload below then waits for
        // its playlist.
        return open(Robolectric.buildActivity(Audio568547.class).setup());
    }

    private Audio568547 open(ActivityController<Audio568547> controller) throws Exception {
        // After controller.recreate(), get() returns the new instance, which is why the rotation
        // test can call this twice with one controller.
        final Audio568547 activity = controller.get();
        final RecyclerView list = activity.findViewById(R.id.recycler);
        // Both conditions are awaited because rows can appear before the manager reports SAVED,
        // and the first test needs the saved file to exist once this returns; Harness.await fails
        // after 15 s.
        harness.await("the playlist", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && Audio568547_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
        return activity;
    }

    @Test
    public void opensWithTheFeedExpandedThenFindsItsSavedPlaylist() throws Exception {
        Audio568547 activity = open();
        RecyclerView list = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // The asset, the http track, the live stream, then the feed's one track in place of the feed.
        assertEquals(4, adapter.getItemCount());
        // Row 3 is the feed's single track; its ?source=feed query keeps it apart from row 1,
        // which plays the same file without the query.
        assertEquals("sample", ((AudioItem) adapter.getItem(3)).title);
        assertEquals("http://127.0.0.1:8765/files/sample.wav?source=feed", ((AudioItem) adapter.getItem(3)).uri);
        assertTrue(activity.getFileStreamPath("Audio568547_playlist.json").exists());

        // With the server gone, only the saved file can give the playlist.
        harness.stopServer();
        Audio568547 second = open();
        // Four rows again, from Audio568547_playlist.json, and open() still sees SAVED without the
        // server.
        assertEquals(4, ((RecyclerView) second.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    private static void click(Audio568547 activity, int id) {
        // performClick runs the listener at once; anything the listener posts runs only when the
        // looper is idled, as await does.
        activity.findViewById(id).performClick();
    }

    @Test
    public void aTappedRowPlaysAndTheControlsWork() throws Exception {
        final Audio568547 activity = open();
        final AudioService audio = harness.service(AudioService.class);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Row 0 is the asset; its view holder exists only because setup laid the list out.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Playing needs the start intents handed to AudioService, which await does through
        // Harness.runServices on every pass.
        harness.await("playing", audio::isPlaying);
        assertEquals("Tone in the app", Harness.text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(activity, R.id.pause);
        harness.await("paused", audio::isPaused);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(activity, R.id.play);
        harness.await("playing again", audio::isPlaying);

        click(activity, R.id.next);
        harness.await("the next track", () -> audio.isPlaying() && "Tone from the server".equals(Harness.text(activity, R.id.track_title)));
        click(activity, R.id.prev);
        // Going back from row 1 lands on row 0 again, the asset.
        harness.await("the previous track", () -> audio.isPlaying() && audio.getCurrentItem().isAsset());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Harness gives every source a 20000 ms length through ShadowMediaPlayer, so the bar's max
        // is the duration in milliseconds and the total shows 0:20.
        assertEquals(20000, seekBar.getMax());
        assertEquals("0:20", Harness.text(activity, R.id.time_total));
        // Calls the listener as if the user dragged to 5000 ms (fromUser true); idling runs the
        // posted seek and label update, so the current time reads 0:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.getCurrentPosition() >= 5000);
        assertEquals("0:05", Harness.text(activity, R.id.time_current));

        shadowOf(activity).clickMenuItem(R.id.stop);
        harness.await("stopped", audio::isStopped);
        // Stopping from the options menu also resets the seek bar to 0.
        assertEquals(0, seekBar.getProgress());
    }

    private void play(Audio568547 activity, int row) throws Exception {
        final AudioService audio = harness.service(AudioService.class);
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
        harness.await("playing", audio::isPlaying);
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() throws Exception {
        Audio568547 activity = open();
        click(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The repeat button cycles: the first tap repeats the current song and the second repeats
        // all songs.
        click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        Audio568547 restarted = open();
        Menu menu = shadowOf(restarted).getOptionsMenu();
        // getOptionsMenu returns the inflated menu; calling onPrepareOptionsMenu sets the checked
        // states as Android does before it shows the menu.
        restarted.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // The service's modes are checked only after a track plays from this second screen.
        play(restarted, 0);
        AudioService audio = harness.service(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        shadowOf(restarted).clickMenuItem(R.id.repeat_mode_off);
        // No await: choosing the menu item changes the service's repeat mode synchronously.
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
    }

    @Test
    public void shareSendsTheCurrentTracksText() throws Exception {
        Audio568547 activity = open();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // With nothing playing, the shared text names the app instead of a track.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)),
                share.getStringExtra(Intent.EXTRA_TEXT));

        play(activity, 1);
        shadowOf(activity).clickMenuItem(R.id.share);
        // After row 1 plays, the text is the track title formatted into listening_to, then a space
        // and the track's uri appended outside it.
        assertEquals(activity.getString(R.string.listening_to, "Tone from the server") + " http://127.0.0.1:8765/files/sample.wav",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgainAndSaves() throws Exception {
        final Audio568547 activity = open();
        // Deleting the file first makes its reappearance prove that the refresh saved again.
        activity.getFileStreamPath("Audio568547_playlist.json").delete();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh item's action view is expanded right after the click and collapsed once the
        // refresh ends.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        // The screen hears EXPANDED before the manager saves, so both are awaited.
        harness.await("the saved expansion", () -> activity.getFileStreamPath("Audio568547_playlist.json").exists()
                && !MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Nothing has played in this test, so the go-to-current-track entry only shows a toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsThePlaylistAndPlayback() throws Exception {
        // The controller is kept so that recreate() can rebuild the same screen as a configuration
        // change would.
        ActivityController<Audio568547> controller = Robolectric.buildActivity(Audio568547.class).setup();
        Audio568547 activity = open(controller);
        play(activity, 0);
        controller.recreate();
        Audio568547 rotated = open(controller);
        // The new screen gets the track title back from the still-playing service, so the controls
        // are awaited rather than asserted at once.
        harness.await("the controls", () -> "Tone in the app".equals(Harness.text(rotated, R.id.track_title)));
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.pause).getVisibility());
        assertEquals(4, ((RecyclerView) rotated.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
