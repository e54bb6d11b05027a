/*
 * Test support shared by the player tests: one Harness per test clears the static singletons left
 * by the previous test, creates one AudioService and one AudioCacheService, and registers their
 * binders so that a screen's bindService reaches them. It owns a MediaServer given stubs/media and
 * port 8765. Tests advance time through await, which repeatedly hands queued start intents to
 * their services, idles the main looper by 100 ms and checks a condition, sleeping briefly between
 * passes so that background threads get real time. Static helpers find rows, context-menu entries
 * and dialog texts, and the menu helpers rebuild a row's menu on every call.
 */
package net.mivorio.dev715649.app1008431;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import mediaserver.MediaServer;

/**
 * Plays Android's part for the player tests: it binds the screens to the app's services, hands
 * each started intent to its service (one instance per service, as Android keeps), and runs the
 * main looper while the services' threads, tasks and the stand-in media server work.
 */
final class Harness {
    static final int PORT = 8765;

    /**
     * The application that all services, bindings and shadows in this harness share.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * At most one instance per service class; service() fills it on first use.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    final MediaServer server = new MediaServer(new File("stubs/media"), PORT);
    /**
     * Increases with every intent handed over, so each onStartCommand call gets a new id, starting
     * at 1.
     */
    private int startId;

    Harness() throws ReflectiveOperationException {
        // Each test is a new process of the app: Robolectric keeps the static state of one test
        // for the next, so the singletons that outlive a process are dropped here.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheRegistry");
        Audio568546_PlaylistManager.setCurrentPlaylist(null);
        Audio568547_PlaylistManager.setCurrentPlaylist(null);
        Audio568548_PlaylistManager.setLastPlaylist(null);
        // Every source plays for 20 s and is prepared 50 ms after it is asked for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 50));
        // Created only after the statics are cleared, so the services' onCreate sees none of the
        // previous test's state.
        newServices();
    }

    /** New service instances, as in a new process of the app; screens bind to them from now on. */
    void newServices() {
        // Clearing the map first makes bindable build new instances instead of reusing the old
        // ones.
        services.clear();
        // Registered under this action and component; a screen's bind with the matching intent
        // receives the binder from this service's onBind.
        bindable(AudioService.class, "net.mivorio.dev715649.app1008431.audio.action.START");
        bindable(AudioCacheService.class, "net.mivorio.dev715649.app1008431.AudioCache.action.START");
    }

    void startServer() throws IOException {
        server.start();
    }

    private static void clearStatic(Class<?> type, String field) throws ReflectiveOperationException {
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        // A null target sets the static field.
        instance.set(null, null);
    }

    /**
     * In place of the media server, a server that takes connections and never answers, so that a
     * request to it keeps running.
     */
    ServerSocket silentServer() throws Exception {
        // The media server is stopped first so that the port is free to bind.
        stopServer();
        ServerSocket silent = new ServerSocket();
        // Reuse is set before bind, so the port can be taken again right after the media server
        // released it.
        silent.setReuseAddress(true);
        // Bound but never accepting: connections queue in the backlog, so a client connects and
        // then waits on its read.
        silent.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        return silent;
    }

    void stopServer() {
        server.stop();
    }

    /** Stops the media server and the services, which unregister their receivers. */
    void stop() {
        stopServer();
        for (Service service : services.values()) {
            // onDestroy is called directly, since these services were created outside any service
            // controller that could destroy them.
            service.onDestroy();
        }
        services.clear();
    }

    private void bindable(Class<? extends Service> type, String action) {
        Service service = service(type);
        Intent intent = new Intent(action, null, app, type);
        // Robolectric returns this binder and component to any bindService whose intent matches
        // this one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate only; onStartCommand comes later, from runServices.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        // The map stores a service only under the class it was built from, so the cast matches the
        // key.
        return (T) service;
    }

