/*
 * Tests the download cache's rules against CacheJobsTest's server and launch helpers, which it
 * uses through a CacheJobsTest instance. Because the server and its request counter are static in
 * CacheJobsTest, the @After method here must stop the server after each test. Two tests save an
 * AudioCacheMap with AudioCacheSaver before anything starts, then check how the service takes in
 * that stored data.
 */
package com.obvilin.arijitsinghbest2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The download cache's rules: refused replies, offline, a track already cached, a load with no
 * file bound, the merge of the older cache file, and entries whose file has gone.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {

    /**
     * Needed for launchWith, which is an instance method; serve, cache and requests are static.
     */
    private final CacheJobsTest jobs = new CacheJobsTest();

    /**
     * Without this the static server would carry into the next test, and its request count would
     * not restart from zero.
     */
    @After
    public void stopServer() {
        jobs.stopServer();
    }

    /** Downloads row 0 and asserts it ends in ERROR with nothing cached or left on disk. */
    private void assertDownloadFails(String path) throws Exception {
        String url = CacheJobsTest.serve(path);
        Host host = jobs.launchWith(url);

        // Returns true only if the menu entry exists; settle returns after the failed download has
        // ended.
        assertTrue(host.chooseContextItem(0, R.string.audio_context_menu_download));

        AudioCacheService cache = CacheJobsTest.cache(host);
        assertEquals(CacheItem.State.ERROR, cache.getItem(url).state);
        assertFalse(cache.isItemCached(url));
        // The cached file's directory must exist, since list() returns null otherwise, and must
        // hold neither a final file nor a .part file.
        File dir = new File(cache.getItemPath(url)).getParentFile();
        assertEquals(0, dir.list().length);
    }

    @Test
    public void anHtmlReplyIsRefused() throws Exception {
        // The reply has status 200 but an HTML content type and body, so the refusal does not come
        // from the status code.
        assertDownloadFails("/page.ogg");
    }

    @Test
    public void aServerErrorFailsTheDownload() throws Exception {
        // Status 500 with an audio content type.
        assertDownloadFails("/broken.ogg");
    }

    @Test
    public void offlineNothingIsDownloadedOrDeleted() throws Exception {
        String url = CacheJobsTest.serve("/track.ogg");
        Host host = jobs.launchWith(url);
        host.chooseContextItem(0, R.string.audio_context_menu_download);
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device counts as offline.
        shadowOf(manager).setActiveNetworkInfo(null);

        // Offline, both a delete from the menu and a direct download call are tried.
        host.chooseContextItem(0, R.string.audio_context_menu_delete_download);
        CacheJobsTest.cache(host).download(url, true, false, null);
        host.settle();

        // Still only the first download's request.
        assertEquals(1, CacheJobsTest.requests.get());
        assertTrue(CacheJobsTest.cache(host).isItemCached(url));
        assertTrue(new File(CacheJobsTest.cache(host).getItemPath(url)).exists());
        assertNull(host.service(FileDownloader.class));
        // The cache service does not stay in the foreground after the refused work.
        assertTrue(shadowOf(CacheJobsTest.cache(host)).isForegroundStopped());
    }

    @Test
    public void aDownloadOfACachedTrackFetchesNothingAndLeavesNoNotification() throws Exception {
        String url = CacheJobsTest.serve("/track.ogg");
        Host host = jobs.launchWith(url);
        host.chooseContextItem(0, R.string.audio_context_menu_download);

        // queueDownload returns true even though the track is already cached; the request count
        // below shows nothing was fetched.
        assertTrue(CacheJobsTest.cache(host).queueDownload(url));
        host.settle();

        assertEquals(1, CacheJobsTest.requests.get());
        assertTrue(shadowOf(CacheJobsTest.cache(host)).isForegroundStopped());
    }

    @Test
    public void aLoadWithNoFileBoundAdoptsTheLoadedFile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Saved before Host is built, and Host clears the cacheMaps static, so the service can
        // only learn of this entry from the file. Port 9 is never contacted.
        AudioCacheMap saved = new AudioCacheMap(null);
        String url = "http://127.0.0.1:9/saved.ogg";
        String path = saved.createPath(url);
        saved.setPath(url, path);
        AudioCacheSaver.write(app, "audio_cache.dat", saved);
        Host host = new Host();

        // Starts the cache service directly with LOAD_CACHE and a file name, without launching the
        // activity; settle delivers the intent.
        app.startService(new Intent("com.obvilin.arijitsinghbest2019.AudioCache.action.LOAD_CACHE", null,
                app, AudioCacheService.class).putExtra("com.obvilin.arijitsinghbest2019.extra.FILENAME", "audio_cache.dat"));
        host.settle();

        AudioCacheService service = host.service(AudioCacheService.class);
        // No file was bound before, so the loaded one becomes the current file.
        assertEquals("audio_cache.dat", service.currentFile);
        assertEquals(path, service.cache.getPath(url));
    }

    @Test
    public void theOlderCacheFileIsMergedInAndDeleted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AudioCacheMap older = new AudioCacheMap(null);
        String url = "http://127.0.0.1:9/old.ogg";
        String path = older.createPath(url);
        // An empty file is created so the older cache's DOWNLOADED entry points at a file that
        // exists.
        new File(path).getParentFile().mkdirs();
        new FileOutputStream(path).close();
        older.setPath(url, path);
        older.setFlag(url, true);
        older.setState(url, CacheItem.State.DOWNLOADED);
        AudioCacheSaver.write(app, "Audio576426_cache.dat", older);

        // Launching the app is what merges the older file into the current cache.
        Host host = jobs.launchWith(CacheJobsTest.serve("/track.ogg"));

        assertTrue(CacheJobsTest.cache(host).isItemCached(url));
        assertEquals(path, CacheJobsTest.cache(host).getItemPath(url));
        assertFalse(app.getFileStreamPath("Audio576426_cache.dat").exists());
        // After deletion the older file is also recorded as not found.
        assertTrue(AudioCacheService.isMarkedNotFound(app, "Audio576426_cache.dat"));
    }

    @Test
    public void aCachedEntryWhoseFileIsGoneIsNoLongerCached() throws Exception {
        String url = CacheJobsTest.serve("/track.ogg");
        Host host = jobs.launchWith(url);
        host.chooseContextItem(0, R.string.audio_context_menu_download);
        File file = new File(CacheJobsTest.cache(host).getItemPath(url));
        // Removes the cached file without telling the service.
        assertTrue(file.delete());

        // back to the app: the refresh on binding the cache again finds the file gone
        host.controller.stop().start();
        host.settle();
        assertFalse(CacheJobsTest.cache(host).isItemCached(url));

        // and a download fetches the track again instead of answering from the cache
        host.chooseContextItem(0, R.string.audio_context_menu_download);
        // Request 2: the first download plus this one.
        assertEquals(2, CacheJobsTest.requests.get());
        assertTrue(new File(CacheJobsTest.cache(host).getItemPath(url)).exists());
    }
}
