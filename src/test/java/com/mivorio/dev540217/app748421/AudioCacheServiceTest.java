/*
 * Drives AudioCacheService through its DOWNLOAD, DELETE, SAVE_CACHE and LOAD_CACHE intents and
 * checks cache states, files on disk and broadcasts. The service runs under a ServiceController;
 * the workers it starts are not run by Robolectric, so runNext takes the next started intent,
 * calls onHandleIntent on the test thread and idles the main looper. Broadcasts are read back from
 * the shadow application, newest first. One test serves a download from its own socket so a cancel
 * can arrive mid-transfer.
 */
package com.mivorio.dev540217.app748421;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.mivorio.dev540217.app748421.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** AudioCacheService and FileDownloader started by intent, with the media server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.mivorio.dev540217.app748421.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String FILENAME = P + "extra.FILENAME";
    private static final String TONE = MediaServer.BASE_URL + "cache/tone.mp3";

    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private ShadowApplication app;
    /**
     * Each send takes a new, increasing start id, as the system gives one to each command.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        MediaServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = shadowOf(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    private void send(String action, String extra, String value) {
        controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(extra, value)).startCommand(0, ++startId);
    }

    /** Runs the work of the next started IntentService, as its worker thread would, then delivers the broadcasts. */
    private Intent runNext(Class<?> type) {
        // getNextStartedService removes the oldest started intent, so consecutive calls see the
        // workers in the order the service started them; the assert fails if a different worker
        // came next.
        final Intent intent = app.getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        if (type == FileDownloader.class) {
            // buildService only constructs the worker with its intent; onHandleIntent then runs on
            // the test thread, in place of the worker thread.
            Robolectric.buildService(FileDownloader.class, intent).get().onHandleIntent(intent);
        } else if (type == AudioCacheSaver.class) {
            Robolectric.buildService(AudioCacheSaver.class, intent).get().onHandleIntent(intent);
        } else {
            Robolectric.buildService(AudioCacheLoader.class, intent).get().onHandleIntent(intent);
        }
        // Runs what the worker posted to the main thread before the test reads the cache.
        shadowOf(getMainLooper()).idle();
        return intent;
    }

    /** The last broadcast of an AudioCache action, or null. */
    private Intent sent(String action) {
        final List<Intent> all = app.getBroadcastIntents();
        // Searching from the end returns the newest broadcast of the action, so a repeated action
        // shows its latest extras.
        for (int i = all.size() - 1; i >= 0; i--) {
            if ((P + "AudioCache.broadcast." + action).equals(all.get(i).getAction())) {
                return all.get(i);
            }
        }
        return null;
    }

    @Test
    public void downloadStoresTheFileInTheCache() throws Exception {
        send("DOWNLOAD", FROM_URI, TONE);
        runNext(FileDownloader.class);
        final File file = new File(cache.getFilePath(TONE));
        assertEquals(cache.getCachePath(), file.getParent());
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/cache/tone.mp3").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(TONE));
        assertEquals(file.getAbsolutePath(), sent("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void downloadOfACachedFileAnswersAlreadyInCache() {
        send("DOWNLOAD", FROM_URI, TONE);
        runNext(FileDownloader.class);
        send("DOWNLOAD", FROM_URI, TONE);
        // A second DOWNLOAD of a downloaded file starts no worker; the service answers
        // ALREADY_IN_CACHE itself and the entry moves from DOWNLOADED to READY.
        assertNull(app.getNextStartedService());
        assertEquals(TONE, sent("ALREADY_IN_CACHE").getStringExtra(FROM_URI));
        assertEquals(CacheState.READY, cache.getStatus(TONE));
    }

    @Test
    public void htmlAnswerEndsInErrorWithNothingWritten() {
        final String page = MediaServer.BASE_URL + "cache/page.html";
        send("DOWNLOAD", FROM_URI, page);
        runNext(FileDownloader.class);
        assertEquals(CacheState.ERROR, cache.getStatus(page));
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertTrue(sent("ERROR") != null && sent("DOWNLOADED") == null);
    }

    @Test
    public void cancelOfARunningDownloadEndsCancelledAndTheQueuedOneStillRuns() throws Exception {
        // Port 0 takes a free port, read back by getLocalPort for the URI; backlog 1 on loopback
        // is enough for the one connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Sends the headers, then stalls until the test has cancelled: with no body byte to
            // read, the worker can't end the transfer before the cancel.
            final CountDownLatch headersSent = new CountDownLatch(1), release = new CountDownLatch(1);
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.getInputStream().read(new byte[8192]);
                    final OutputStream out = s.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 100000\r\n\r\n".getBytes());
                    out.flush();
                    headersSent.countDown();
                    // Held here until the cancel is sent; writing the body afterwards may fail
                    // once the client has closed, which the catch absorbs.
                    release.await();
                    out.write(new byte[100000]);
                } catch (Exception e) {
                    // the client stopped reading
                }
            }).start();
            final String uri = "http://localhost:" + server.getLocalPort() + "/cache/slow.mp3";
            send("DOWNLOAD", FROM_URI, uri);
            final Intent download = app.getNextStartedService();
            // Created and started through startCommand, this downloader handles its intents on its
            // own worker thread, so the transfer runs while the test thread sends more commands.
            final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
            // Once the headers are out, the worker is inside the transfer with no body byte to
            // read, so it is still running when the second download and the cancel arrive.
            assertTrue(headersSent.await(10, TimeUnit.SECONDS));
            send("DOWNLOAD", FROM_URI, TONE);
            // The second download, start id 2, queues behind the running one; the cancel, start id
            // 3, names only the running URI.
            downloader.withIntent(app.getNextStartedService()).startCommand(0, 2);
            final Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, RuntimeEnvironment.getApplication(), FileDownloader.class);
            downloader.withIntent(cancel.putExtra(FROM_URI, uri)).startCommand(0, 3);
            // Stopping itself would drop the queued download with the service.
            assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
            release.countDown();
            // Polls for up to about ten seconds, 100 rounds of 100 ms, idling the main looper each
            // round so results posted by the worker reach the cache, and stops early once the
            // queued tone is DOWNLOADED.
            for (int wait = 0; wait < 100 && cache.getStatus(TONE) != CacheState.DOWNLOADED; wait++) {
                Thread.sleep(100);
                shadowOf(getMainLooper()).idle();
            }
            downloader.destroy();
            assertEquals(CacheState.CANCELLED, cache.getStatus(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
            assertNull(sent("ERROR"));
            assertEquals(CacheState.DOWNLOADED, cache.getStatus(TONE));
        }
    }

    @Test
    public void cancelTakenAfterTheDownloadEndedChangesNothing() {
        send("DOWNLOAD", FROM_URI, TONE);
        runNext(FileDownloader.class);
        // the downloader's worker takes the CANCEL that came too late to stop the transfer
        final Intent cancel = new Intent(P + "FileDownloader.action.CANCEL").putExtra(FROM_URI, TONE);
        // The CANCEL is handled directly on the test thread after the transfer ended, so it finds
        // no running download for TONE.
        Robolectric.buildService(FileDownloader.class, cancel).get().onHandleIntent(cancel);
        shadowOf(getMainLooper()).idle();
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(TONE));
        assertNull(sent("ERROR"));
    }

    @Test
    public void deleteRemovesTheFileAndAnswersDeleted() {
        send("DOWNLOAD", FROM_URI, TONE);
        runNext(FileDownloader.class);
        final File file = new File(cache.getFilePath(TONE));
        assertTrue(file.exists());
        // Running AsyncTasks inline finishes the delete's background work during send; idling the
        // main looper then delivers its result and the DELETED broadcast.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        send("DELETE", FROM_URI, TONE);
        shadowOf(getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(TONE, sent("DELETED").getStringExtra(FROM_URI));
        assertFalse(cache.isCached(TONE));
    }

    @Test
    public void deleteThatEndsAfterTheServiceIsDestroyedStillAnswersDeleted() {
        send("DOWNLOAD", FROM_URI, TONE);
        runNext(FileDownloader.class);
        final List<Runnable> deletes = new ArrayList<>();
        // Collecting the tasks instead of running them holds the delete back until after
        // controller.destroy(), so its work and broadcast happen once the service is gone.
        ShadowPausedAsyncTask.overrideExecutor(deletes::add);
        send("DELETE", FROM_URI, TONE);
        controller.destroy();
        deletes.get(0).run();
        shadowOf(getMainLooper()).idle();
        assertEquals(TONE, sent("DELETED").getStringExtra(FROM_URI));
    }

    @Test
    public void saveThenLoadGivesBackTheSameEntries() {
        send("DOWNLOAD", FROM_URI, TONE);
        runNext(FileDownloader.class);
        final String path = cache.getFilePath(TONE);
        send("SAVE_CACHE", FILENAME, "test_cache.dat");
        runNext(AudioCacheSaver.class);
        assertEquals("test_cache.dat", sent("SAVED").getStringExtra(FILENAME));
        // The saved file still holds DOWNLOADED, so loading it must replace this in-memory state.
        cache.setStatus(TONE, CacheState.PLAYING); // after the save: the load drops it
        send("LOAD_CACHE", FILENAME, "test_cache.dat");
        runNext(AudioCacheLoader.class);
        assertEquals("test_cache.dat", sent("LOADED").getStringExtra(FILENAME));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(TONE));
        assertTrue(cache.isCached(TONE));
        assertEquals(path, cache.getFilePath(TONE));
    }

    @Test
    public void switchCacheSavesTheLoadedFileThenLoadsTheNewOne() {
        send("LOAD_CACHE", FILENAME, "a.dat");
        runNext(AudioCacheLoader.class); // no file yet: an empty map
        cache.setStatus(TONE, CacheState.QUEUED);
        // switchCache starts two workers in order, a saver for the loaded a.dat and then a loader
        // for b.dat, and runNext takes them in that order.
        cache.switchCache("b.dat");
        assertEquals("a.dat", runNext(AudioCacheSaver.class).getStringExtra(FILENAME));
        assertEquals("b.dat", runNext(AudioCacheLoader.class).getStringExtra(FILENAME));
        assertFalse(cache.contains(TONE));
        cache.switchCache("a.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        // Switching back loads a.dat, which the first switch saved with TONE still QUEUED.
        assertEquals(CacheState.QUEUED, cache.getStatus(TONE));
    }

    @Test
    public void downloadWithAnEmptyUriDoesNothing() {
        send("DOWNLOAD", FROM_URI, "");
        assertNull(app.getNextStartedService());
        assertTrue(app.getBroadcastIntents().isEmpty());
        assertFalse(cache.contains(""));
    }
}
