package net.mivorio.dev715649.app1008431;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;

/** The track menu of Audio568547: a long press on a row, then one of its entries. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class Audio568547TrackMenuTest {
    private static final int ASSET = 0;
    private static final int HTTP = 1;
    private static final int LIVE = 2;

    private Harness harness;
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

    /** The entry of the given group in the row's context menu, or null. */
    private MenuItem entry(int row, int group) {
        View view = ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView;
        ContextMenu menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int row, int group) {
        assertTrue(activity.onContextItemSelected(entry(row, group)));
    }

    private void allowWriteSettings(boolean allowed) {
        ShadowAppOpsManager appOps = Shadow.extract(activity.getSystemService(AppOpsManager.class));
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void awaitTrackInfo() throws Exception {
        harness.await("the track info", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        });
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersStatus() throws Exception {
        InputStream listener = new URL("http://127.0.0.1:8765/live").openStream();
        try {
            listener.read();
            select(LIVE, 6);
            awaitTrackInfo();
        } finally {
            listener.close();
        }
        assertEquals("Live stream\n\nsample", dialogText(R.id.title_text));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.contains(activity.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 1, 1)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void trackInfoOfAnAssetAndOfAnHttpTrackShowsTheirTags() throws Exception {
        select(ASSET, 6);
        awaitTrackInfo();
        assertEquals("Tone in the app", dialogText(R.id.title_text));
        assertEquals("A 440 Hz tone shipped with the app", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        DataSource source = DataSource.toDataSource("http://127.0.0.1:8765/files/sample.wav", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        select(HTTP, 6);
        awaitTrackInfo();
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void aStreamWhoseStatusPageFailsShowsTheEmptyResultNextTime() throws Exception {
        harness.stopServer();
        select(LIVE, 6);
        harness.await("the error toast",
                () -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("http://127.0.0.1:8765/live", activity.lastBadHtml);

        select(LIVE, 6);
        awaitTrackInfo();
        assertEquals("Live stream", dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        // A server that takes the connection and never answers keeps the lookup running.
        ServerSocket silent = harness.silentServer();
        try {
            select(LIVE, 6);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            MetadataLoadTask task = activity.trackInfoTask;
            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(activity.trackInfoTask);
            assertTrue(task.isCancelled());
            assertFalse(progress.isShowing());
        } finally {
            silent.close();
        }
    }

    @Test
    public void eachSoundIsSetAfterThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        select(ASSET, 1);
        // The app may not write settings: its explanation, then the system's settings screen.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(true);
        activity.onActivityResult(50, 0, null);
        // Then the storage permission.
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).grantPermissions(storage);
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        harness.await("the ringtone", () -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null);

        select(ASSET, 2);
        harness.await("the notification sound",
                () -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION) != null);
        select(HTTP, 3);
        harness.await("the alarm sound", () -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void soundsAreRefusedForALiveStreamWithoutStorageAndRingtonesWithoutAPhone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(true);
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(LIVE, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(ASSET, 2);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedService());

        assertNotNull(entry(ASSET, 1));
        ShadowTelephonyManager phone = Shadow.extract(activity.getSystemService(TelephonyManager.class));
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(ASSET, 1));
    }

    @Test
    public void theRowsShareEntrySendsTheTracksText() throws Exception {
        select(HTTP, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Tone from the server http://127.0.0.1:8765/files/sample.wav"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
