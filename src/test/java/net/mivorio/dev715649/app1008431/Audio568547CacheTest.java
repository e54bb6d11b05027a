/*
 * Robolectric tests of the cache entries in Audio568547's track menu, run against the Harness
 * helper's server and services. open() starts the server, takes the AudioCacheService and records
 * every progress, error and cancel broadcast in the broadcasts list. Tests call openScreen()
 * before acting, because it waits for the saved playlist and a non-empty cache path and then sets
 * activity, which the saved-cache helpers read. Downloads, cancels, resets and deletes are
 * triggered with Harness.select on numbered menu entries, and their results are then awaited in
 * the cache state, the files, the row status and the broadcasts.
 */
package net.mivorio.dev715649.app1008431;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mediaserver.MediaServer;

/** The cache entries of Audio568547's track menu, through AudioCacheService and FileDownloader. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class Audio568547CacheTest {
    /**
     * In this screen the server's track is row 1; row 0 is an asset track.
     */
    private static final int HTTP = 1;
    private static final String URI = "http://127.0.0.1:8765/files/sample.wav";

    private Harness harness;
    private Audio568547 activity;
    private AudioCacheService cache;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void open() throws Exception {
        harness = new Harness();
        harness.startServer();
        cache = harness.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1008431.FileDownloader.broadcast.PROGRESS");
        filter.addAction("net.mivorio.dev715649.app1008431.AudioCache.broadcast.ERROR");
        filter.addAction("net.mivorio.dev715649.app1008431.FileDownloader.broadcast.CANCELLED");
        // An intent matches only if every one of its categories is in the filter, so adding
        // DEFAULT lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Audio568547 openScreen() throws Exception {
        final Audio568547 screen = Robolectric.buildActivity(Audio568547.class).setup().get();
        // The cache path must be non-empty before the tests run, because the tests build file
        // paths with getFilePath.
        harness.await("the playlist", () -> Audio568547_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED
                && cache.getCurrentPath().length() > 0);
        activity = screen;
        return screen;
    }

    @After
    public void stopServer() {
        harness.stop();
    }

    /** Whether the saved audio_cache.dat, once whole, holds the track as downloaded. */
    private boolean savedCacheHas(String uri) {
        // The file may be read while it is still being written, so a failed load counts as "not
        // yet" and the caller keeps polling.
        try {
            AudioCacheMap saved = AudioCacheLoader.load(activity, "audio_cache.dat");
            return saved != null && saved.isDownloaded(uri);
        } catch (IOException e) {
            return false;
        }
    }

    /** The state of the track in the saved audio_cache.dat, once whole, or null. */
    private CacheItem.CacheState savedState(String uri) {
        try {
            AudioCacheMap saved = AudioCacheLoader.load(activity, "audio_cache.dat");
            return saved != null && saved.contains(uri) ? saved.getStatus(uri) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private void download() throws Exception {
        // Entry 12 is the download entry of the row's menu.
        Harness.select(activity, HTTP, 12);
        harness.await("the download", () -> cache.isDownloaded(URI));
    }

    @Test
    public void aDownloadShowsProgressThenTheCachedFileAndTheRowsState() throws Exception {
        openScreen();
        download();
        assertFalse(broadcasts.isEmpty());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(URI).state);
        // The cached file must match the served sample byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/sample.wav").toPath()),
                Files.readAllBytes(new File(cache.getFilePath(URI)).toPath()));
        assertEquals("Downloaded", Harness.rowStatus(activity, HTTP));
        // After the download, entry 12 is gone and entry 19, delete, is offered.
        assertNull(Harness.entry(activity, HTTP, 12));
        assertNotNull(Harness.entry(activity, HTTP, 19));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsCached() throws Exception {
        openScreen();
        final AudioService audio = harness.service(AudioService.class);
        Harness.select(activity, HTTP, 11);
        harness.await("playing the download", () -> audio.isPlaying() && cache.isDownloaded(URI));
        assertEquals(URI, audio.getCurrentItem().uri);
    }

    @Test
    public void aRunningDownloadIsCancelledAndStaysSoWhenItsConnectionFails() throws Exception {
        // A server that takes the connection and never answers keeps the download running.
        openScreen();
        // Broadcasts from opening the screen are cleared so that the final count covers only this
        // download.
        broadcasts.clear();
        ServerSocket silent = harness.silentServer();
        try {
            Harness.select(activity, HTTP, 12);
            harness.await("the running download", () -> cache.getItem(URI).state == CacheItem.CacheState.DOWNLOADING);
            // Entry 13 cancels the download while it is still blocked on the silent server.
            Harness.select(activity, HTTP, 13);
            harness.await("the cancel", () -> cache.getItem(URI).state == CacheItem.CacheState.CANCELLED);
            assertEquals("Download cancelled", Harness.rowStatus(activity, HTTP));
            assertFalse(cache.isDownloaded(URI));
        } finally {
            silent.close();
        }
        // The closed server ends the blocked connection, and with it the downloader's work.
        final FileDownloader downloader = harness.service(FileDownloader.class);
        // A non-zero stop-self id shows the downloader has ended its work; idling the main looper
        // lets any late updates run before the state is checked.
        harness.await("the download's end", () -> shadowOf(downloader).getStopSelfId() != 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(URI).state);
        // The downloader reported it once, as cancelled.
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void aTrackResumesWhereItWasLeftUntilPlayedFromTheBeginningAndIsDeleted() throws Exception {
        openScreen();
        final AudioService audio = harness.service(AudioService.class);
        download();
        Harness.row(activity, HTTP).performClick();
        harness.await("playing", audio::isPlaying);
        audio.seekTo(5000);
        // Entry 16 pauses the track; leaving it for row 0 and coming back must resume at 5000 ms
        // or later.
        Harness.select(activity, HTTP, 16);
        harness.await("paused", audio::isPaused);
        Harness.row(activity, 0).performClick();
        harness.await("the other track", () -> audio.isPlaying() && audio.getCurrentItem().isAsset());
        Harness.row(activity, HTTP).performClick();
        harness.await("the track again", () -> audio.isPlaying() && URI.equals(audio.getCurrentItem().uri));
        assertTrue(audio.getCurrentPosition() >= 5000);

        // From the beginning while it plays, then while another track plays.
        Harness.select(activity, HTTP, 18);
        harness.await("the start", () -> audio.getCurrentPosition() < 1000);
        assertEquals(0, cache.getItem(URI).position);
        audio.seekTo(5000);
        harness.await("the seek", () -> audio.getCurrentPosition() >= 5000);
        Harness.row(activity, 0).performClick();
        harness.await("the other track", () -> audio.isPlaying() && audio.getCurrentItem().isAsset());
        // Switching to another track stores the playing position in the cache item, which is why
        // entry 18 is then needed to reset it.
        assertTrue(cache.getItem(URI).position >= 5000);
        Harness.select(activity, HTTP, 18);
        harness.await("the reset", () -> cache.getItem(URI).position == 0);

        final File file = new File(cache.getFilePath(URI));
        Harness.select(activity, HTTP, 19);
        harness.await("the delete", () -> !file.exists() && !cache.isDownloaded(URI));
        // After the delete, the row offers the download entry again.
        assertNotNull(Harness.entry(activity, HTTP, 12));
    }

    @Test
    public void theCacheSurvivesARestartAndAnOldScreenFileIsMergedAndDeleted() throws Exception {
        final String oldTrack = "http://127.0.0.1:8765/files/old.wav";
        AudioCacheMap old = new AudioCacheMap(1024, null);
        old.setStatus(oldTrack, CacheItem.CacheState.STOPPED);
        // The old per-screen file for Audio568547 must be merged into the cache and then removed
        // when the screen opens.
        AudioCacheSaver.save(harness.app, "Audio568547_cache.dat", old);
        openScreen();
        harness.await("the merge", () -> !activity.getFileStreamPath("Audio568547_cache.dat").exists()
                && cache.getItem(oldTrack).state == CacheItem.CacheState.STOPPED);
        download();
        harness.await("the saved cache", () -> savedCacheHas(URI));

        // The app starts again: a new process and new services load the saved cache.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        harness.newServices();
        cache = harness.service(AudioCacheService.class);
        openScreen();
        harness.await("the loaded cache", () -> cache.isDownloaded(URI));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(oldTrack).state);
    }

    @Test
    public void aChangeMadeWhileTheCacheIsWrittenIsSavedNextTime() throws Exception {
        final String first = "http://127.0.0.1:8765/files/first.wav";
        final String second = "http://127.0.0.1:8765/files/second.wav";
        openScreen();
        // The flag asks for a save only when the cache has changed since the last one; the two
        // calls below use start ids 1 and 2.
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        cache.setStatus(first, CacheItem.CacheState.STOPPED);
        cache.onStartCommand(save, 0, 1);
        // The file is written, and the service has not yet heard so, when the second change comes.
        for (long end = System.currentTimeMillis() + 15000; savedState(first) == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            harness.runServices();
        }
        cache.setStatus(second, CacheItem.CacheState.STOPPED);
        shadowOf(Looper.getMainLooper()).idle();
        // The second change must not be in the file yet; the next save command has to count it as
        // a change and write it.
        assertNull(savedState(second));
        cache.onStartCommand(save, 0, 2);
        harness.await("the second change saved", () -> savedState(second) == CacheItem.CacheState.STOPPED);
    }

    @Test
    public void downloadsWithoutANetworkOrOfAnHtmlPageEndInTheirErrors() throws Exception {
        openScreen();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, downloadFile returns false and neither a service start nor a
        // foreground notification may happen; the network is restored after the check.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.downloadFile(URI));
        assertNull(shadowOf(harness.app).peekNextStartedService());
        assertNull(shadowOf(cache).getLastForegroundNotification());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        File pages = Files.createTempDirectory("pages").toFile();
        Files.write(new File(pages, "page.html").toPath(), "<html><body>Not audio</body></html>".getBytes("UTF-8"));
        // Port 0 lets the page server take any free port, which is read back with getPort().
        MediaServer pageServer = new MediaServer(pages, 0);
        pageServer.start();
        try {
            final String page = "http://127.0.0.1:" + pageServer.getPort() + "/files/page.html";
            // The download is accepted, but the HTML response ends it in ERROR, and the last
            // broadcast is an error whose message names the content type.
            assertTrue(cache.downloadFile(page));
            harness.await("the error", () -> cache.getItem(page).state == CacheItem.CacheState.ERROR);
            Intent error = broadcasts.get(broadcasts.size() - 1);
            assertEquals("net.mivorio.dev715649.app1008431.AudioCache.broadcast.ERROR", error.getAction());
            assertTrue(error.getStringExtra("net.mivorio.dev715649.app1008431.extra.ERROR_MESSAGE").contains("text/html"));
            assertFalse(cache.isDownloaded(page));
        } finally {
            pageServer.stop();
        }
    }
}
