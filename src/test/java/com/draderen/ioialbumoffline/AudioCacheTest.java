/*
 * Exercises AudioCacheService against a local HTTP server on a free port. The server holds two
 * copies of a stub WAV track, an HTML page, and a /slow route that withholds its answer until the
 * release latch opens. Requests reach the service either as intents through AndroidHost.start or
 * as direct calls. Results are observed through cache item status, files on disk and the local
 * broadcasts recorded in setUp. Every test works in A.cache. tearDown opens the latch so no
 * handler thread stays blocked, resets the host and registers null for both cache names.
 */
package com.draderen.ioialbumoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import trackhost.TrackHost;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PREFIX = "com.example.ioialbumoffline.";
    private HttpServer host;
    private String base;
    private byte[] track;
    /**
     * A one-shot gate for the /slow handler: with a count of 1, every request waits until
     * countDown is called.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private AudioCacheService cache;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        File folder = Files.createTempDirectory("tracks").toFile();
        track = Files.readAllBytes(new File("stubs/tracks/471013/1.wav").toPath());
        Files.write(new File(folder, "a.wav").toPath(), track);
        Files.write(new File(folder, "b.wav").toPath(), track);
        Files.write(new File(folder, "page.html").toPath(), "<html></html>".getBytes());
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        host = TrackHost.start(0, folder);
        // answers only once the test lets it
        host.createContext("/slow", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Answers the way the static files are served, as audio/wav with the byte length known
            // in advance.
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, track.length);
            exchange.getResponseBody().write(track);
            exchange.close();
        });
        base = "http://localhost:" + host.getAddress().getPort() + "/";
        // Recording starts before the service is created, so no broadcast from the first request
        // can be missed.
        broadcasts = AndroidHost.record(PREFIX + "AudioCache.broadcast.DOWNLOADING", PREFIX + "AudioCache.broadcast.DOWNLOADED",
                PREFIX + "AudioCache.broadcast.DELETED", PREFIX + "AudioCache.broadcast.ERROR", PREFIX + "AudioCache.broadcast.LOADED",
                PREFIX + "FileDownloader.broadcast.PROGRESS");
        cache = AndroidHost.service(AudioCacheService.class);
        // Makes A.cache the map that downloads and lookups go to.
        cache.setCurrentCache("A.cache");
    }

    @After
    public void tearDown() throws Exception {
        release.countDown();
        AndroidHost.reset();
        host.stop(0);
        AudioCacheService.registerCacheMap("A.cache", null);
        AudioCacheService.registerCacheMap("B.cache", null);
    }

    /**
     * Builds an intent that names the service class so AndroidHost.start can resolve it, and
     * carries the URL in the FROM_URI extra.
     */
    private static Intent intent(String action, String url) {
        return new Intent(PREFIX + "AudioCache.action." + action, null, AndroidHost.app(), AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", url);
    }

    private boolean heard(String action) {
        return broadcasts.stream().anyMatch(intent -> intent.getAction().equals(PREFIX + action));
    }

    @Test
    public void downloadsATrackIntoTheCacheFolderAndDeletesIt() throws Exception {
        String url = base + "a.wav";
        AndroidHost.start(intent("DOWNLOAD", url));
        // The item's status changes as the background download proceeds, so the test polls for it.
        AndroidHost.waitFor(() -> cache.getCacheItem(url).status == CacheItem.Status.DOWNLOADED);

        File file = new File(cache.getCachedPath(url));
        // The downloaded file lies directly inside the current map's directory.
        assertEquals(cache.currentMap.getDirectory(), file.getParent());
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isDownloaded(url));
        assertTrue(heard("AudioCache.broadcast.DOWNLOADING") && heard("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(heard("FileDownloader.broadcast.PROGRESS"));
        // The service runs in the foreground with the download notification while it downloads,
        // and leaves the foreground once the download is done.
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // a track already in the cache downloads nothing and leaves no notification behind
        assertTrue(cache.download(url));
        assertTrue(shadowOf(cache).isForegroundStopped());

        AndroidHost.start(intent("DELETE", url));
        AndroidHost.waitFor(() -> heard("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isInCache(url));
        // After the delete, the URL is no longer in the cache, yet getCacheItem still returns an
        // item for it, now with status READY.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(url).status);
    }

    @Test
    public void refusesAnHtmlAnswerAndAnErrorStatus() throws Exception {
        String page = base + "page.html";
        // download returns true as soon as the request is accepted, before the answer is known,
        // and the failure shows up later as status ERROR.
        assertTrue(cache.download(page));
        AndroidHost.waitFor(() -> cache.getCacheItem(page).status == CacheItem.Status.ERROR);
        // The FILE extra of the latest broadcast carries the reason for the failure, which here
        // names the refused text/html type.
        assertTrue(broadcasts.get(broadcasts.size() - 1).getStringExtra(PREFIX + "extra.FILE").contains("text/html"));

        String missing = base + "missing.wav";
        assertTrue(cache.download(missing));
        AndroidHost.waitFor(() -> cache.getCacheItem(missing).status == CacheItem.Status.ERROR);
        // A missing file gets HTTP 404 from the server, which also ends in ERROR, with the code
        // included in the message.
        assertTrue(broadcasts.get(broadcasts.size() - 1).getStringExtra(PREFIX + "extra.FILE").contains("404"));
        assertFalse(cache.isInCache(page) || cache.isInCache(missing));
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        // The /slow route holds its answer back, so the download is still running when it is
        // cancelled.
        String url = base + "slow/b.wav";
        assertTrue(cache.download(url));
        AndroidHost.waitFor(() -> heard("AudioCache.broadcast.DOWNLOADING"));

        // The cancel arrives while the server still holds the answer. The latch opens only after
        // CANCELLED is seen, which also lets the blocked handler thread finish.
        cache.cancelDownload(url);
        AndroidHost.waitFor(() -> cache.getCacheItem(url).status == CacheItem.Status.CANCELLED);
        release.countDown();
        assertFalse(cache.isInCache(url));
    }

    /** A cancel that finds nothing running is no download request: it reports no error. */
    @Test
    public void aCancelThatMatchesNoDownloadReportsNothing() throws Exception {
        String url = base + "a.wav";
        List<Intent> errors = AndroidHost.record(PREFIX + "FileDownloader.broadcast.ERROR");
        // Sent to FileDownloader directly, naming a URL and cache while nothing is running. The
        // later download of the same URL must still complete, and no ERROR broadcast may follow.
        AndroidHost.start(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, AndroidHost.app(), FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", url).putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "A.cache"));
        assertTrue(cache.download(url));
        AndroidHost.waitFor(() -> cache.getCacheItem(url).status == CacheItem.Status.DOWNLOADED);
        assertTrue(errors.isEmpty());
    }

    /** A cancel with no extras cancels whatever is downloading. */
    @Test
    public void aCancelNamingNoTrackCancelsTheRunningDownload() throws Exception {
        String url = base + "slow/b.wav";
        assertTrue(cache.download(url));
        AndroidHost.waitFor(() -> heard("AudioCache.broadcast.DOWNLOADING"));

        // Carries neither a URL nor a cache name, yet the running slow download must be the one
        // cancelled, even though the latch opens right after.
        AndroidHost.start(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, AndroidHost.app(), FileDownloader.class));
        release.countDown();
        AndroidHost.waitFor(() -> cache.getCacheItem(url).status == CacheItem.Status.CANCELLED);
        assertFalse(cache.isInCache(url));
    }

    @Test
    public void theCacheIsSavedAndLoadedBackByANewService() throws Exception {
        String url = base + "a.wav";
        assertTrue(cache.download(url));
        AndroidHost.waitFor(() -> cache.getCacheItem(url).status == CacheItem.Status.DOWNLOADED);
        // SAVE_CACHE writes the current map to the A.cache file among the app's files.
        AndroidHost.start(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, AndroidHost.app(), AudioCacheService.class));
        AndroidHost.waitFor(() -> AndroidHost.app().getFileStreamPath("A.cache").exists());

        // After reset and the null registration nothing stays in memory, so the new service lacks
        // the download until setCurrentCache reads the file and LOADED is broadcast.
        AndroidHost.reset();
        AudioCacheService.registerCacheMap("A.cache", null);
        List<Intent> loaded = AndroidHost.record(PREFIX + "AudioCache.broadcast.LOADED");
        AudioCacheService restarted = AndroidHost.service(AudioCacheService.class);
        assertFalse(restarted.isDownloaded(url));
        restarted.setCurrentCache("A.cache");
        AndroidHost.waitFor(() -> !loaded.isEmpty());
        assertTrue(restarted.isDownloaded(url));
    }

    @Test
    public void aDownloadFinishingInAnotherCacheIsWrittenToItsOwnFile() throws Exception {
        String url = base + "slow/b.wav";
        assertTrue(cache.download(url));
        AndroidHost.waitFor(() -> heard("AudioCache.broadcast.DOWNLOADING"));
        // The cache is switched mid-download, and the finished download must still land in
        // A.cache's file, the cache it started in, while B.cache stays without it.
        cache.setCurrentCache("B.cache");

        release.countDown();
        AndroidHost.waitFor(() -> heard("AudioCache.broadcast.DOWNLOADED"));
        assertFalse(cache.isInCache(url));
        // The map is read straight from the A.cache file to prove where the entry was written.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.read(AndroidHost.app().getFileStreamPath("A.cache"));
        assertTrue(saved.isDownloaded(url));
    }

    @Test
    public void loadFromCacheMergesAnotherCacheFileAndDeletesIt() throws Exception {
        String url = base + "a.wav";
        // Builds a second cache file by hand: an entry for the URL with a generated filename,
        // flagged as cached, with the track bytes written at its cached path.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFilename(url, other.createFilename(url));
        other.setCacheFlag(url, true);
        new File(other.getDirectory()).mkdirs();
        Files.write(new File(other.getCachedPath(url)).toPath(), track);
        File otherFile = AndroidHost.app().getFileStreamPath("Old.cache");
        other.write(otherFile);

        // The merge brings the entry into A.cache, deletes Old.cache and unregisters its map,
        // while the current map stays registered under A.cache.
        cache.loadFromCache("Old.cache");
        AndroidHost.waitFor(() -> !otherFile.exists());
        assertTrue(cache.isDownloaded(url));
        assertEquals(cache.currentMap, AudioCacheService.getCacheMap("A.cache"));
        assertEquals(null, AudioCacheService.getCacheMap("Old.cache"));
    }
}
