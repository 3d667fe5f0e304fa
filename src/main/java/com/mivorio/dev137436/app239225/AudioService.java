package com.mivorio.dev137436.app239225;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays a playlist's items with MediaPlayer: from the audio cache's file when the item is
 * downloaded, streamed otherwise. Screens start it with the actions named by the getters below and
 * bind to it through LocalBinder; it reports through local broadcasts, keeps each item's play
 * position in the audio cache, and runs in the foreground with a notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.mivorio.dev137436.app239225.audio.action.";
    private static final String EXTRA = "com.mivorio.dev137436.app239225.extra.";
    private static final String BROADCAST = "com.mivorio.dev137436.app239225.broadcast.";
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    /** The running service, which the playlist managers' hooks reach. Main thread only. */
    private static AudioService instance;

    public int playerType;
    public int trackIndex = -1;
    public State currentState = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared, cached, active = true;
    private int seekOnPrepare;
    /** A PLAY for a list this service does not hold waits here until the manager loads it. */
    private String pendingPlaylistId, pendingTitle;
    private int pendingIndex, pendingSeek;
    private PendingIntent pendingLoad;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            savePosition();
            broadcastPosition();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (intent != null && intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        }
        if (getPlayAction().equals(action)) {
            handlePlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex(), -1);
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                startTrack(playlist.getCurrentIndex(), -1);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * PLAY for a list the service does not hold (PLAYLIST_ID) asks the manager to load it through
     * PLAYLIST_LOAD_INTENT and plays once {@link #onPlaylistLoaded} hands it over.
     */
    private void handlePlay(Intent intent) {
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1);
        int seek = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        String title = intent.getStringExtra(EXTRA + "TITLE");
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            pendingPlaylistId = id;
            pendingIndex = index;
            pendingSeek = seek;
            pendingTitle = title;
            pendingLoad = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            requestPendingPlaylist();
        } else {
            play(index, seek, title);
        }
    }

    private void requestPendingPlaylist() {
        try {
            if (pendingLoad != null) {
                pendingLoad.send();
            }
        } catch (PendingIntent.CanceledException e) {
            pendingPlaylistId = null;
        }
    }

    private void adoptPendingPlaylist(Playlist list) {
        if (list != null && list.id != null && list.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setPlaylist(list);
            play(pendingIndex, pendingSeek, pendingTitle);
        }
    }

    /**
     * Plays the item at index (or the item with the given title, when the list has moved it),
     * from seek ms; the current item, when paused, is resumed. A list with no current item
     * (index -1) starts at its first item.
     */
    private void play(int index, int seek, String title) {
        if (playlist == null) {
            return;
        }
        index = Math.max(index, 0);
        AudioItem item = playlist.getItem(index);
        if (title != null && (item == null || !title.equals(item.title))) {
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    index = i;
                    item = playlist.getItem(i);
                    break;
                }
            }
        }
        if (item == null) {
            return;
        }
        if (index == trackIndex && item.isSameAs(currentItem) && currentState != State.Stopped) {
            if (prepared && seek >= 0) {
                seekTo(seek);
            }
            if (prepared && currentState == State.Paused) {
                player.start();
                setState(State.Playing);
            }
        } else {
            startTrack(index, seek);
        }
    }

    /** Starts the item at index from seek ms, or from its saved position when seek is -1. */
    private void startTrack(int index, int seek) {
        releasePlayer();
        if (currentState != State.Stopped) {
            setCacheStatus(State.Stopped);
        }
        playlist.setCurrentIndex(index);
        trackIndex = index;
        currentItem = playlist.getItem(index);
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        cached = cache != null && cache.isReady(currentItem.url);
        if (seek < 0 && cache != null && !currentItem.type.isLiveStream()) {
            seek = cache.getProgress(currentItem.url);
        }
        seekOnPrepare = seek;
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // MediaPlayer seeks asynchronously: the new position is kept and sent once it is reached.
        player.setOnSeekCompleteListener(mp -> {
            savePosition();
            broadcastPosition();
        });
        try {
            if (cached) {
                player.setDataSource(cache.getFilePath(currentItem.url));
            } else if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(TextUtils.isEmpty(folder) ? currentItem.url : folder + "/" + currentItem.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(currentItem.url);
            }
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (seekOnPrepare > 0) {
            mp.seekTo(seekOnPrepare);
        }
        if (active) {
            mp.start();
            setState(State.Playing);
        } else {
            setState(State.Paused);
        }
    }

    /** At the end of an item its saved position goes back to 0 and the list moves on by its modes. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        prepared = false;
        releasePlayer();
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache != null && !currentItem.type.isLiveStream()) {
            cache.setProgress(currentItem.url, 0);
        }
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex(), -1);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void fail() {
        String title = currentItem != null ? currentItem.title : null;
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.player_error, title != null ? title : "")));
    }

    private void pause() {
        if (currentState == State.Playing) {
            player.pause();
            savePosition();
            broadcastPosition();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        stopSelf();
    }

    /** Saves the position of the item being released and frees the player. */
    private void releasePlayer() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            savePosition();
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** Keeps the current item's position in the audio cache, where a later play resumes from. */
    private void savePosition() {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        int position = getPosition();
        if (cache != null && position >= 0 && !currentItem.type.isLiveStream()) {
            cache.setProgress(currentItem.url, position);
        }
    }

    private void broadcastPosition() {
        int position = getPosition();
        if (position >= 0) {
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "FILE", currentItem.url)
                    .putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    private void setState(State state) {
        currentState = state;
        setCacheStatus(state);
        if (playlist != null) {
            playlist.state = state;
        }
        handler.removeCallbacks(positionTicker);
        if (state == State.Playing) {
            handler.postDelayed(positionTicker, 1000);
        }
        if (state == State.Playing || state == State.Preparing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (state == State.Paused) {
            stopForeground(false);
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType).putExtra(EXTRA + "CURRENT_ITEM", currentItem));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    /**
     * Writes the current item's status in the audio cache, where the screens read it: STREAMING or
     * PLAYING while it plays, PAUSED, or STOPPED. Preparing leaves it as it is.
     */
    private void setCacheStatus(State state) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache != null && currentItem != null && state != State.Preparing) {
            cache.setStatus(currentItem.url, state == State.Paused ? CacheItem.Status.PAUSED
                    : state == State.Stopped ? CacheItem.Status.STOPPED
                    : isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
        }
    }

    /** The player notification; a tap opens the list's owning screen on the current track. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(currentState == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(currentState == State.Paused ? R.string.player_notification_paused : R.string.player_notification_playing))
                .setOnlyAlertOnce(true);
        if (playlist != null && playlist.ownerClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true).putExtra("TRACK_INDEX", trackIndex);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Called by a playlist manager on its worker thread with a list it loaded. */
    static void onPlaylistLoaded(final Playlist list) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.adoptPendingPlaylist(list);
                }
            }
        });
    }

    /**
     * Called by a playlist manager with the list as it was before an expansion. The manager saves
     * the expanded list next, so a play waiting for this list asks for it to be loaded again.
     */
    static void onPlaylistExpanded(final Playlist seed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && seed != null && seed.id != null && seed.id.equals(instance.pendingPlaylistId)) {
                    instance.requestPendingPlaylist();
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands the service a list; playback of a different list stops first. */
    public void setPlaylist(Playlist list) {
        if (playlist != null && currentState != State.Stopped && !playlist.isSamePlaylist(list)) {
            stop();
        }
        playlist = list;
        if (list != null) {
            list.state = currentState;
            trackIndex = list.indexOfItem(currentItem);
        }
    }

    /** An active service starts an item once it is prepared; an inactive one leaves it paused. */
    public void setActive(boolean active) {
        this.active = active;
    }

    public int getPlayerType() {
        return playerType;
    }

    public State getState() {
        return currentState;
    }

    public boolean isPlaying() {
        return currentState == State.Playing;
    }

    public boolean isPaused() {
        return currentState == State.Paused;
    }

    public boolean isStopped() {
        return currentState == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** True while a remote item is played over the network rather than from the cache. */
    public boolean isStreaming() {
        return currentState != State.Stopped && !cached && currentItem != null && currentItem.isRemote();
    }

    public boolean isPlayingCached() {
        return currentState != State.Stopped && cached;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The position in ms, or -1 when no item is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length in ms, or -1 when no item is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        } else {
            seekOnPrepare = ms;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current item's title (or url), or R.string.no_track when nothing plays. */
    public String getNowPlayingText() {
        if (currentItem == null || currentState == State.Stopped) {
            return getString(R.string.no_track);
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.url : currentItem.title;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
}