    /** Hands the intents started since the last call to their services. */
    void runServices() throws ClassNotFoundException {
        // getNextStartedService removes each intent it returns, so every intent is handed over
        // once and the loop ends when the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The service class is taken from the intent's component, so only explicit intents can
            // be handled.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(type).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs services and the main looper until the condition holds; false after the time. */
    boolean run(long millis, Callable<Boolean> condition) throws Exception {
        // The deadline runs on the real clock, while each pass advances the looper's own clock by
        // 100 ms; a 15000 ms budget therefore allows about 15000 / 120 = 125 passes when the
        // condition itself is quick.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            runServices();
            // Runs every task due within the next 100 ms on the looper's clock, such as the media
            // player's 50 ms prepare delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return true;
            }
            // The sleep gives the services' threads and the server real time to work between
            // passes.
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs services and the main looper until the condition holds; fails after 15 s. */
    void await(String what, Callable<Boolean> condition) throws Exception {
        if (!run(15000, condition)) {
            fail("Timed out waiting for " + what);
        }
    }

    /** The list row at the position, as laid out on the screen. */
    static View row(Activity screen, int position) {
        // The row must have been laid out, or there is no view holder to take the view from.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The entry of the given group in the row's context menu, or null. */
    static MenuItem entry(Activity screen, int position, int group) {
        // A new menu each call, so the entries reflect the row's current state, for example after
        // a download has been deleted.
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Returns the first item in the group, so each group is expected to hold a single
            // entry.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Chooses the row's context-menu entry of the group, which the screen must handle. */
    static void select(Activity screen, int position, int group) {
        // A null entry or a false return means the row does not offer the entry or the screen
        // ignored it, and the test fails.
        assertTrue(screen.onContextItemSelected(entry(screen, position, group)));
    }

    /** The cache or playback label of the list row at the position. */
    static String rowStatus(Activity screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.row_status)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of a view of the dialog shown last. */
    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Runs the app until the track-info dialog shows. */
    void awaitTrackInfo() throws Exception {
        await("the track info", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The title view tells the info dialog apart from the progress dialog, which is also
            // the latest dialog and showing while the lookup runs.
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        });
    }

    /** Opens the row's track info while one listener takes the server's live stream. */
    void awaitTrackInfoWhileListening(Activity screen, int row) throws Exception {
        // A real HTTP connection to the server's live stream, made outside the app.
        InputStream listener = new URL("http://127.0.0.1:" + PORT + "/live").openStream();
        try {
            // Reading one byte ensures the server is already streaming to this listener before the
            // status is looked up.
            listener.read();
            select(screen, row, 6);
            awaitTrackInfo();
        } finally {
            // Closing ends the listener whether or not the lookup succeeded.
            listener.close();
        }
    }

    /** Whether the system lets the app write settings (Settings.System.canWrite). */
    static void allowWriteSettings(Context context, boolean allowed) {
        ShadowAppOpsManager appOps = Shadow.extract(context.getSystemService(AppOpsManager.class));
        // MODE_ERRORED is used for a refusal, so Settings.System.canWrite reports false.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), context.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Sets the ringtone and the notification sound from the asset row and the alarm sound from
     * the http row, through the screen's permission steps: its explanation, the system's
     * write-settings screen, then the storage permission.
     */
    void setEachSoundThroughThePermissionSteps(final Activity screen, int assetRow, int httpRow) throws Exception {
        // Mounted storage and denied write-settings make group 1 start from the explanation
        // dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(screen, false);
        select(screen, assetRow, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(screen, true);
        // The result is RESULT_CANCELED, so the flow depends on the screen checking the permission
        // again rather than on the result code.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The screen asks for storage with request code 1 once write-settings is allowed.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen).grantPermissions(storage);
        // Granting under Robolectric does not call back, so the result is delivered by hand.
        screen.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        await("the ringtone", () -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);

        // Both grants are held now, so the notification and alarm entries need no further steps.
        select(screen, assetRow, 2);
        await("the notification sound",
                () -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
        select(screen, httpRow, 3);
        await("the alarm sound", () -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
    }
}
