/*
 * Tests AudioCacheMap on its own: which updates reach its status listener, how it evicts entries
 * and their files past its capacity, and how mergeFrom combines two maps.
 */
package com.mivorio.dev614087.app999467;

import static org.junit.Assert.*;

import com.mivorio.dev614087.app999467.CacheItem.CacheState;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void onlyRealStateChangesReachTheStatusListener() {
        List<String> told = new ArrayList<>();
        // The first argument is the entry capacity; null means no listener is told about deleted
        // files.
        AudioCacheMap map = new AudioCacheMap(1024, null);
        map.statusListener = (key, state) -> told.add(key + " " + state);
        map.setState("u", CacheState.QUEUED);
        // Setting the same state twice must notify only once.
        map.setState("u", CacheState.QUEUED);
        // Changing the cached flag or the progress without a state changes nothing the listener is
        // told about.
        map.setCached("u", true);
        map.setProgress("u", 5);
        map.setProgress("u", 6, CacheState.PAUSED);
        assertEquals("[u QUEUED, u PAUSED]", told.toString());
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedEntryGoesWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // With a capacity of two, a third key evicts an entry; the listener records each deleted
        // key and whether its file was removed.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        // The cache directory must exist before createNewFile can create files in it.
        new File(map.getDirectory()).mkdirs();
        for (String key : new String[] {"http://h/a.mp3", "http://h/b.mp3"}) {
            map.setPath(key, map.createPath(key));
            map.setCached(key, true);
            assertTrue(new File(map.getPath(key)).createNewFile());
        }
        String pathA = map.getPath("http://h/a.mp3"), pathB = map.getPath("http://h/b.mp3");
        assertNotEquals(pathA, pathB);
        map.getItem("http://h/a.mp3"); // a is now used more recently than b
        // A third key pushes the map past its capacity of two, so b, the least recently used
        // entry, is evicted with its file.
        map.setState("http://h/c.mp3", CacheState.QUEUED);
        assertEquals("[http://h/b.mp3 true]", deleted.toString());
        assertFalse(map.contains("http://h/b.mp3"));
        assertFalse(new File(pathB).exists());
        assertTrue(new File(pathA).exists());
        assertTrue(map.contains("http://h/c.mp3"));
    }

    @Test
    public void mergeTakesOverTheOtherMapsEntries() {
        AudioCacheMap shared = new AudioCacheMap(1024, null), screen = new AudioCacheMap(1024, null);
        screen.setState("a", CacheState.STOPPED);
        screen.setState("b", CacheState.PAUSED);
        shared.setState("a", CacheState.DOWNLOADED);
        // Entries from shared replace the same keys in screen, keys found only in screen stay, and
        // an unknown key reads as NONE.
        screen.mergeFrom(shared);
        assertEquals(CacheState.DOWNLOADED, screen.getState("a"));
        assertEquals(CacheState.PAUSED, screen.getState("b"));
        assertEquals(CacheState.NONE, screen.getState("c"));
    }
}
