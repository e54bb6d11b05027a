package net.mivorio.dev715649.app1008431;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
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

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    final MediaServer server = new MediaServer(new File("stubs/media"), PORT);
    private int startId;

    Harness() {
        // Every source plays for 20 s and is prepared 50 ms after it is asked for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 50));
        bindable(AudioService.class, "net.mivorio.dev715649.app1008431.audio.action.START");
        bindable(AudioCacheService.class, "net.mivorio.dev715649.app1008431.AudioCache.action.START");
    }

    void startServer() throws IOException {
        server.start();
    }

    void stop() {
        server.stop();
    }

    private void bindable(Class<? extends Service> type, String action) {
        Service service = service(type);
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Hands the intents started since the last call to their services. */
    void runServices() throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(type).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs services and the main looper until the condition holds; false after the time. */
    boolean run(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return true;
            }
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
}
