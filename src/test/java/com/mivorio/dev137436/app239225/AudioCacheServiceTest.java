/*
 * Runs AudioCacheService and FileDownloader end to end under Robolectric: the bound service's
 * calls, the DOWNLOAD and DELETE start intents, cancellation, failures, and the index files saved
 * and merged. startApp resets the host and records, in the order received, every local broadcast
 * of the listed actions. The private await then runs the started services and the main looper
 * until a broadcast with the given action and a matching FROM_URI or FILENAME extra has arrived.
 * Files come from the stub server on port 8089, or from a local HttpServer that serve starts for
 * one test and tearDown stops.
 */
package com.mivorio.dev137436.app239225;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache jobs through AudioCacheService as the screens call it: the bound
 * service's methods and the DOWNLOAD/DELETE start intents, against the stub server or a local one.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action and extra name checked here starts with this prefix.
     */
    private static final String PKG = "com.mivorio.dev137436.app239225.";
    private static final String EPISODE1 = "http://localhost:8089/audio/episode1.mp3";
    private static final String EPISODE2 = "http://localhost:8089/audio/episode2.mp3";
    private static final String EPISODE3 = "http://localhost:8089/audio/episode3.mp3";

    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private AudioCacheService cache;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        startApp();
        // Picking the index file, as the screens do, starts the index load that a later test runs
        // with AppHost.runServices.
        cache.setCurrentFile("audio_cache.dat");
    }

    @After
    public void tearDown() {
        // server is set only by tests that call serve.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void downloadStoresTheFileInTheCacheDirectoryAndBroadcastsItsProgress() throws Exception {
        // downloadFile returns true when it takes the job.
        assertTrue(cache.downloadFile(EPISODE1, false, false, null));
        Intent downloaded = await("AudioCache.broadcast.DOWNLOADED", EPISODE1);

        File file = new File(cache.getFilePath(EPISODE1));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        // The cached bytes must match the stub file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/audio/episode1.mp3")), Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), downloaded.getStringExtra(PKG + "extra.TO_PATH"));
        CacheItem item = cache.getItem(EPISODE1);
        assertTrue(item.downloaded && cache.isReady(EPISODE1));
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(file.getPath(), cache.getCachedFilePath(item.fileName));
        // The list keeps the order the broadcasts arrived in, so DOWNLOADING must come before
        // DOWNLOADED.
        assertTrue(broadcasts.indexOf(find("AudioCache.broadcast.DOWNLOADING", EPISODE1)) < broadcasts.indexOf(downloaded));
        // find returns the earliest PROGRESS broadcast for the URI, and its byte count must equal
        // the whole file's length.
        assertEquals(file.length(), find("FileDownloader.broadcast.PROGRESS", EPISODE1).getLongExtra(PKG + "extra.PROGRESS_BYTES", 0));

        // Asked again, the file is reported as already in the cache, and the service stays out of the foreground.
        assertTrue(cache.downloadFile(EPISODE1, false, false, null));
        await("AudioCache.broadcast.ALREADY_IN_CACHE", EPISODE1);
        // When the file is already cached, the service must have left the foreground state.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Given a folder to save into, the downloader names the file after the URI.
        app.startService(new Intent(app, FileDownloader.class).putExtra(PKG + "extra.FROM_URI", EPISODE2)
                .putExtra(PKG + "extra.TO_PATH", cache.getCacheDirectory()));
        File named = new File(cache.getCacheDirectory(), "episode2.mp3");
        assertEquals(named.getPath(), await("FileDownloader.broadcast.DOWNLOADED", EPISODE2).getStringExtra(PKG + "extra.TO_PATH"));
        assertTrue(named.isFile());
    }

    @Test
    public void downloadAndPlayStartsTheAutoplayIntentOnceTheFileIsIn() {
        List<Long> lengthWhenPlayed = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The file's length at the moment of the play broadcast shows whether the download
                // had finished before autoplay fired.
                lengthWhenPlayed.add(new File(cache.getFilePath(EPISODE2)).length());
            }
        }, new IntentFilter("test.PLAY"));
        // The PendingIntent sends a global broadcast to the receiver registered above, not a local
        // one.
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), 0);

        app.startService(new Intent(PKG + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(PKG + "extra.FROM_URI", EPISODE2)
                .putExtra(PKG + "extra.AUTOPLAY", true)
                .putExtra(PKG + "extra.AUTOPLAY_INTENT", play));
        await("AudioCache.broadcast.DOWNLOADED", EPISODE2);
        AppHost.await("autoplay", () -> !lengthWhenPlayed.isEmpty());

        // Exactly one play, made once the file had its full length.
        assertEquals(Collections.singletonList(new File("stubs/www/audio/episode2.mp3").length()), lengthWhenPlayed);
    }

    @Test
    public void cancelStopsARunningDownloadAndReportsCancelled() throws Exception {
        // The body is 10 MiB (10 << 20 = 10485760 bytes), sent in chunks of 1 MiB.
        int total = 10 << 20;
        CountDownLatch cancelled = new CountDownLatch(1);
        String url = serve("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, total);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int sent = 0; sent < total; sent += 1 << 20) {
                    // After 3 MiB the handler blocks until the latch opens, so the download is
                    // surely part-way through when the cancel arrives.
                    if (sent == 3 << 20) {
                        cancelled.await();
                    }
                    out.write(new byte[1 << 20]);
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });

        cache.downloadFile(url, false, false, null);
        // The first PROGRESS broadcast shows that bytes are flowing, so the status must be
        // DOWNLOADING.
        await("FileDownloader.broadcast.PROGRESS", url);
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getStatus(url));
        cache.cancelDownload(url);
        // Any start intent queued by the cancel is delivered before the server is released.
        AppHost.runServices();
        // Releasing the latch lets the handler finish writing and return, instead of blocking the
        // server thread.
        cancelled.countDown();
        await("AudioCache.broadcast.CANCELLED", url);

        assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(url));
        assertFalse(cache.isReady(url));
        // The partial file is shorter than the 10 MiB body.
        assertTrue(new File(cache.getFilePath(url)).length() < total);
        assertNull(find("AudioCache.broadcast.DOWNLOADED", url));

        // Started again, the download replaces the partial file.
        cache.downloadFile(url, false, false, null);
        await("AudioCache.broadcast.DOWNLOADED", url);
        assertEquals(total, new File(cache.getFilePath(url)).length());
    }

    @Test
    public void deleteRemovesTheDownloadedFileAndBroadcastsDeleted() {
        cache.downloadFile(EPISODE3, false, false, null);
        cache.downloadFile(EPISODE1, false, false, null);
        // Both downloads must finish before the delete starts.
        await("AudioCache.broadcast.DOWNLOADED", EPISODE3);
        await("AudioCache.broadcast.DOWNLOADED", EPISODE1);
        String path = cache.getFilePath(EPISODE3);

        app.startService(new Intent(PKG + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(PKG + "extra.FROM_URI", EPISODE3));
        Intent deleted = await("AudioCache.broadcast.DELETED", EPISODE3);

        // The DELETED broadcast carries the removed file's path in TO_PATH.
        assertEquals(path, deleted.getStringExtra(PKG + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isReady(EPISODE3));
        assertFalse(cache.getItem(EPISODE3).downloaded);

        // A delete still running when the service is destroyed ends all the same.
        String path1 = cache.getFilePath(EPISODE1);
        // deleteCachedFile returns true when it takes the job; destroying the service right after
        // it checks that the job still ends.
        assertTrue(cache.deleteCachedFile(EPISODE1));
        AppHost.service(AudioCacheService.class).destroy();
        await("AudioCache.broadcast.DELETED", EPISODE1);
        assertFalse(new File(path1).exists());
    }

    @Test
    public void failedDownloadReportsErrorWithItsMessage() throws Exception {
        // The stub server has no such file, so this request gets a 404.
        String missing = "http://localhost:8089/audio/missing.mp3";
        // This path answers 200 with an HTML page, so the download is rejected by its content
        // type, not by its status.
        String html = serve("/page.mp3", exchange -> {
            byte[] page = "<html><body>Not here</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });

        cache.downloadFile(missing, false, false, null);
        cache.downloadFile(html, false, false, null);

        assertThat(await("AudioCache.broadcast.ERROR", missing).getStringExtra(PKG + "extra.ERROR_MESSAGE"), containsString("404"));
        assertThat(await("AudioCache.broadcast.ERROR", html).getStringExtra(PKG + "extra.ERROR_MESSAGE"), containsString("content-type"));
        for (String url : new String[]{missing, html}) {
            assertEquals(CacheItem.Status.ERROR, cache.getStatus(url));
            assertFalse(cache.isReady(url));
            // A failed download must leave no file behind.
            assertFalse(new File(cache.getFilePath(url)).exists());
        }
    }

    @Test
    public void savedIndexLoadsBackAndLoadAndMergeFoldsInASecondIndex() throws Exception {
        cache.setDownloaded(EPISODE1, true);
        cache.setStatus(EPISODE1, CacheItem.Status.DOWNLOADED);
        cache.setProgress(EPISODE1, 1234);
        AppHost.runServices(); // the index load that setUp started
        AudioCacheService.saveCache(app, cache);
        // A change made once the saver has written the file, before its reply is handled, is written by the next save.
        File index = app.getFileStreamPath("audio_cache.dat");
        // The saver is run by hand with the intent that saveCache queued, bypassing runServices,
        // so the test controls when its reply is handled.
        Robolectric.buildService(AudioCacheSaver.class).create().get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // This polls every 10 ms, up to 2000 times (about 20 s), until the written index holds
        // progress 1234.
        for (int i = 0; i < 2000; i++) {
            Thread.sleep(10);
            if (index.exists() && AudioCacheMap.read(index, 16).getProgress(EPISODE1) == 1234) {
                break;
            }
        }
        // This change is made after the file was written but before the saver's reply has been
        // handled.
        cache.setStatus(EPISODE1, CacheItem.Status.PAUSED);
        await("AudioCache.broadcast.SAVED", "audio_cache.dat");
        // The list is cleared so that the next wait can only match a SAVED broadcast from the
        // second save.
        broadcasts.clear();
        AudioCacheService.saveCache(app, cache);
        // The second save must queue a new saver start, which is how the PAUSED change gets
        // written.
        assertNotNull(shadowOf(app).peekNextStartedService());
        await("AudioCache.broadcast.SAVED", "audio_cache.dat");

        // The next start of the app reads the index back, into what it recorded before it picked the index.
        startApp();
        // This progress is recorded before any index is picked; the load must keep it.
        cache.setProgress(EPISODE3, 77);
        cache.setCurrentFile("audio_cache.dat");
        await("AudioCache.broadcast.LOADED", "audio_cache.dat");
        assertTrue(cache.isReady(EPISODE1));
        assertEquals(1234, cache.getProgress(EPISODE1));
        assertEquals(CacheItem.Status.PAUSED, cache.getStatus(EPISODE1));
        // The entry recorded before the load survives alongside the loaded ones.
        assertEquals(77, cache.getProgress(EPISODE3));

        // The second index adds a pinned, downloaded EPISODE2 and a conflicting progress of 99 for
        // EPISODE1.
        AudioCacheMap other = new AudioCacheMap(16, null);
        other.setPinned(EPISODE2, true);
        other.setStatus(EPISODE2, CacheItem.Status.DOWNLOADED);
        other.setProgress(EPISODE1, 99);
        File otherFile = app.getFileStreamPath("Podcast7038_cache.dat");
        other.write(otherFile);
        cache.loadAndMerge("Podcast7038_cache.dat");
        await("AudioCache.broadcast.LOADED", "Podcast7038_cache.dat");

        assertTrue(cache.isReady(EPISODE2));
        // The test expects the loaded 1234 to stay, not the merged file's 99.
        assertEquals(1234, cache.getProgress(EPISODE1));
        // Once merged, the second index file is deleted.
        AppHost.await("merged index deleted", () -> !otherFile.exists());
        broadcasts.clear();
        AudioCacheService.saveCache(app, cache);
        await("AudioCache.broadcast.SAVED", "audio_cache.dat");
        // After the next save, the merged EPISODE2 is in the main index on disk.
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("audio_cache.dat"), 16).isReady(EPISODE2));

        // A merged index is merged once.
        cache.loadAndMerge("Podcast7038_cache.dat");
        // A second merge of the same file must start no service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /** Starts the app's services afresh, as a new process would, and binds the cache as the screens do (no index picked yet). */
    private void startApp() throws Exception {
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(PKG + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(PKG + "FileDownloader.broadcast.DOWNLOADED");
        // Every AudioCache broadcast the tests wait for is listed, so the list receives all of
        // them.
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "CANCELLED", "ERROR", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction(PKG + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // This is the single service instance that AppHost created and bound, so calls here reach
        // the same object the screens use.
        cache = AppHost.service(AudioCacheService.class).get();
    }

    /** Waits for the broadcast with this action (after the package prefix) about this URI or index file. */
    private Intent await(String action, String about) {
        // find is called again after the wait to return the matched intent.
        AppHost.await(action + " " + about, () -> find(action, about) != null);
        return find(action, about);
    }

    private Intent find(String action, String about) {
        for (Intent intent : broadcasts) {
            // Broadcasts about a download name the URI in FROM_URI, and index broadcasts such as
            // LOADED and SAVED name the file in FILENAME, so a match on either one is accepted.
            if (intent.getAction().equals(PKG + action) && (about.equals(intent.getStringExtra(PKG + "extra.FROM_URI"))
                    || about.equals(intent.getStringExtra(PKG + "extra.FILENAME")))) {
                return intent;
            }
        }
        return null;
    }

    /** Serves one path from a local server of the test's own; returns its URL. */
    private String serve(String path, HttpHandler handler) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext(path, handler);
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + path;
    }
}
