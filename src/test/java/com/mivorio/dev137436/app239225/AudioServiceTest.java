/*
 * Robolectric tests that drive the audio player service the way the screens do. setUp makes every
 * shadowed media player report a one-minute track and records each data source it opens. It also
 * registers a cache map, listens for the state and now-playing-text local broadcasts, binds the
 * service and gives it a three-track list. Each test starts the service with play, pause, next,
 * previous or stop intents through send, then waits with playing for the expected track. The
 * assertions read the service's getters, the broadcasts collected in heard, the recorded sources
 * and the cache's saved progress.
 */
package com.mivorio.dev137436.app239225;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The player service driven as the screens drive it: bound, handed a list, started with intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PKG = "com.mivorio.dev137436.app239225.";
    private static final String URL = "http://localhost:8089/audio/episode";
    private final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Holds one string per broadcast in arrival order: the STATE extra, or the now-playing text
     * when the broadcast has no STATE.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Every data source handed to a shadowed media player, in order; tests compare the last
     * entries to tell whether a cached file or a URL was opened.
     */
    private final List<DataSource> sources = new ArrayList<>();
    private AudioCacheMap cache;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // Every source gets a 60000 ms duration and no preparation delay, so idling the looper for
        // 60 seconds plays a track to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        cache = new AudioCacheMap(100, null);
        // The tests pin items and read saved positions through this same map, so the service must
        // use the cache registered under this name.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        IntentFilter filter = new IntentFilter(PKG + "broadcast.STATE_CHANGED");
        filter.addAction(PKG + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        // A filter must hold every category an intent carries, so adding the default category lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(PKG + "extra.STATE");
                heard.add(state != null ? state : intent.getStringExtra(PKG + "extra.NOW_PLAYING_TEXT"));
            }
        }, filter);
        // The screens bind with the START action and take the service from the LocalBinder.
        ctx.bindService(new Intent(PKG + "audio.action.START", null, ctx, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((LocalBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Binding completes asynchronously, so nothing below may touch service until the
        // connection has stored it.
        AppHost.await("bound player", () -> service != null);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ctx);
        expander.name = "Podcast7038/podcast_playlist_0";
        expander.ownerClassName = PKG + "Podcast7038_Episode";
        service.setPlaylist(expander.addTracks(new String[]{URL + "1.mp3", URL + "2.mp3", URL + "3.mp3"},
                new String[]{"One", "Two", "Three"}, new String[]{"", "", ""}, new String[]{"file", "file", "file"}).build());
        service.playerType = 2;
        service.setActive(true);
    }

    /** Starts the service with an action, as the screens' buttons and context menu do. */
    private void send(String action, int trackIndex) {
        send(action, trackIndex, -1);
    }

    /**
     * A negative trackIndex or seekTo leaves that extra off the intent, as the buttons without a
     * track choice do.
     */
    private void send(String action, int trackIndex, int seekTo) {
        Intent intent = new Intent(action, null, ctx, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(PKG + "extra.TRACK_INDEX", trackIndex);
        }
        if (seekTo >= 0) {
            intent.putExtra(PKG + "extra.SEEK_TO", seekTo);
        }
        ctx.startService(intent);
        // Running the queued service starts and idling the main looper lets onStartCommand and its
        // posted work finish before the caller asserts.
        AppHost.runServices();
        idleMainLooper();
    }

    private void playing(int trackIndex) {
        // Both conditions are needed because a stale isPlaying from the previous track would
        // otherwise pass before the switch happens.
        AppHost.await("track " + trackIndex + " playing", () -> service.isPlaying() && service.trackIndex == trackIndex);
    }

    @Test
    public void playingATrackBroadcastsPlayingAndItsTitle() {
        send(service.getPlayAction(), 1);
        playing(1);
        assertEquals("Two", service.getNowPlayingText());
        assertTrue(heard.toString(), heard.contains("Playing") && heard.contains("Two"));
        // The foreground notification opens the list's owning screen.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(PKG + "Podcast7038_Episode", shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pauseStopNextAndPreviousActOnTheCurrentTrack() {
        send(service.getPlayAction(), 0);
        playing(0);
        // Advancing the clock 5500 ms moves the shadow player to 5500. The pause then stores that
        // position for track one's URL, and the next play of the same track resumes there.
        idleMainLooper(5500, TimeUnit.MILLISECONDS);
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(5500, cache.getProgress(URL + "1.mp3"));
        send(service.getPlayAction(), 0);
        playing(0);
        assertEquals(5500, service.getPosition());
        send(service.getNextAction(), -1);
        playing(1);
        assertEquals("Two", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        playing(0);
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(ctx.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(ctx.getString(R.string.no_track), heard.get(heard.size() - 1));
        // The stop leaves position zero behind, so reaching 7000 shows the SEEK_TO extra was
        // applied on start.
        send(service.getPlayAction(), 1, 7000);
        playing(1);
        assertEquals("a play starts at SEEK_TO", 7000, service.getPosition());
    }

    @Test
    public void aTrackThatEndsAdvancesByTheRepeatMode() {
        // Index 2 is the last track, and 60 seconds of looper time run it to its end.
        send(service.getPlayAction(), 2);
        playing(2);
        idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue("OFF stops after the last track", service.isStopped());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        playing(2);
        // ALL_TRACKS wraps from the last index back to 0.
        idleMainLooper(60, TimeUnit.SECONDS);
        playing(0);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idleMainLooper(60, TimeUnit.SECONDS);
        playing(0);
        // The last three sources must be track three, then track one twice, because ONE_TRACK
        // reopens the same file.
        DataSource one = DataSource.toDataSource(URL + "1.mp3");
        assertEquals("track 1 started again", Arrays.asList(DataSource.toDataSource(URL + "3.mp3"), one, one),
                sources.subList(sources.size() - 3, sources.size()));
    }

    @Test
    public void aDownloadedItemPlaysFromItsCachedFile() {
        // Pinning makes the first item count as downloaded. Its data source is the cache file
        // path, while the unpinned second item streams from its URL.
        cache.setPinned(URL + "1.mp3", true);
        send(service.getPlayAction(), 0);
        playing(0);
        assertTrue(service.isPlayingCached());
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(cache.getFilePath(URL + "1.mp3")), sources.get(sources.size() - 1));
        send(service.getNextAction(), -1);
        playing(1);
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(URL + "2.mp3"), sources.get(sources.size() - 1));
    }

    /** A play intent for a list the service does not hold (the download-then-play intent) loads it first. */
    @Test
    public void aPlayForAnotherListLoadsItThroughItsManager() throws Exception {
        // The saved list has a different id from the bound list and is written to the podcast
        // manager's file. The service has to load it before it can play it.
        Playlist saved = new Playlist.PlaylistExpander(ctx).addTracks(new String[]{URL + "3.mp3", URL + "2.mp3"},
                new String[]{"Three", "Two"}, new String[]{"", ""}, new String[]{"file", "file"}).build();
        saved.id = "Podcast7038/podcast_playlist_1";
        new Playlist.PlaylistStore(saved).write(ctx, "Podcast7038_playlist.json");
        PendingIntent play = Podcast7038.createPlayPendingIntent(ctx, saved, 0, "Two", 77);
        play.send();
        AppHost.await("list loaded and played", () -> service.isPlaying());
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("Two", service.getNowPlayingText());
        // "Two" is at index 1 of the saved list, so the index and the text agree with the pending
        // intent's title.
        assertEquals(1, service.trackIndex);
    }
}
