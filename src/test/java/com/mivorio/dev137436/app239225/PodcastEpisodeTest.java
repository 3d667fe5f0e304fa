/*
 * Drives the episode screen the way a user reaches it. `openEpisode` opens the podcast list, taps
 * a row and starts the screen from the intent that tap produced. The tests then check the episode
 * details, play, pause, rewind and stop, downloading, deleting and cancelling a download, the
 * default play mode, and jumping to the track that is playing. Every test shares the
 * `AudioService` that `setUp` fetches from `AppHost`, and uses the helpers statically imported
 * from `PodcastScreenTest`.
 */
package com.mivorio.dev137436.app239225;

import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static com.mivorio.dev137436.app239225.PodcastScreenTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The episode screen's jobs, reached from the list as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class PodcastEpisodeTest {
    /**
     * This is the player that both the list screen and the episode screen bind to; each test reads
     * its state.
     */
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        // `AppHost` must be started before a service can be fetched from it.
        AppHost.start();
        player = AppHost.service(AudioService.class).get();
    }

    @Test
    public void tappingAnEpisodeOpensItsDetails() {
        Podcast7038_Episode episode = openEpisode(1);
        View screen = episode.getWindow().getDecorView();
        assertEquals("Episode 2: Again", text(screen, R.id.title_text));
        // Index 1 is shown counting from one, out of the three episodes.
        assertEquals("2 of 3", text(screen, R.id.track_text));
        assertEquals("The second episode: a slightly longer tone.", text(screen, R.id.description_text));
        assertFalse(text(screen, R.id.date_text).isEmpty());
        assertEquals("0:02", text(screen, R.id.time_total));
    }

    @Test
    public void episodeScreenPlaysPausesRewindsAndStops() {
        Podcast7038_Episode episode = openEpisode(1);
        View screen = episode.getWindow().getDecorView();
        episode.findViewById(R.id.play).performClick();
        // A plain play on this screen streams the track, as the next check shows.
        AppHost.await("playing", () -> player.isPlaying() && player.trackIndex == 1);
        assertTrue(player.isStreaming());
        // While playing, the play button is hidden.
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        AppHost.await("streaming shown", () -> status(episode, CacheItem.Status.STREAMING).equals(text(screen, R.id.status_text)));
        // Running the clock on two seconds moves the shown position to 0:02.
        idle(2);
        assertEquals("0:02", text(screen, R.id.time_current));
        episode.findViewById(R.id.pause).performClick();
        AppHost.await("paused", player::isPaused);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(status(episode, CacheItem.Status.PAUSED), text(screen, R.id.status_text));
        // Rewind is an options-menu item; `option` has the screen rebuild its menu before looking
        // the item up.
        episode.onOptionsItemSelected(option(episode, R.id.rewind));
        AppHost.await("rewound", () -> player.getPosition() == 0);
        assertEquals("0:00", text(screen, R.id.time_current));
        episode.findViewById(R.id.play).performClick();
        AppHost.await("resumed", () -> player.isPlaying()
                && status(episode, CacheItem.Status.STREAMING).equals(text(screen, R.id.status_text)));
        // Stop is in the context menu opened by a long press on the button bar.
        choose(episode, longPress(episode.findViewById(R.id.buttons)), R.string.audio_context_menu_stop);
        // Once stopped, the status text is hidden, so `text` returns an empty string.
        AppHost.await("stopped", () -> player.isStopped() && text(screen, R.id.status_text).isEmpty());
    }

    @Test
    public void episodeMenusDownloadDeleteAndDownloadThenPlay() {
        Podcast7038_Episode episode = openEpisode(0);
        View screen = episode.getWindow().getDecorView();
        // Delete is not offered until the episode has been downloaded.
        assertFalse(option(episode, R.id.delete).isVisible());
        episode.onOptionsItemSelected(option(episode, R.id.download));
        AppHost.await("downloaded", () -> status(episode, CacheItem.Status.DOWNLOADED).equals(text(screen, R.id.status_text)));
        // Once downloaded, the download item is hidden.
        assertFalse(option(episode, R.id.download).isVisible());
        episode.onOptionsItemSelected(option(episode, R.id.delete));
        AppHost.await("deleted", () -> episode.getString(R.string.status_deleted).equals(text(screen, R.id.status_text)));
        idle(5);
        assertTrue(option(episode, R.id.download).isVisible());
        // "Download and play" must end with the cached copy of track 0 playing.
        choose(episode, longPress(episode.findViewById(R.id.buttons)), R.string.audio_context_menu_download_and_play);
        AppHost.await("playing the download", () -> player.isPlaying() && player.isPlayingCached() && player.trackIndex == 0);
    }

    @Test
    public void episodeMenuCancelsADownload() throws Exception {
        // try-with-resources closes the slow server even when the test fails.
        try (SlowServer server = new SlowServer()) {
            Podcast7038_Episode episode = openEpisode(2);
            View screen = episode.getWindow().getDecorView();
            ((Playlist) field(episode, "playlist")).getItem(2).url = server.url();
            episode.onOptionsItemSelected(option(episode, R.id.download));
            // Both conditions are needed: the server has sent its first bytes, and the screen
            // shows DOWNLOADING.
            AppHost.await("downloading", () -> server.requested && status(episode, CacheItem.Status.DOWNLOADING).equals(text(screen, R.id.status_text)));
            assertTrue(option(episode, R.id.cancel_download).isVisible());
            episode.onOptionsItemSelected(option(episode, R.id.cancel_download));
            // The cancel is run through the services before the server drops the connection. Only
            // then is the ending label checked against CANCELLED.
            AppHost.runServices();
            server.close();
            AppHost.await("cancelled", () -> status(episode, CacheItem.Status.CANCELLED).equals(text(screen, R.id.status_text)));
        }
    }

    @Test
    public void playFollowsTheDefaultPlayMode() {
        // `commit` writes the preference at once, before the screen opens and reads it. The name
        // of `DOWNLOAD_AND_PLAY` is stored.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD_AND_PLAY.name()).commit();
        Podcast7038_Episode episode = openEpisode(2);
        episode.findViewById(R.id.play).performClick();
        AppHost.await("playing the download", () -> player.isPlaying() && player.isPlayingCached() && player.trackIndex == 2);
        AudioCacheService cache = AppHost.service(AudioCacheService.class).get();
        // The track is playing from a file that exists at the cache path for its URL.
        assertTrue(new File(cache.getFilePath(player.getCurrentItem().url)).isFile());
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisode() {
        Podcast7038 list = Robolectric.buildActivity(Podcast7038.class).setup().get();
        RecyclerView rows = openList(list);
        // Stream track 2 from the list, so a track is playing when the go-to option is checked.
        choose(list, longPress(row(rows, 2)), R.string.audio_context_menu_stream);
        AppHost.await("playing", player::isPlaying);
        MenuItem goTo = option(list, R.id.goto_current_track);
        assertTrue(goTo.isVisible());
        list.onOptionsItemSelected(goTo);
        Intent opened = shadowOf(list).getNextStartedActivity();
        // The option starts the episode screen with `TRACK_INDEX` set to the playing track's
        // index.
        assertEquals(2, opened.getIntExtra("TRACK_INDEX", -1));

        Podcast7038_Episode episode = openEpisode(0);
        // Episode 0 is not the one playing, so its screen still offers play.
        assertEquals("another episode plays", View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        goTo = option(episode, R.id.goto_current_track);
        assertTrue(goTo.isVisible());
        episode.onOptionsItemSelected(goTo);
        // Go-to switches this screen to the playing episode, which shows its pause button.
        assertEquals("Episode 3: Goodbye", text(episode.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    /** Opens the list, taps the episode's row and opens the screen the tap starts, the list stopped behind it. */
    private Podcast7038_Episode openEpisode(int index) {
        // A fresh list screen is built for each call.
        ActivityController<Podcast7038> listScreen = Robolectric.buildActivity(Podcast7038.class).setup();
        row(openList(listScreen.get()), index).performClick();
        Intent opened = shadowOf(listScreen.get()).getNextStartedActivity();
        // The tap must start the episode screen's class.
        assertEquals(Podcast7038_Episode.class.getName(), opened.getComponent().getClassName());
        // The list is paused and stopped, as when a new screen covers it.
        listScreen.pause().stop();
        Podcast7038_Episode episode = Robolectric.buildActivity(Podcast7038_Episode.class, opened).setup().get();
        // Waits, by reading private fields, until the screen has bound both the player and the
        // cache service.
        AppHost.await("episode bound", () -> field(episode, "audioService") != null && field(episode, "audioCacheService") != null);
        return episode;
    }
}
