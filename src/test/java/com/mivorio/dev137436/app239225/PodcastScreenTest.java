/*
 * Drives the podcast list screen through its rows, its menus and the player bar, as a user would.
 * The helpers at the end are shared with the episode and parts tests. `openList` waits for the
 * three episode rows and the service bindings, `row` lays out the list to get a row view, and
 * `longPress`, `titles` and `choose` build and use a row's context menu. The tests check the
 * shared `AudioService` and `AudioCacheService` from `AppHost`, the row text and icons, and the
 * local broadcasts collected by `record`.
 */
package com.mivorio.dev137436.app239225;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The podcast list screen's jobs, through the screen as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {
    /**
     * The list's playlist manager broadcasts actions that start with this prefix.
     */
    static final String PLAYLIST_ACTION = "com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager.broadcast.";

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @Test
    public void openingExpandsTheFeedSavesItAndReopensFromTheSavedList() {
        // Recording starts before the screen is built, so the expansion broadcast on first open is
        // caught.
        List<String> broadcasts = record(PLAYLIST_ACTION + "PLAYLIST_EXPANDED", PLAYLIST_ACTION + "PLAYLIST_LOADED");
        ActivityController<Podcast7038> first = Robolectric.buildActivity(Podcast7038.class).setup();
        RecyclerView list = openList(first.get());
        assertEquals("Episode 1: Hello", text(row(list, 0), R.id.row_title));
        assertEquals("The third episode: the shortest tone.", text(row(list, 2), R.id.row_description));
        // The playlist is written to the files directory once the load status reads SAVED.
        AppHost.await("saved", () -> Podcast7038_PlaylistManager.readStatus(first.get()) == LoadStatus.SAVED);
        assertTrue(new File(first.get().getFilesDir(), "Podcast7038_playlist.json").isFile());
        first.pause().stop().destroy();
        // The second open must then broadcast only that the playlist was loaded, showing it was
        // read from the saved file and not expanded again.
        broadcasts.clear();

        RecyclerView again = openList(Robolectric.buildActivity(Podcast7038.class).setup().get());
        assertEquals("Episode 3: Goodbye", text(row(again, 2), R.id.row_title));
        assertEquals("[" + PLAYLIST_ACTION + "PLAYLIST_LOADED]", broadcasts.toString());
    }

    @Test
    public void refreshExpandsTheFeedAgain() {
        Podcast7038 activity = Robolectric.buildActivity(Podcast7038.class).setup().get();
        RecyclerView list = openList(activity);
        // Recording starts after the first open, so only the refresh's expansion is counted.
        List<String> broadcasts = record(PLAYLIST_ACTION + "PLAYLIST_EXPANDED");
        MenuItem refresh = option(activity, R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded, showing progress, until the new expansion
        // arrives.
        assertTrue("progress shows", refresh.isActionViewExpanded());
        AppHost.await("expanded again", () -> broadcasts.size() == 1);
        assertFalse("progress ends", refresh.isActionViewExpanded());
        assertEquals("Episode 2: Again", text(row(list, 1), R.id.row_title));
    }

    @Test
    public void longPressMenuPlaysPausesRewindsAndStopsAnEpisode() {
        Podcast7038 activity = Robolectric.buildActivity(Podcast7038.class).setup().get();
        RecyclerView list = openList(activity);
        AudioService player = AppHost.service(AudioService.class).get();
        choose(activity, longPress(row(list, 0)), R.string.audio_context_menu_stream);
        AppHost.await("playing", player::isPlaying);
        assertEquals(0, player.trackIndex);
        assertTrue(player.isStreaming());
        // Three seconds of clock give a shown position of 0:03.
        idle(3);
        assertEquals("0:03", text(activity.getWindow().getDecorView(), R.id.time_current));
        assertEquals(R.drawable.ic_audio_play, mark(row(list, 0)));
        ContextMenu menu = longPress(row(list, 0));
        // While a row plays, its menu does not offer play.
        assertFalse(titles(menu).contains(activity.getString(R.string.audio_context_menu_play)));
        choose(activity, menu, R.string.audio_context_menu_pause);
        AppHost.await("paused", player::isPaused);
        assertEquals(R.drawable.ic_audio_pause, mark(row(list, 0)));
        choose(activity, longPress(row(list, 0)), R.string.audio_context_menu_rewind);
        AppHost.await("rewound", () -> player.getPosition() == 0);
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
        menu = longPress(row(list, 0));
        // At position 0 the menu no longer offers rewind.
        assertFalse(titles(menu).contains(activity.getString(R.string.audio_context_menu_rewind)));
        choose(activity, menu, R.string.audio_context_menu_stop);
        AppHost.await("stopped", () -> player.isStopped()
                && status(activity, CacheItem.Status.STOPPED).equals(text(row(list, 0), R.id.row_status)));
        // Once stopped, the row's playing mark is hidden, so `mark` returns 0.
        assertEquals(0, mark(row(list, 0)));
        assertTrue(titles(longPress(row(list, 0))).containsAll(menu(activity,
                R.string.audio_context_menu_stream, R.string.audio_context_menu_download_and_play)));
    }

    @Test
    public void playWithNothingChosenStartsTheFirstEpisode() {
        Podcast7038 activity = Robolectric.buildActivity(Podcast7038.class).setup().get();
        openList(activity);
        AudioService player = AppHost.service(AudioService.class).get();
        // With no row chosen, the play button starts track 0.
        activity.findViewById(R.id.play).performClick();
        AppHost.await("playing the first", () -> player.isPlaying() && player.trackIndex == 0);
    }

    @Test
    public void longPressMenuDownloadsAndDeletesAnEpisode() {
        Podcast7038 activity = Robolectric.buildActivity(Podcast7038.class).setup().get();
        RecyclerView list = openList(activity);
        AudioCacheService cache = AppHost.service(AudioCacheService.class).get();
        // The URL is read from the adapter so the cache's file path can be checked.
        String url = ((TrackListAdapter) list.getAdapter()).getItem(1).url;
        choose(activity, longPress(row(list, 1)), R.string.audio_context_menu_download);
        AppHost.await("downloaded", () -> status(activity, CacheItem.Status.DOWNLOADED).equals(text(row(list, 1), R.id.row_status)));
        File file = new File(cache.getFilePath(url));
        assertTrue(file.isFile());
        // `assertEquals` on lists also checks order: after a download the menu is exactly play,
        // then delete.
        assertEquals(menu(activity, R.string.audio_context_menu_play, R.string.audio_context_menu_delete),
                titles(longPress(row(list, 1))));
        choose(activity, longPress(row(list, 1)), R.string.audio_context_menu_delete);
        // Delete removes the file, puts the row back to READY and shows a toast.
        AppHost.await("deleted", () -> !file.exists() && status(activity, CacheItem.Status.READY).equals(text(row(list, 1), R.id.row_status)));
        assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressMenuDownloadsAndThenPlaysAnEpisode() {
        Podcast7038 activity = Robolectric.buildActivity(Podcast7038.class).setup().get();
        RecyclerView list = openList(activity);
        AudioService player = AppHost.service(AudioService.class).get();
        choose(activity, longPress(row(list, 2)), R.string.audio_context_menu_download_and_play);
        AppHost.await("playing the download", () -> player.isPlaying() && player.isPlayingCached());
        assertEquals(2, player.trackIndex);
        AppHost.await("row shows it", () -> mark(row(list, 2)) == R.drawable.ic_audio_play);
    }

    @Test
    public void longPressMenuCancelsADownload() throws Exception {
        Podcast7038 activity = Robolectric.buildActivity(Podcast7038.class).setup().get();
        RecyclerView list = openList(activity);
        try (SlowServer server = new SlowServer()) {
            ((TrackListAdapter) list.getAdapter()).getItem(1).url = server.url();
            choose(activity, longPress(row(list, 1)), R.string.audio_context_menu_download);
            AppHost.await("downloading", () -> server.requested && status(activity, CacheItem.Status.DOWNLOADING).equals(text(row(list, 1), R.id.row_status)));
            choose(activity, longPress(row(list, 1)), R.string.audio_context_menu_cancel_download);
            AppHost.runServices();
            server.close();
            AppHost.await("cancelled", () -> status(activity, CacheItem.Status.CANCELLED).equals(text(row(list, 1), R.id.row_status)));
        }
    }

    @Test
    public void repeatAndShuffleModesReachThePlaylistAndThePlayer() {
        Podcast7038 activity = Robolectric.buildActivity(Podcast7038.class).setup().get();
        RecyclerView list = openList(activity);
        AudioService player = AppHost.service(AudioService.class).get();
        activity.onOptionsItemSelected(option(activity, R.id.repeat_mode_single));
        activity.onOptionsItemSelected(option(activity, R.id.shuffle_mode_on));
        // The repeat option reaches the player's playlist, and the shuffle option reaches the
        // player.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        choose(activity, longPress(row(list, 2)), R.string.audio_context_menu_stream);
        AppHost.await("playing", player::isPlaying);
        // Completing a track with ONE_TRACK set replays track 2.
        complete(player);
        AppHost.await("the same episode again", () -> player.isPlaying() && player.trackIndex == 2);
        activity.findViewById(R.id.indicator_repeat).performClick();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        // One click on each indicator turns ONE_TRACK into ALL_TRACKS and SHUFFLE into SEQUENTIAL.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        complete(player);
        // Finishing the last track with ALL_TRACKS set and shuffle off wraps round to track 0.
        AppHost.await("back to the first episode", () -> player.isPlaying() && player.trackIndex == 0);
    }

    @Test
    public void indicatorsCycleThePlayersModesWhileTheListStillLoads() {
        ActivityController<Podcast7038> first = Robolectric.buildActivity(Podcast7038.class).setup();
        openList(first.get());
        AudioService player = AppHost.service(AudioService.class).get();
        // The player outlives the first screen, so the second screen binds to the same one.
        first.pause().stop().destroy();
        Podcast7038 again = Robolectric.buildActivity(Podcast7038.class).setup().get();
        // One idle of the main looper gets the service bound while the screen's own playlist is
        // still null.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("bound, the list's load not yet run", field(again, "audioService") != null && field(again, "playlist") == null);
        again.findViewById(R.id.indicator_repeat).performClick();
        // Two repeat clicks and one shuffle click must still change the player's modes, even
        // though the screen has no playlist yet.
        again.findViewById(R.id.indicator_repeat).performClick();
        again.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    }

    @Test
    public void longPressMenuOffersWhatTheEpisodesStateAllows() {
        Podcast7038 activity = Robolectric.buildActivity(Podcast7038.class).setup().get();
        RecyclerView list = openList(activity);
        AudioCacheService cache = AppHost.service(AudioCacheService.class).get();
        AudioService player = AppHost.service(AudioService.class).get();
        String url = ((TrackListAdapter) list.getAdapter()).getItem(0).url;
        // A fresh row offers download and play, download, and stream, in that order.
        assertEquals(menu(activity, R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download,
                R.string.audio_context_menu_stream), titles(longPress(row(list, 0))));
        cache.setStatus(url, CacheItem.Status.DOWNLOADING);
        // While a download is running, cancelling it is the only choice.
        assertEquals(menu(activity, R.string.audio_context_menu_cancel_download), titles(longPress(row(list, 0))));
        cache.setStatus(url, CacheItem.Status.STREAMING);
        // A progress of 5000 is shown as 0:05, which is five seconds.
        cache.setProgress(url, 5000);
        AppHost.await("saved position shown", () -> "0:05".equals(text(row(list, 0), R.id.row_progress)));
        assertEquals(menu(activity, R.string.audio_context_menu_download, R.string.audio_context_menu_rewind),
                titles(longPress(row(list, 0))));
        choose(activity, longPress(row(list, 0)), R.string.audio_context_menu_rewind);
        // Rewinding from the menu resets the saved progress to 0.
        assertEquals(0, cache.getProgress(url));

        // The status goes back to NONE so a real download can run from the menu.
        cache.setStatus(url, CacheItem.Status.NONE);
        choose(activity, longPress(row(list, 0)), R.string.audio_context_menu_download);
        AppHost.await("downloaded", () -> cache.isReady(url));
        choose(activity, longPress(row(list, 0)), R.string.audio_context_menu_play);
        AppHost.await("playing the download", () -> player.isPlaying() && player.isPlayingCached());
        // After one second of playing the cached copy, the menu offers pause, stop, rewind and
        // delete.
        idle(1);
        assertEquals(menu(activity, R.string.audio_context_menu_pause, R.string.audio_context_menu_stop,
                R.string.audio_context_menu_rewind, R.string.audio_context_menu_delete), titles(longPress(row(list, 0))));
    }

    @Test
    public void returningToTheListBringsCacheStatusesInStep() {
        ActivityController<Podcast7038> screen = Robolectric.buildActivity(Podcast7038.class).setup();
        RecyclerView list = openList(screen.get());
        AudioCacheService cache = AppHost.service(AudioCacheService.class).get();
        AudioService player = AppHost.service(AudioService.class).get();
        String url = ((TrackListAdapter) list.getAdapter()).getItem(1).url;
        choose(screen.get(), longPress(row(list, 1)), R.string.audio_context_menu_download);
        AppHost.await("downloaded", () -> cache.isReady(url));
        choose(screen.get(), longPress(row(list, 0)), R.string.audio_context_menu_stream);
        AppHost.await("playing", player::isPlaying);
        // The screen is stopped while the cached file is deleted behind the cache service's back.
        screen.pause().stop();
        assertTrue(new File(cache.getFilePath(url)).delete());
        screen.restart().start().resume();
        // On return, row 0 shows STREAMING for the track still playing and row 1 shows no status,
        // since its file is gone.
        AppHost.await("statuses in step", () -> status(screen.get(), CacheItem.Status.STREAMING).equals(text(row(list, 0), R.id.row_status))
                && text(row(list, 1), R.id.row_status).isEmpty());
        assertTrue(titles(longPress(row(list, 1))).contains(screen.get().getString(R.string.audio_context_menu_download)));
    }

    /**
     * Resolves the string ids in the order given, to compare with `titles`, which keeps menu
     * order.
     */
    static List<String> menu(Context context, int... titles) {
        List<String> list = new ArrayList<>();
        for (int title : titles) {
            list.add(context.getString(title));
        }
        return list;
    }

    static void complete(AudioService player) {
        // Reads the player's private `MediaPlayer` and fires its completion listener, as if the
        // track had ended.
        shadowOf((MediaPlayer) field(player, "player")).invokeCompletionListener();
    }

    /** Lets the clock run on, as playback goes on. */
    static void idle(int seconds) {
        // Advances Robolectric's main-looper clock, then passes through `AppHost.await` with a
        // condition that is met at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        AppHost.await("idle", () -> true);
    }

    /** The playing mark of a row: its icon, or 0 when hidden. */
    static int mark(View row) {
        ImageView view = row.findViewById(R.id.row_playing);
        // The shadow drawable gives the resource id it was created from, which is what the tests
        // compare with.
        return view.getVisibility() == View.VISIBLE ? shadowOf(view.getDrawable()).getCreatedFromResId() : 0;
    }

    static String status(Context context, CacheItem.Status status) {
        return status.getLabel(context);
    }

    /** A server on localhost that sends the start of a file and holds the rest until closed. */
    static final class SlowServer implements AutoCloseable {
        /**
         * A free port on loopback only, with a backlog of one.
         */
        private final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        /**
         * `client` and `requested` are written on the server thread and read on the test thread,
         * hence `volatile`.
         */
        private volatile Socket client;
        volatile boolean requested;

        SlowServer() throws IOException {
            new Thread(() -> {
                try {
                    // Accepts a single connection.
                    client = socket.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    // Reads request lines up to the empty line that ends the headers.
                    while (!in.readLine().isEmpty()) {
                        // The request headers.
                    }
                    // An HTTP/1.0 reply with no length, then 1000 zero bytes. The connection is
                    // held open, so the client keeps waiting for more.
                    client.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n\r\n".getBytes());
                    client.getOutputStream().write(new byte[1000]);
                    client.getOutputStream().flush();
                    // Set only after the first bytes are flushed, so a waiting test knows the
                    // download has begun.
                    requested = true;
                } catch (IOException e) {
                    // Closed.
                }
            }).start();
        }

        String url() {
            return "http://localhost:" + socket.getLocalPort() + "/slow.mp3";
        }

        @Override
        public void close() throws IOException {
            // `client` is still null when no request has come in.
            if (client != null) {
                client.close();
            }
            socket.close();
        }
    }

    // ---- helpers shared with PodcastEpisodeTest and PodcastPartsTest ----

    /** Waits until the list shows its three episodes and both services are bound. */
    static RecyclerView openList(Podcast7038 activity) {
        // Waits for exactly three rows and for the screen's private cache and player fields to be
        // bound.
        RecyclerView list = activity.findViewById(R.id.recycler);
        AppHost.await("episode rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3
                && field(activity, "audioCache") != null && field(activity, "audioService") != null);
        return list;
    }

    static Object field(Object owner, String name) {
        try {
            // `getDeclaredField` searches only the owner's own class, not its superclasses.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    /** The row view at a position, laid out as on screen. */
    static View row(RecyclerView list, int position) {
        // Measuring and laying out the list at a fixed size makes it create the row views before
        // they are looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of a view that is shown, else "". */
    static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // A hidden view reads as an empty string, so tests can check that a text is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** The context menu a long press on the view opens. */
    static ContextMenu longPress(View view) {
        try {
            // Builds the platform's internal context-menu class by reflection, since `ContextMenu`
            // is only an interface.
            ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                    .getConstructor(Context.class).newInstance(view.getContext());
            // `createContextMenu` has the view and its listeners fill the menu, as a long press
            // would.
            view.createContextMenu(menu);
            return menu;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Only visible items are listed, in menu order.
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    /** Picks the context item with the title, as a user does. */
    static void choose(Activity activity, Menu menu, int titleRes) {
        String title = activity.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            // `contentEquals` compares the string with the item's `CharSequence` title.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                // The choice goes through the activity's own handler, as a tap would.
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // When the title is absent, the visible titles are listed to show what was offered.
        throw new AssertionError(title + " not in " + titles(menu));
    }

    /** The toolbar's options menu item, after the screen has prepared its menu. */
    static MenuItem option(Activity activity, int id) {
        // Invalidating and then waiting lets the screen prepare its menu again, so item visibility
        // reflects the current state.
        activity.invalidateOptionsMenu();
        AppHost.await("menu", () -> true);
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Records the actions of the local broadcasts. */
    static List<String> record(String... actions) {
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent's categories must all appear in the filter, so broadcasts that carry the
        // default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Actions are kept in arrival order, so tests can compare the whole list.
                seen.add(intent.getAction());
            }
        }, filter);
        return seen;
    }
}
