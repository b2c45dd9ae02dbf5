/*
 * Checks the Playlist rules the managers depend on, without any service involved. A sub-playlist
 * entry is read as an M3U file and replaced in place by its tracks, and a sub-playlist that cannot
 * be read makes build return null. Sub-playlists are detected by type or file extension. A manual
 * next wraps around, and a malformed saved file makes PlaylistStore.load throw and record the
 * failure.
 */
package com.mivorio.dev614087.app999467;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The expansion and store rules the playlist managers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void subPlaylistEntryIsReplacedByItsTracks() throws Exception {
        File m3u = File.createTempFile("sub", ".m3u");
        // Three sub-entries: a titled entry with duration -1, a titled relative file, and a bare
        // line with no #EXTINF; the blank line between them is skipped.
        Files.write(m3u.toPath(), ("#EXTM3U\n#EXTINF:-1,Radio\nhttp://localhost:8600/live\n\n"
                + "#EXTINF:3,Harp\nharp.mp3\nflute.mp3\n").getBytes("UTF-8"));
        Playlist playlist = new Playlist.PlaylistExpander("id", "name").addItems(
                new String[]{"a.mp3", m3u.getPath(), "http://localhost:8600/files/b.mp3"},
                new String[]{"A", "Sub", "B"},
                new String[]{"da", "dsub", "db"},
                new String[]{"asset", "playlist", "file"}).build();

        // Three outer entries, with the middle one replaced by its three tracks, give 1 + 3 + 1 =
        // 5.
        assertEquals(5, playlist.size());
        assertEquals("a.mp3", playlist.getUri(0));
        AudioItem live = playlist.getItem(1);
        assertEquals("Radio", live.title);
        // The #EXTINF:-1 entry becomes a live stream.
        assertTrue(live.type.isLiveStream());
        AudioItem harp = playlist.getItem(2);
        assertEquals("Harp", harp.title);
        // The relative harp.mp3 resolves against the M3U file's own directory as a file: URL. The
        // description "dsub" comes from the outer entry that the track replaced.
        assertEquals(m3u.getParentFile().toURI().toURL() + "harp.mp3", harp.uri);
        assertEquals("dsub", harp.description);
        assertTrue(harp.isCacheable());
        // Without #EXTINF the title falls back to the entry's own line.
        assertEquals("flute.mp3", playlist.getItem(3).title);
        assertEquals("http://localhost:8600/files/b.mp3", playlist.getUri(4));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void unreadableSubPlaylistFailsTheExpansion() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistExpander("id", "name").addItems(
                new String[]{"a.mp3", "/no/such/list.m3u"}, new String[]{"A", "B"},
                new String[]{"", ""}, new String[]{"asset", "playlist"});
        // One unreadable sub-playlist makes the whole build return null instead of a partial list.
        assertNull(builder.build());
    }

    @Test
    public void aSubPlaylistEntryMakesAPlaylistExpandable() {
        assertTrue(Playlist.isSubPlaylist("playlist", "http://localhost:8600/list"));
        // A "file" entry counts when its path ends in .m3u, in any letter case; a "stream" entry
        // without that extension does not.
        assertTrue(Playlist.isSubPlaylist("file", "http://localhost:8600/list.M3U"));
        assertFalse(Playlist.isSubPlaylist("stream", "http://localhost:8600/live"));
        // True because the Audio556594 arrays hold at least one sub-playlist entry.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio556594_track_types, R.array.Audio556594_track_files));
    }

    /** Completion's repeat rules run in AudioServiceTest; a manual next ignores ONE_TRACK and wraps. */
    @Test
    public void manualNextFromTheLastTrackWraps() {
        Playlist playlist = new Playlist.PlaylistExpander("id", "name").addItems(
                new String[]{"a.mp3", "b.mp3"}, new String[]{"A", "B"},
                new String[]{"", ""}, new String[]{"asset", "asset"}).build();
        playlist.setCurrentIndex(1);
        // ONE_TRACK is set on purpose: the manual next ignores it and goes from the last index, 1,
        // to 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.next(Playlist.PlaylistTrigger.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void unreadableFileFailsTheLoad() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Writes truncated JSON with mode 0 (MODE_PRIVATE) into the files directory.
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("{\"id\":".getBytes("UTF-8"));
        }
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        try {
            // The malformed file must raise IOException, after which hasFailed reports true.
            store.load(app, "bad.json");
            fail();
        } catch (IOException expected) {
            assertTrue(store.hasFailed());
        }
    }
}
