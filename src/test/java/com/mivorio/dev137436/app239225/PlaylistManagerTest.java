/*
 * Robolectric tests that drive both playlist manager services, Podcast7038 and Radio84795, with
 * the intents their screens send. Helpers map a screen name to its manager's static list accessors
 * and status reader, and build action intents that carry the screen's file name. send starts a
 * manager, waits for a named broadcast answer and returns its STATUS or PLAYLIST_ID extra. One
 * test covers the age limit on LOAD, timestamp keeping on SAVE and the error answers. The other
 * expands a seed list from resource arrays and checks the saved result.
 */
package com.mivorio.dev137436.app239225;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Both playlist managers, sent the LOAD, EXPAND and SAVE intents their screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.mivorio.dev137436.app239225.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private static final String[] SCREENS = {"Podcast7038", "Radio84795"};
    private static final long DAY = DateUtils.DAY_IN_MILLIS;
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        IntentFilter filter = new IntentFilter();
        for (String screen : SCREENS) {
            // Five answers for each of the two screens, ten actions in all, all sent to one
            // receiver.
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(PKG + screen + ".PlaylistManager.broadcast." + b);
            }
        }
        // A filter must hold every category an intent carries, so adding the default category lets
        // answers that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    private static boolean podcast(String screen) {
        return screen.equals("Podcast7038");
    }

    private static void setLoaded(String screen, Playlist p) {
        if (podcast(screen)) {
            Podcast7038_PlaylistManager.setLoadedPlaylist(p);
        } else {
            Radio84795_PlaylistManager.setCurrentPlaylist(p);
        }
    }

    private static Playlist loaded(String screen) {
        return podcast(screen) ? Podcast7038_PlaylistManager.getLoadedPlaylist() : Radio84795_PlaylistManager.getCurrentPlaylist();
    }

    private LoadStatus status(String screen) {
        return podcast(screen) ? Podcast7038_PlaylistManager.readStatus(ctx) : Radio84795_PlaylistManager.readStatus(ctx);
    }

    private Intent intent(String screen, String action) {
        Class<? extends Service> type = podcast(screen) ? Podcast7038_PlaylistManager.class : Radio84795_PlaylistManager.class;
        // For example, screen "Podcast7038" and action "LOAD" give PKG +
        // "Podcast7038.PlaylistManager.action.LOAD", with "Podcast7038_playlist.json" as FILENAME.
        return new Intent(PKG + screen + ".PlaylistManager.action." + action, null, ctx, type)
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
    }

    /** Starts the manager and waits for its answer; returns the answer's STATUS (or PLAYLIST_ID when it has none). */
    private String send(Intent intent, String answer) {
        // Clearing first stops an answer from an earlier send from satisfying the wait.
        heard.clear();
        ctx.startService(intent);
        String action = intent.getAction().replace(".action.", ".broadcast.");
        // For the LOAD example, ".action." becomes ".broadcast." and the last segment is swapped
        // for the answer, giving "...Podcast7038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
        String expected = action.substring(0, action.lastIndexOf('.') + 1) + answer;
        // Only the newest broadcast is checked, so earlier answers such as PLAYLIST_EXPANDED stay
        // in heard for the caller to inspect.
        AppHost.await(answer, () -> !heard.isEmpty() && heard.get(heard.size() - 1).getAction().equals(expected));
        Intent got = heard.get(heard.size() - 1);
        return got.hasExtra(EXTRA + "STATUS") ? got.getStringExtra(EXTRA + "STATUS") : got.getStringExtra(EXTRA + "PLAYLIST_ID");
    }

    private void save(String screen, long age) throws Exception {
        Playlist p = new Playlist.PlaylistExpander(screen + "/list", "T").addTracks(new String[]{"http://localhost:8089/audio/episode1.mp3"},
                new String[]{"One"}, new String[]{""}, new String[]{"file"}).build();
        // Backdates the list by age so LOAD's MAX_AGE_MILLISECS check sees an old file.
        p.timestamp = System.currentTimeMillis() - age;
        new Playlist.PlaylistStore(p).write(ctx, screen + "_playlist.json");
    }

    @Test
    public void loadTakesTheSavedListOnlyWhileFreshAndSaveKeepsItsTime() throws Exception {
        for (String screen : SCREENS) {
            // 25 hours old against a one-day limit: LOAD answers STALE and leaves no list loaded.
            save(screen, DAY + DateUtils.HOUR_IN_MILLIS);
            assertEquals("STALE", send(intent(screen, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY), "PLAYLIST_NOT_LOADED"));
            assertEquals(LoadStatus.STALE, status(screen));
            assertNull(loaded(screen));
            // The intent from createLoadIntent carries no age limit, so the same stale file loads
            // and the status becomes FRESH.
            Intent anyAge = podcast(screen) ? Podcast7038_PlaylistManager.createLoadIntent(ctx, screen + "_playlist.json")
                    : Radio84795_PlaylistManager.createLoadIntent(ctx, screen + "_playlist.json");
            assertEquals(screen + "/list", send(anyAge, "PLAYLIST_LOADED"));
            assertEquals(LoadStatus.FRESH, status(screen));

            // 23 hours old is within the one-day limit, so this LOAD succeeds.
            save(screen, DAY - DateUtils.HOUR_IN_MILLIS);
            setLoaded(screen, null);
            send(intent(screen, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY), "PLAYLIST_LOADED");
            long time = loaded(screen).timestamp;
            send(intent(screen, "SAVE"), "PLAYLIST_SAVED");
            assertEquals(LoadStatus.SAVED, status(screen));
            Playlist.PlaylistStore store = new Playlist.PlaylistStore();
            store.read(ctx, screen + "_playlist.json");
            // The file's timestamp equals the loaded list's, not the time of the save.
            assertEquals("a save keeps the list's age", time, store.timestamp);

            // With no list loaded, SAVE answers ERROR with ERROR_SAVING.
            setLoaded(screen, null);
            assertEquals("ERROR_SAVING", send(intent(screen, "SAVE"), "ERROR"));
            // A truncated JSON document makes the next LOAD answer ERROR_LOADING, and deleting the
            // file makes the one after answer NOT_FOUND.
            try (FileOutputStream out = ctx.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE)) {
                out.write("{\"items\":".getBytes("UTF-8"));
            }
            assertEquals("ERROR_LOADING", send(intent(screen, "LOAD"), "PLAYLIST_NOT_LOADED"));
            ctx.deleteFile(screen + "_playlist.json");
            assertEquals("NOT_FOUND", send(intent(screen, "LOAD"), "PLAYLIST_NOT_LOADED"));
        }
    }

    @Test
    public void expandFetchesTheFeedsEpisodesAndSavesThem() throws Exception {
        // One row per screen, in SCREENS order, with the four array ids in the order of the extras
        // below.
        int[][] arrays = {
                {R.array.Podcast7038_track_files, R.array.Podcast7038_track_titles, R.array.Podcast7038_track_descriptions, R.array.Podcast7038_track_types},
                {R.array.Radio84795_track_files, R.array.Radio84795_track_titles, R.array.Radio84795_track_descriptions, R.array.Radio84795_track_types}};
        for (int s = 0; s < SCREENS.length; s++) {
            String screen = SCREENS[s];
            Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(ctx);
            seed.name = screen + "/playlist_0";
            seed.ownerClassName = PKG + screen;
            // The seed has a name and owner but no tracks; expanding fills it from the arrays.
            setLoaded(screen, seed.build());
            Intent expand = intent(screen, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", arrays[s][0])
                    .putExtra(EXTRA + "TITLES_RES_ID", arrays[s][1]).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[s][2])
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[s][3]).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            // With SAVE_AFTER_EXPANDING the manager answers PLAYLIST_EXPANDED and then
            // PLAYLIST_SAVED. send waits for the second, so heard.get(0) is the expand answer.
            send(expand, "PLAYLIST_SAVED");
            assertTrue(heard.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
            assertEquals(screen + "/playlist_0", heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(LoadStatus.SAVED, status(screen));
            Playlist.PlaylistStore store = new Playlist.PlaylistStore();
            store.read(ctx, screen + "_playlist.json");
            Playlist list = store.createPlaylist(ctx);
            assertEquals(3, list.size());
            assertEquals(PKG + screen, list.ownerClassName);
            // The podcast check takes the first item, and the radio check takes the second, a live
            // stream.
            AudioItem item = list.getItem(podcast(screen) ? 0 : 1);
            if (podcast(screen)) {
                assertEquals("Episode 1: Hello|http://localhost:8089/audio/episode1.mp3|Mon, 01 Dec 2025 09:00:00 GMT|The first episode: a short tone.|2",
                        item.title + "|" + item.url + "|" + item.date + "|" + item.description + "|" + item.duration);
            } else {
                assertEquals("Town Jazz|http://localhost:8089/radio/station2/stream.mp3|true", item.title + "|" + item.url + "|" + item.type.isLiveStream());
            }
        }
    }
}
