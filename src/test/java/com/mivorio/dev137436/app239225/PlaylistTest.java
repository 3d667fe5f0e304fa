/*
 * Checks the playlist's rules directly, without any screen. The tests cover moving to the next or
 * previous track under each repeat and shuffle mode, spotting which resource arrays hold a feed
 * entry, writing a playlist to a file and reading it back, and expanding feeds into episodes. The
 * `list` helper builds plain playlists and `next` sets the starting state before one advance. The
 * storage and failure tests fetch from the local `StubServer` on port 8089, and the
 * empty-description test runs its own `HttpServer` on a free port.
 */
package com.mivorio.dev137436.app239225;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The playlist's rules: moving on under the repeat and shuffle modes, identity, storage, expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The Robolectric application supplies the resource arrays for `isExpandable` and the files
     * directory that `PlaylistStore` writes to and reads from.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Builds `n` "file" tracks titled from 1, so `n = 3` gives "Episode 1" to "Episode 3" at
     * `episode1.mp3` to `episode3.mp3`; `n = 0` gives an empty playlist.
     */
    private static Playlist list(String id, int n) {
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "http://localhost:8089/audio/episode" + (i + 1) + ".mp3";
            titles[i] = "Episode " + (i + 1);
            types[i] = "file";
        }
        // The third array is `new String[n]`, so each of its entries is null.
        return new Playlist.PlaylistExpander(id, "Title").addTracks(files, titles, new String[n], types).build();
    }

    /**
     * Sets the index and repeat mode first, so each call starts from a known state whatever the
     * last call left behind.
     */
    private static int next(Playlist p, int from, Playlist.RepeatMode repeat, Playlist.AdvanceReason reason) {
        p.setCurrentIndex(from);
        p.repeatMode = repeat;
        // Returns -2 when `moveToNext` refuses. The sentinel cannot clash with a real index, or
        // with the -1 that the tests pass as a starting point.
        return p.moveToNext(reason) ? p.getCurrentIndex() : -2;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = list("a", 3);
        // AUTOMATIC stands for a track ending by itself and MANUAL for a user pressing next; the
        // rules differ between the two.
        Playlist.AdvanceReason end = Playlist.AdvanceReason.AUTOMATIC, user = Playlist.AdvanceReason.MANUAL;
        assertEquals(1, next(p, 0, Playlist.RepeatMode.OFF, end));
        assertEquals("OFF stops at the end", -2, next(p, 2, Playlist.RepeatMode.OFF, end));
        // A refused advance leaves the index where it was, here on the last track.
        assertEquals(2, p.getCurrentIndex());
        assertEquals("a user's next wraps", 0, next(p, 2, Playlist.RepeatMode.OFF, user));
        // From -1, meaning nothing chosen, a user's next lands on the first track.
        assertEquals(0, next(p, -1, Playlist.RepeatMode.OFF, user));
        assertEquals(1, next(p, 1, Playlist.RepeatMode.ONE_TRACK, end));
        assertEquals("ONE_TRACK leaves a user's next alone", 2, next(p, 1, Playlist.RepeatMode.ONE_TRACK, user));
        // This call leaves the repeat mode at ALL_TRACKS for the previous-track checks below.
        assertEquals(0, next(p, 2, Playlist.RepeatMode.ALL_TRACKS, end));
        p.setCurrentIndex(0);
        assertTrue(p.moveToPrevious());
        // With three tracks, previous from 0 wraps round to 2, and the next previous steps back to
        // 1.
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(1, p.getCurrentIndex());
        // With no tracks, both moves return false and there is no current item.
        Playlist empty = list("e", 0);
        assertFalse(empty.moveToNext(user));
        assertFalse(empty.moveToPrevious());
        assertNull(empty.getCurrentItem());
    }

    @Test
    public void shufflePlaysEveryTrackOnceBeforeRepeating() {
        // The repeat mode is never set here, so it stays as the expander built it.
        Playlist p = list("s", 4);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(0);
        Set<Integer> played = new HashSet<>();
        played.add(0);
        for (int i = 0; i < 3; i++) {
            assertTrue(p.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
            // `Set.add` returns false on a duplicate, so this fails if shuffle replays a track
            // before all four have played.
            assertTrue("no repeat before all are played", played.add(p.getCurrentIndex()));
        }
        int last = p.getCurrentIndex();
        // After index 0 and three more picks, all four tracks have played, so the fifth advance is
        // refused.
        assertFalse("OFF stops once all are played", p.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
        // The index is put back on the last track, so the new round starts from it.
        p.setCurrentIndex(last);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
        // The first pick of a new round must differ from the track that ended the old one, so no
        // track is heard twice in a row.
        assertNotEquals("a new round does not replay the last track", last, p.getCurrentIndex());
    }

    @Test
    public void onlyArraysWithAFeedEntryAreExpandable() {
        // Each call takes a track-types array and a track-files array; only the pair whose types
        // include a feed entry counts as expandable.
        assertTrue(Playlist.isExpandable(ctx, R.array.Podcast7038_track_types, R.array.Podcast7038_track_files));
        assertTrue("a stream_feed after a stream", Playlist.isExpandable(ctx, R.array.Radio84795_track_types, R.array.Radio84795_track_files));
        // Preference arrays hold no feed entry, so they are not expandable.
        assertFalse(Playlist.isExpandable(ctx, R.array.pref_play_mode_values, R.array.pref_play_mode_entries));
    }

    private static String describe(Playlist p) {
        // Joins every playlist field and every item field into one string, one line per item, so a
        // single `assertEquals` compares them all and shows a readable difference.
        StringBuilder s = new StringBuilder(p.id + "|" + p.title + "|" + p.ownerClassName + "|" + p.artworkUrl + "|"
                + p.repeatMode + "|" + p.shuffleMode + "|" + p.getCurrentIndex());
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            s.append("\n").append(item.title).append("|").append(item.url).append("|").append(item.type).append("|")
                    .append(item.date).append("|").append(item.description).append("|").append(item.duration);
        }
        return s.toString();
    }

    @Test
    public void aStoredPlaylistReadsBackEqualWithItsTimestamp() throws Exception {
        // Expansion fetches the feed URL, so the stub server must be running before `build`.
        StubServer.start();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast7038/podcast_playlist_0", "Podcast");
        expander.ownerClassName = "com.mivorio.dev137436.app239225.Podcast7038_Episode";
        expander.artworkUrl = "http://localhost:8089/rss/images/item1.png";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist p = expander.addTracks(new String[]{"http://localhost:8089/podcast/feed.xml", "http://localhost:8089/radio/station1/stream.mp3"},
                new String[]{"Feed", "Station"}, new String[]{"", "A station"}, new String[]{"feed", "stream"}).build();
        // The index and timestamp are set before writing, so the round trip shows that both are
        // stored.
        p.setCurrentIndex(1);
        p.timestamp = 1234567L;
        new Playlist.PlaylistStore(p).write(ctx, "t.json");
        // A store made without a playlist is filled only by `read`; its timestamp can be checked
        // before a playlist is rebuilt from it.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.read(ctx, "t.json");
        assertEquals(1234567L, store.timestamp);
        Playlist back = store.createPlaylist(ctx);
        assertEquals(describe(p), describe(back));
        assertEquals(4, back.size());
        // Saving a loaded list again keeps the time it was expanded (the managers' 24 h check).
        new Playlist.PlaylistStore(back).write(ctx, "t.json");
        // The same store object reads the file a second time.
        store.read(ctx, "t.json");
        assertEquals(1234567L, store.timestamp);
        try {
            // A missing file must throw `FileNotFoundException`; `fail()` catches a read that
            // returns quietly instead.
            new Playlist.PlaylistStore().read(ctx, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            // the managers report NOT_FOUND on this
        }
    }

    @Test
    public void anEmptyEpisodeDescriptionIsNone() throws Exception {
        // Port 0 lets the system pick a free port, so this server cannot clash with the stub
        // server's 8089.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // A feed with a single item whose description element is empty.
            byte[] body = ("<rss><channel><item><title>E</title><description></description>"
                    + "<enclosure url='http://x/e.mp3'/></item></channel></rss>").getBytes(StandardCharsets.UTF_8);
            // The response length is given as the body's byte count before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Playlist p = new Playlist.PlaylistExpander("p", "t").addTracks(
                    new String[]{"http://localhost:" + server.getAddress().getPort() + "/feed"},
                    new String[]{"Feed"}, new String[]{""}, new String[]{"feed"}).build();
            assertEquals("E", p.getItem(0).title);
            // An empty description comes out as null, not as an empty string.
            assertNull(p.getItem(0).description);
        } finally {
            // Stopping in `finally` frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aFeedThatCannotBeFetchedFailsTheWholeExpansion() throws Exception {
        StubServer.start();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "t");
        // The first track is a valid file, but the second is a feed that is missing on the stub
        // server.
        expander.addTracks(new String[]{"http://localhost:8089/audio/episode1.mp3", "http://localhost:8089/podcast/missing.xml"},
                new String[]{"File", "Feed"}, new String[]{"", ""}, new String[]{"file", "feed"});
        // The expander has stopped running by the time `addTracks` returns.
        assertFalse(expander.isRunning());
        // One feed that cannot be fetched makes `build` return null for the whole playlist, the
        // valid file included.
        assertNull(expander.build());
    }
}
