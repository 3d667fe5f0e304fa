/*
 * Drives the radio screen under Robolectric as a user would. Each test builds Radio84795 through
 * open(), which returns once the list holds three stations and row 0 is bound. The test then taps
 * rows, clicks buttons or picks menu items, and uses AppHost.await to poll the AudioService
 * fetched in setUp until it reaches the expected state before checking the views. Tests on the
 * saved list call leave() and awaitManager(), so the playlist manager has finished writing the
 * list file under the app's files directory before that file is read, rewritten or reopened.
 */
package com.mivorio.dev137436.app239225;

import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * The radio screen, driven as a user drives it: the station list comes from the resource
 * arrays (a stream and a station feed on the stub server) through Radio84795_PlaylistManager, and
 * playback goes through the one AudioService with Robolectric's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    /**
     * Each title is followed by ';', the same form rows() builds, so one string comparison checks
     * every station and their order.
     */
    private static final String STATIONS = "Town FM;Town Jazz;Town Classics;";
    /**
     * Resolved against the app's files directory by listFile(); the save tests read this file and
     * rewrite it between openings.
     */
    private static final String LIST_FILE = "Radio84795_playlist.json";

    private AudioService service;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // Fetched once per test; every await below polls isPlaying, isPaused or isStopped on this
        // instance.
        service = AppHost.service(AudioService.class).get();
    }

    @Test
    public void openingListsTheStations() {
        Radio84795 a = open().get();
        assertEquals(STATIONS, rows(a));
        assertEquals("Radio", a.getSupportActionBar().getTitle());
        // Row 0's description as bound by the adapter; row() scrolls to the row and waits for its
        // view holder first.
        assertEquals("News, talk and music from the town", rowText(a, 0, R.id.row_description));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    /**
     * Drawn as on a device: the toolbar title reads on the bar, and the tinted Play shows its word
     * (the panel through the shape) at 3:1 or better.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theToolbarTitleAndTheTintedPlayReadOnWhatLiesUnder() {
        // Needs NATIVE graphics so that drawing produces real pixels to sample.
        Radio84795 a = open().get();
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        TextView title = null;
        // Keeps the last TextView child of the toolbar; with none, title stays null and the
        // contrast check below throws.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            title = toolbar.getChildAt(i) instanceof TextView ? (TextView) toolbar.getChildAt(i) : title;
        }
        // calculateContrast needs an opaque background, and the cast needs a plain colour
        // background; either failing ends the test with an exception.
        assertTrue(ColorUtils.calculateContrast(title.getCurrentTextColor(), ((ColorDrawable) toolbar.getBackground()).getColor()) >= 3);
        int panel = ((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor();
        View play = a.findViewById(R.id.play);
        // The bitmap is filled with the panel colour before the button is drawn, so see-through
        // parts of the button show the panel as they do on screen.
        Bitmap drawn = Bitmap.createBitmap(play.getWidth(), play.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(drawn);
        canvas.drawColor(panel);
        play.draw(canvas);
        // Scans the middle third of the button's centre row; for a 90 px wide button, x runs from
        // 30 to 59. word counts pixels exactly equal to the panel, where the label cuts through
        // the shape; shape counts pixels at 3:1 or more against the panel.
        int word = 0, shape = 0;
        for (int x = play.getWidth() / 3; x < play.getWidth() * 2 / 3; x++) {
            int pixel = drawn.getPixel(x, play.getHeight() / 2);
            word += pixel == panel ? 1 : 0;
            shape += ColorUtils.calculateContrast(pixel, panel) >= 3 ? 1 : 0;
        }
        // Both counts must be non-zero: at least one sampled pixel shows the label through the
        // shape, and at least one shows the contrasting shape.
        assertTrue("word " + word + ", shape " + shape, word > 0 && shape > 0);
    }

    @Test
    public void tappingAStationPlaysItAndTheControlsShowPlaying() {
        Radio84795 a = open().get();
        tap(a, 1);
        AppHost.await("Town Jazz playing", () -> service.isPlaying());
        // Row 1's stream URL is what the service was given, not just its title.
        assertEquals("http://localhost:8089/radio/station2/stream.mp3", service.getCurrentItem().url);
        assertPlayingShown(a, "Town Jazz", 1);
        // The time follows the player while it plays.
        idleFor(3);
        assertEquals("0:03", text(a, R.id.time_current));
    }

    @Test
    public void pauseAndStopFromTheButtonsAndTheMenu() {
        Radio84795 a = open().get();
        tap(a, 0);
        AppHost.await("playing", () -> service.isPlaying());
        click(a, R.id.pause);
        AppHost.await("paused", () -> service.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        // The time label blinks while paused.
        View time = a.findViewById(R.id.time_current);
        // Samples visibility after half a second and again after another half; the two samples
        // must differ.
        idleFor(0.5);
        int blink = time.getVisibility();
        idleFor(0.5);
        assertNotEquals(blink, time.getVisibility());

        click(a, R.id.play);
        AppHost.await("resumed", () -> service.isPlaying());
        assertPlayingShown(a, "Town FM", 0);
        click(a, R.id.stop);
        AppHost.await("stopped", () -> service.isStopped());
        assertStoppedShown(a);

        // The same stop checked through the options menu path rather than the button.
        tap(a, 2);
        AppHost.await("playing again", () -> service.isPlaying());
        a.onOptionsItemSelected(menuItem(a, R.id.stop));
        AppHost.await("stopped from the menu", () -> service.isStopped());
        assertStoppedShown(a);
    }

    @Test
    public void nextAndPreviousMoveBetweenStations() {
        Radio84795 a = open().get();
        tap(a, 0);
        AppHost.await("playing", () -> service.isPlaying());
        click(a, R.id.next);
        // The title is part of the condition so the await does not pass while the previous station
        // is still playing.
        AppHost.await("next station", () -> service.isPlaying() && service.getCurrentItem().title.equals("Town Jazz"));
        assertPlayingShown(a, "Town Jazz", 1);
        click(a, R.id.prev);
        AppHost.await("previous station", () -> service.isPlaying() && service.getCurrentItem().title.equals("Town FM"));
        assertPlayingShown(a, "Town FM", 0);
    }

    @Test
    public void repeatAndShuffleFromTheMenuAndTheIndicators() {
        Radio84795 a = open().get();
        tap(a, 0);
        AppHost.await("playing", () -> service.isPlaying());

        // Menu items set the mode directly; the indicator below cycles ONE_TRACK, ALL_TRACKS, OFF
        // and back to ONE_TRACK, showing a toast at each step.
        a.onOptionsItemSelected(menuItem(a, R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        a.onOptionsItemSelected(menuItem(a, R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        click(a, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        click(a, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(a, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        a.onOptionsItemSelected(menuItem(a, R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
        // The choice is stored by enum name under REPEAT_MODE, in the preferences file read by
        // audioPreference.
        assertEquals("OFF", audioPreference(a, "REPEAT_MODE"));

        a.onOptionsItemSelected(menuItem(a, R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(a, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(a, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        a.onOptionsItemSelected(menuItem(a, R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        // As with repeat, the shuffle choice is stored by enum name, here under PLAYLIST_MODE.
        assertEquals("SEQUENTIAL", audioPreference(a, "PLAYLIST_MODE"));
    }

    @Test
    public void stationInfoOfAnOnlineServer() {
        Radio84795 a = open().get();
        Dialog d = stationInfo(a, 0);
        // With a song playing on the server, the station title and the song are separated by a
        // blank line.
        assertEquals("Town FM\n\nMorning Show - Local News", dialogText(d, R.id.title_text));
        assertEquals("Server is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Maximum listeners: 100\nBitrate: 128 kbit/s", dialogText(d, R.id.shoutcast_text));
        assertEquals("News, talk and music from the town", dialogText(d, R.id.description_text));
        // The artist line is hidden for a station.
        assertEquals(View.GONE, d.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void stationInfoOfAnOfflineServer() {
        Radio84795 a = open().get();
        Dialog d = stationInfo(a, 2);
        // No song plays, so the title stands alone.
        assertEquals("Town Classics", dialogText(d, R.id.title_text));
        assertEquals("Server is offline\nListeners: 0 (0 unique)\nPeak listeners: 25\n"
                + "Maximum listeners: 200\nBitrate: 96 kbit/s", dialogText(d, R.id.shoutcast_text));
    }

    @Test
    public void stationInfoWithoutAStatusPageShowsTheTitleAlone() {
        Radio84795 a = open().get();
        // A station on a server that has no status page.
        adapter(a).getItem(1).url = "http://localhost:8089/radio/nostatus/stream.mp3";
        Dialog d = stationInfo(a, 1);
        assertEquals("Town Jazz", dialogText(d, R.id.title_text));
        assertEquals(View.GONE, d.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void theListIsExpandedSavedLoadedAgainAndRefreshed() throws Exception {
        // leave() asserts the list reached SAVED, so the file exists before it is rewritten.
        leave(open());
        // Mark the saved copy, so that the next opening shows whether it was read.
        Files.write(listFile().toPath(), readList().replace("Town Jazz", "Town Jazz (saved)").getBytes("UTF-8"));

        Radio84795 a = open().get();
        // Only row 1 carries the mark, which shows that this opening read the saved file instead
        // of expanding the list anew.
        assertEquals("Town FM;Town Jazz (saved);Town Classics;", rows(a));

        MenuItem refresh = menuItem(a, R.id.refresh);
        a.onOptionsItemSelected(refresh);
        // The refresh item expands its action view as a spinner while the list is expanding.
        assertTrue("spinner while expanding", refresh.isActionViewExpanded());
        AppHost.await("expanded anew", () -> rows(a).equals(STATIONS));
        AppHost.await("spinner hidden", () -> !refresh.isActionViewExpanded());
        // A successful refresh ends with the list saved again, without the mark.
        AppHost.await("saved", () -> Radio84795_PlaylistManager.readStatus(a) == LoadStatus.SAVED
                && readList().contains("\"Town Jazz\""));
    }

    /** A saved copy older than a day is expanded anew. */
    @Test
    public void aStaleSavedListIsExpandedAnew() throws Exception {
        leave(open());
        JSONObject list = new JSONObject(readList().replace("Town Jazz", "Town Jazz (saved)"));
        // 25 hours back is just past the one day after which a saved copy is ignored.
        list.put("timestamp", System.currentTimeMillis() - 25 * DateUtils.HOUR_IN_MILLIS);
        Files.write(listFile().toPath(), list.toString().getBytes("UTF-8"));
        assertEquals(STATIONS, rows(open().get()));
        // The fresh expansion is saved over the stale copy.
        AppHost.await("saved anew", () -> readList().contains("\"Town Jazz\""));
    }

    @Test
    public void theListAndScrollPositionSurviveLeavingAndReopening() throws Exception {
        ActivityController<Radio84795> c = open();
        Radio84795 a = c.get();
        tap(a, 1);
        AppHost.await("playing", () -> service.isPlaying());
        // Idling the main looper lets the scroll and layout run before the position is read.
        a.recyclerView.scrollToPosition(2);
        idleMainLooper();
        int first = a.layoutManager.findFirstCompletelyVisibleItemPosition();
        assertTrue("scrolled", first > 0);

        // Away and back to the same screen: the list is loaded again.
        AudioItem shown = adapter(a).getItem(0);
        // awaitManager makes sure the save triggered by stopping has finished before the screen
        // restarts.
        c.pause().stop();
        awaitManager();
        c.restart().resume();
        AppHost.await("reloaded", () -> adapter(a).getItem(0) != shown);
        assertEquals(STATIONS, rows(a));
        assertEquals(first, a.layoutManager.findFirstCompletelyVisibleItemPosition());
        assertPlayingShown(a, "Town Jazz", 1);
        leave(c);

        // A new screen.
        Radio84795 b = open().get();
        assertEquals(STATIONS, rows(b));
        // Awaited, because the new screen loads its list and restores the scroll only after open()
        // returns.
        AppHost.await("scroll restored", () -> b.layoutManager.findFirstCompletelyVisibleItemPosition() == first);
        assertPlayingShown(b, "Town Jazz", 1);
    }

    /**
     * Playback of another screen's list leaves these controls alone: next and previous then only
     * pick a station, which Play starts.
     */
    @Test
    public void anotherListPlayingLeavesTheControlsAlone() {
        Radio84795 a = open().get();
        // A one-track list under other ids, set on the service and started by intent at track 0,
        // so the service plays a list the screen did not build.
        Playlist other = new Playlist.PlaylistExpander("other", "Other").addTracks(
                new String[]{"http://localhost:8089/audio/episode1.mp3"}, new String[]{"Episode 1"},
                new String[]{""}, new String[]{"remote"}).build();
        service.setPlaylist(other);
        a.startService(new Intent(service.getPlayAction(), null, a, AudioService.class)
                .putExtra("com.mivorio.dev137436.app239225.extra.TRACK_INDEX", 0));
        AppHost.await("other list playing", () -> service.isPlaying());
        // The screen's controls stay stopped and the title stays empty while the other list plays.
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals("", text(a, R.id.track_title));

        // Running services and idling lets the two clicks be handled; the service still plays
        // Episode 1, so next only moved the screen's selection.
        click(a, R.id.next);
        click(a, R.id.next);
        AppHost.runServices();
        idleMainLooper();
        assertEquals("Episode 1", service.getCurrentItem().title);
        // After the two nexts, Play starts the picked station, Town Jazz in row 1.
        click(a, R.id.play);
        AppHost.await("picked station playing", () -> service.isPlaying() && service.getCurrentItem().title.equals("Town Jazz"));
        assertPlayingShown(a, "Town Jazz", 1);
    }

    @Test
    public void aStationThatCannotBePlayedShowsTheError() {
        // Robolectric's MediaPlayer throws this IOException when it is given row 2's stream URL.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8089/radio/station3/stream.mp3"),
                new IOException("unreachable"));
        Radio84795 a = open().get();
        tap(a, 2);
        AppHost.await("error shown", () -> text(a, R.id.track_title).equals("Unable to play Town Classics"));
        // The failed start leaves the service stopped and Play visible again.
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    /** A failed refresh stops the spinner; other manager errors leave it. */
    @Test
    public void onlyAFailedExpansionStopsTheRefreshSpinner() {
        Radio84795 a = open().get();
        MenuItem refresh = menuItem(a, R.id.refresh);
        a.onOptionsItemSelected(refresh);
        // ERROR_SAVING leaves the spinner; only ERROR_EXPANDING collapses it.
        managerError(a, "ERROR_SAVING");
        assertTrue(refresh.isActionViewExpanded());
        managerError(a, "ERROR_EXPANDING");
        assertFalse(refresh.isActionViewExpanded());
    }

    // ---- helpers ----

    private static ActivityController<Radio84795> open() {
        // setup() runs create, start and resume; the await then holds until all three stations are
        // in the adapter and row 0 has a view holder, so callers can touch rows at once.
        ActivityController<Radio84795> c = Robolectric.buildActivity(Radio84795.class).setup();
        RecyclerView list = c.get().recyclerView;
        AppHost.await("stations", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3
                && list.findViewHolderForAdapterPosition(0) != null);
        return c;
    }

    /** Leaves the screen for good; the list is saved on the way out. */
    private static void leave(ActivityController<Radio84795> c) throws Exception {
        // Stopping triggers the save; the state is checked as SAVED before destroy, so later
        // openings can read the file.
        c.pause().stop();
        awaitManager();
        assertEquals(LoadStatus.SAVED, Radio84795_PlaylistManager.readStatus(c.get()));
        c.destroy();
    }

    /** Waits until the playlist manager has handled every request sent so far (a marker queued behind them). */
    private static void awaitManager() throws Exception {
        // runServices delivers queued service intents first. The marker is then posted on
        // IntentService's private handler, which handles messages in order, so done becomes true
        // only after every earlier request.
        AppHost.runServices();
        Field serviceHandler = IntentService.class.getDeclaredField("mServiceHandler");
        serviceHandler.setAccessible(true);
        AtomicBoolean done = new AtomicBoolean();
        ((Handler) serviceHandler.get(AppHost.service(Radio84795_PlaylistManager.class).get())).post(() -> done.set(true));
        AppHost.await("playlist manager done", done::get);
    }

    private static File listFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), LIST_FILE);
    }

    private static String readList() {
        try {
            return new String(Files.readAllBytes(listFile().toPath()), "UTF-8");
        } catch (IOException e) {
            // A missing or unreadable file reads as empty, so awaits that look for text in it keep
            // polling instead of failing.
            return "";
        }
    }

    private static TrackListAdapter adapter(Radio84795 a) {
        return (TrackListAdapter) a.recyclerView.getAdapter();
    }

    private static String rows(Radio84795 a) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter(a).getItemCount(); i++) {
            // Three stations give "Town FM;Town Jazz;Town Classics;".
            s.append(adapter(a).getItem(i).title).append(';');
        }
        return s.toString();
    }

    private static View row(Radio84795 a, int i) {
        // RecyclerView binds holders only for laid-out positions, so the list scrolls to the row
        // and waits for its holder to appear.
        a.recyclerView.scrollToPosition(i);
        AppHost.await("row " + i, () -> a.recyclerView.findViewHolderForAdapterPosition(i) != null);
        return a.recyclerView.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String rowText(Radio84795 a, int i, int id) {
        return ((TextView) row(a, i).findViewById(id)).getText().toString();
    }

    private static void tap(Radio84795 a, int i) {
        row(a, i).performClick();
    }

    private static void click(Radio84795 a, int id) {
        a.findViewById(id).performClick();
    }

    private static String text(Radio84795 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static MenuItem menuItem(Radio84795 a, int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static String audioPreference(Radio84795 a, String key) {
        return a.getSharedPreferences("com.mivorio.dev137436.app239225.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    private static void idleFor(double seconds) {
        // Seconds become whole milliseconds; for example, 0.5 gives 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    private void assertPlayingShown(Radio84795 a, String title, int row) {
        // Waits until the title, the Pause button and the row's playing marker all show, then
        // requires Play to be hidden.
        AppHost.await(title + " shown", () -> text(a, R.id.track_title).equals(title)
                && a.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && row(a, row).findViewById(R.id.row_playing).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
    }

    private static void assertStoppedShown(Radio84795 a) {
        AppHost.await("stop shown", () -> a.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        assertEquals("", text(a, R.id.track_title));
        // A stop resets the time label and empties the title.
        assertEquals("0:00", text(a, R.id.time_current));
    }

    /** Long-presses the row and picks "Station info"; returns the info dialog once it shows. */
    private static Dialog stationInfo(Radio84795 a, int i) {
        // Filling a ContextMenuBuilder from the row gives the same items a long press would show.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, i).createContextMenu(menu);
        MenuItem info = menu.getItem(0);
        assertEquals("Station info", info.getTitle());
        a.onContextItemSelected(info);
        // Waits for both the screen's showingTrackInfo flag and the latest dialog to be showing,
        // because the dialog appears only after the status is read.
        AppHost.await("station info", () -> a.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog d, int id) {
        TextView view = d.findViewById(id);
        // A hidden view gives null, so comparing it with expected text fails instead of matching
        // stale text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void managerError(Radio84795 a, String status) {
        // Uses the action, category and status extra the screen's receiver listens for; idling the
        // main looper delivers the local broadcast before the spinner is checked.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("com.mivorio.dev137436.app239225.Radio84795.PlaylistManager.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.STATUS", status));
        idleMainLooper();
    }
}
