/*
 * Tests AudioCacheMap on its own, without services: eviction once the map grows past its capacity,
 * mergeFrom, the status listener and isReady, and the round trip through write and read. Each test
 * builds its own maps, so no state carries from one test to another. Key C carries a query string,
 * so file names derived from URLs with a query are covered too.
 */
package com.mivorio.dev137436.app239225;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the cache jobs rest on: the index map's eviction, merge, status reports and ready
 * flag, and its index file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private static final String A = "http://host/a.mp3";
    private static final String B = "http://host/b.mp3";
    private static final String C = "http://host/c.mp3?id=1";

    @Test
    public void evictionBeyondTheSizeSkipsPinnedEntriesAndReportsTheDeletedFile() throws Exception {
        List<String> reports = new ArrayList<>();
        // With a capacity of 2, the callback records each eviction as "key path success".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> reports.add(key + " " + path + " " + success));
        // A is pinned and B is downloaded with a real file on disk, so adding C as a third entry
        // forces out exactly one entry.
        map.setPinned(A, true);
        map.setStatus(B, CacheItem.Status.DOWNLOADED);
        File fileB = new File(map.getFilePath(B));
        // The cache directory may not exist yet, so it is created before the file.
        fileB.getParentFile().mkdirs();
        assertTrue(fileB.createNewFile());

        map.setStatus(C, CacheItem.Status.QUEUED);

        assertTrue(map.contains(A) && map.contains(C));
        assertFalse(map.contains(B) || fileB.exists());
        // Only B was evicted, its file was deleted, and the callback reported the path with
        // success true.
        assertEquals(Arrays.asList(B + " " + fileB.getPath() + " true"), reports);
    }

    @Test
    public void mergeTakesInTheOtherMapsEntriesAndItsValuesOnConflict() {
        // Capacity 10 is never reached here, so no eviction callback is needed.
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        map.setProgress(A, 10);
        map.setStatus(B, CacheItem.Status.ERROR);
        other.setProgress(A, 20);
        other.setPinned(C, true);

        // On a conflict the other map's value wins: A becomes 20. B exists only in this map and
        // keeps ERROR, and C arrives pinned from the other map.
        map.mergeFrom(other);

        assertEquals(20, map.getProgress(A));
        assertEquals(CacheItem.Status.ERROR, map.getStatus(B));
        assertTrue(map.isReady(C));
    }

    @Test
    public void statusListenerHearsOnlyChangesAndAnUnpinnedItemIsNotReady() {
        List<CacheItem.Status> heard = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The listener is a field that is set directly; it is told about status changes only.
        map.statusListener = (key, status) -> heard.add(status);
        map.setStatus(A, CacheItem.Status.DOWNLOADING);
        // The status stays DOWNLOADING, so this call with a progress value adds no event, and only
        // two statuses are heard.
        map.setProgressAndStatus(A, 5, CacheItem.Status.DOWNLOADING);
        map.setStatus(A, CacheItem.Status.DOWNLOADED);
        assertEquals(Arrays.asList(CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED), heard);
        // A DOWNLOADED status alone does not make the item ready; pinning it makes it ready and
        // sets its downloaded flag.
        assertFalse(map.isReady(A));
        map.setPinned(A, true);
        assertTrue(map.isReady(A) && map.getItem(A).downloaded);

        // After a delete the item is unpinned and READY: not ready, not downloaded.
        map.setPinned(A, false);
        map.setStatus(A, CacheItem.Status.READY);
        assertFalse(map.isReady(A) || map.getItem(A).downloaded);
        // An unknown key reports status NONE and progress -1.
        assertEquals(CacheItem.Status.NONE, map.getStatus(B));
        assertEquals(-1, map.getProgress(B));
    }

    @Test
    public void indexFileKeepsEveryFieldOfEveryEntry() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setProgressAndStatus(A, 42, CacheItem.Status.PAUSED);
        map.setPinned(A, true);
        map.setTempPath(A, "/tmp/a.part");
        map.setStatus(C, CacheItem.Status.ERROR);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "index.dat");

        map.write(file);
        // The index is read back with the same capacity it was written with.
        AudioCacheMap read = AudioCacheMap.read(file, 10);

        assertEquals(42, read.getProgress(A));
        assertEquals(CacheItem.Status.PAUSED, read.getStatus(A));
        // The pin is written to the file, so the PAUSED entry is ready after reading.
        assertTrue(read.isReady(A));
        assertEquals(map.getFilePath(A), read.getFilePath(A));
        assertEquals("/tmp/a.part", read.getTempPath(A));
        assertEquals(CacheItem.Status.ERROR, read.getStatus(C));
        assertFalse(read.isReady(C));
        // C's file name, which the map derived from its URL, is the same after the round trip.
        assertEquals(map.getItem(C).fileName, read.getItem(C).fileName);
    }
}
