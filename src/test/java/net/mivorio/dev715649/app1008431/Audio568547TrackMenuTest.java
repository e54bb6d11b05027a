/*
 * Checks the entries of Audio568547's row context menu under a tall h1200dp configuration. Each
 * test picks an entry by group number through Harness.select, which rebuilds the row's menu and
 * passes the entry to onContextItemSelected, then waits for dialogs, toasts, started intents or
 * the system sound settings. Group 6 opens track info, groups 1, 2 and 3 set the ringtone,
 * notification and alarm sounds, and group 4 shares. Before each test a fresh Harness starts the
 * server and the screen is set up until its playlist is SAVED; afterwards the harness stops the
 * server and the services.
 */
package net.mivorio.dev715649.app1008431;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.util.HashMap;

/** The track menu of Audio568547: a long press on a row, then one of its entries. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class Audio568547TrackMenuTest {
    /**
     * Adapter positions of the asset, the http track and the live stream in the expanded playlist.
     */
    private static final int ASSET = 0;
    private static final int HTTP = 1;
    private static final int LIVE = 2;

    private Harness harness;
    /**
     * Read directly for its trackInfoTask, trackInfoItem and lastFailedStreamUri fields.
     */
    private Audio568547 activity;

    @Before
    public void open() throws Exception {
        harness = new Harness();
        harness.startServer();
        activity = Robolectric.buildActivity(Audio568547.class).setup().get();
        harness.await("the playlist", () -> Audio568547_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
    }

    @After
    public void stopServer() {
        harness.stop();
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersStatus() throws Exception {
        // One listener keeps the live stream open during the lookup, and the status text is then
        // checked for metadata_current_listeners formatted with 1 and 1.
        harness.awaitTrackInfoWhileListening(activity, LIVE);
        // The title view shows the row's title and the stream's title, separated by a blank line.
        assertEquals("Live stream\n\nsample", Harness.dialogText(R.id.title_text));
        String status = Harness.dialogText(R.id.shoutcast_text);
        assertTrue(status, status.contains(activity.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 1, 1)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void trackInfoOfAnAssetAndOfAnHttpTrackShowsTheirTags() throws Exception {
        Harness.select(activity, ASSET, 6);
        harness.awaitTrackInfo();
        assertEquals("Tone in the app", Harness.dialogText(R.id.title_text));
        assertEquals("A 440 Hz tone shipped with the app", Harness.dialogText(R.id.description_text));
        // The asset has no artist tag, so its view is hidden rather than left empty.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
        // The finished lookup is no longer held as running.
        assertNull(activity.trackInfoTask);
        assertNull(activity.trackInfoItem);
        // Dismissed so that the next awaitTrackInfo, which checks that the latest dialog is
        // showing, cannot pass on this one.
        ShadowDialog.getLatestDialog().dismiss();

        // The shadow retriever keys metadata by DataSource, so the uri and the empty header map
        // must equal what the screen hands the retriever for the tags to be found.
        DataSource source = DataSource.toDataSource("http://127.0.0.1:8765/files/sample.wav", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Harness.select(activity, HTTP, 6);
        harness.awaitTrackInfo();
        assertEquals("The Band", Harness.dialogText(R.id.artist_text));
        assertEquals("1999", Harness.dialogText(R.id.year_text));
        // No album tag was added, so the album view stays hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void aStreamWhoseStatusPageFailsShowsTheEmptyResultNextTime() throws Exception {
        // With the server down, the stream's status page cannot be fetched, so the first lookup
        // fails with a toast.
        harness.stopServer();
        Harness.select(activity, LIVE, 6);
        harness.await("the error toast",
                () -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        // The failed uri is remembered on the screen.
        assertEquals("http://127.0.0.1:8765/live", activity.lastFailedStreamUri);

        // The same stream again: the dialog now shows, with the status section hidden, rather than
        // another error toast.
        Harness.select(activity, LIVE, 6);
        harness.awaitTrackInfo();
        assertEquals("Live stream", Harness.dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        // A server that takes the connection and never answers keeps the lookup running.
        ServerSocket silent = harness.silentServer();
        try {
            // The silent server never answers, so the dialog that is latest right after the select
            // is the progress dialog.
            Harness.select(activity, LIVE, 6);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            MetadataLoadTask task = activity.trackInfoTask;
            progress.cancel();
            // Cancelling only posts work; idling the looper runs it before the task field and the
            // dialog are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(activity.trackInfoTask);
            assertTrue(task.isCancelled());
            assertFalse(progress.isShowing());
        } finally {
            // Closed in finally so the port is released even when an assertion fails.
            silent.close();
        }
    }

    @Test
    public void eachSoundIsSetAfterThePermissionSteps() throws Exception {
        // The whole flow sits in Harness so that it can be shared with other screens that use the
        // same request codes.
        harness.setEachSoundThroughThePermissionSteps(activity, ASSET, HTTP);
    }

    @Test
    public void soundsAreRefusedForALiveStreamWithoutStorageAndRingtonesWithoutAPhone() throws Exception {
        // Storage, write-settings and the storage permission are all granted, so the refusal can
        // come only from the row being a live stream.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Harness.allowWriteSettings(activity, true);
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Harness.select(activity, LIVE, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // With storage removed, even the asset is refused for a notification sound, and no service
        // is started for it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Harness.select(activity, ASSET, 2);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedService());

        // The ringtone entry (group 1) is offered while the device has a phone type and vanishes
        // once the type is PHONE_TYPE_NONE.
        assertNotNull(Harness.entry(activity, ASSET, 1));
        ShadowTelephonyManager phone = Shadow.extract(activity.getSystemService(TelephonyManager.class));
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(Harness.entry(activity, ASSET, 1));
    }

    @Test
    public void theRowsShareEntrySendsTheTracksText() throws Exception {
        Harness.select(activity, HTTP, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Unlike the options-menu share, the row's share puts title and uri together inside the
        // listening_to argument.
        assertEquals(activity.getString(R.string.listening_to, "Tone from the server http://127.0.0.1:8765/files/sample.wav"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
