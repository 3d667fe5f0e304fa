/*
 * Shows one podcast episode from the shared loaded playlist and drives its playback and offline
 * caching through two bound services, an audio playback service and an audio cache service.
 * onStart loads the playlist, shows the track, binds both services and registers three local
 * broadcast receivers. onStop saves the cache, unbinds and unregisters them, so the screen reacts
 * to service events only between those two calls. showTrack is the central refresh: it fills the
 * text views, then pulls cache status, stored progress, menu visibility and playback state. Clicks
 * and menu items route into playEpisode, pausePlayback or cache service calls, with plain
 * startService intents as a fallback when the cache service is not bound.
 */
package com.mivorio.dev137436.app239225;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Every playback check compares the shown trackIndex against the audio service's playlist and
 * track. The cache service is keyed by the shown item's url, which getCurrentFile returns.
 */
public class Podcast7038_Episode extends MivorioActivity {
    /**
     * Position of the parent class name inside one of the two class-name resource arrays, or -1
     * when onCreate's search finds no match.
     */
    int parentClassIndex = -1;
    /**
     * Index into playlist of the episode on screen; -1 means nothing is shown yet. It is saved
     * under "Track" and compared with the service's trackIndex to decide whether this screen is
     * showing the playing episode.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true, the item is pinned to the
     * toolbar with a share icon.
     */
    private boolean showShare = false;
    private Playlist playlist;
    /**
     * The three receiver fields stay null while stopped; onStart creates and registers each only
     * when null, and onStop unregisters and nulls them again.
     */
    private FileDownloaderReceiver downloadReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * "Bound" is set in onServiceConnected and "binding" as soon as bindService is called.
     * Together they stop onStart from binding twice and tell onStop whether unbindService is
     * needed.
     */
    private boolean audioServiceBound, audioServiceBinding;
    private boolean audioCacheBound, audioCacheBinding;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Menu items are cached when the options menu is created and stay null before that, so every
     * visibility update checks them for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem, cancelDownloadItem, deleteItem;
    private TextView statusText;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private SeekBar seekBar;
    /**
     * Mode used by the play button and the context "play" item; onStart replaces this initial
     * STREAM value with the preference on each start.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Runs the delayed status restore that follows a cache deletion broadcast.
     */
    private final Handler handler = new Handler();
    private View controlsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on each blink tick so that the current-time text alternates between shown and
     * hidden.
     */
    private boolean blinkVisible;
    /**
     * Static flag that gates the download items in onPrepareOptionsMenu and the download entries
     * of the context menu.
     */
    private static boolean downloadEnabled = true;
    private ProgressBar downloadProgress;
    /**
     * Tint for the play and pause icons and for the time, status, track and date texts;
     * applyThemeColor overwrites it once a color is resolved.
     */
    private int themeColor = -536870913;
    private int toolbarColor;
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Both listeners are kept as fields so updateControls can switch the whole controls area
     * between play and pause handling.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Toggles the current time text on and off while playback is paused
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // timeCurrentText is looked up lazily by setCurrentTime, so a tick that fires before
            // that lookup does nothing.
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipping after applying makes the next tick do the opposite: visible, then
                // hidden, then visible again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast7038_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager must exist before onStart, which registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast7038_activity_title);
        // The controls layout is inflated into the music_controls stub. With NO_ID as the inflated
        // id, the inflated root keeps the id from its own layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation yields no view, the stub is hidden instead of leaving an empty
            // placeholder.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons and the surrounding controls view each open the context menu
        // on long press. That menu is built from the current cache and playback state in
        // onCreateContextMenu.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }
        // The search runs once per instance. It prefixes each entry of the two class arrays with
        // the package name and compares the result with the Podcast7038 class name. The labeled
        // break leaves both loops at the first match. Only the index inside the matching array is
        // kept, not which array held it.
        if (parentClassIndex == -1) {
            int[] preListClassArrays = { R.array.activity_000_classes,
                    R.array.hidden_activity_classes };
            int foundIndex = -1;
            search:
            for (int index = 0; index < preListClassArrays.length; index++) {
                String[] allClasses = getResources().getStringArray(preListClassArrays[index]);
                String packagePrefix = getPackageName() + ".";
                for (int i = 0, length = allClasses.length; i < length; i++) {
                    if ("com.mivorio.dev137436.app239225.Podcast7038".equals(packagePrefix + allClasses[i])) {
                        foundIndex = i;
                        break search;
                    }
                }
            }
            parentClassIndex = foundIndex;
        }
        // Restores the shown index from the state saved in onSaveInstanceState. onStart shows that
        // track again once it has loaded the shared playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast7038_PlaylistManager.getLoadedPlaylist();
                showTrack(trackIndex);
            }
        }

        // The ad goes into the content ad layout; onDelayedAdLoad repeats the same call for the
        // same layout.
        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        ActivityTracker.loadAd(this, adLayout);

        // While this screen is in front, the hardware volume keys adjust the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing -1 asks applyThemeColor to take the text color from the toolbar theme attribute
        // rather than from an explicit color.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ActivityTracker.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Only the first of the two arrays searched in onCreate is reported as the parent class
        // list.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker, queried with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A new intent replaces the stored one, so a later onStart reading getIntent sees it. A fresh
     * shared playlist, if one is loaded, replaces the held one. The track changes only when the
     * intent carries TRACK_INDEX; a missing extra gives -1 and keeps the current track.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist loaded = Podcast7038_PlaylistManager.getLoadedPlaylist();
            if (loaded != null) {
                playlist = loaded;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    /**
     * The "go to current track" item is shown only when the service is bound, a track is shown,
     * this playlist is the one the service holds, and the playlist's current index is a different
     * track. The menu is invalidated only when visibility actually changes, which avoids
     * rebuilding the menu on every showTrack.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean wasVisible = gotoTrackItem.isVisible();
            boolean isVisible = audioService != null
                    && trackIndex != -1
                    && isPlaylistActive()
                    && !isCurrentTrack();
            if (wasVisible != isVisible) {
                gotoTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // finish is called before the base handling, so the screen closes even when the base class
        // would handle back in another way.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The shared loaded playlist is picked up only when none is held yet. A restored
        // trackIndex wins over the intent's TRACK_INDEX, and a -1 extra leaves the screen without
        // a track.
        if (playlist == null) {
            playlist = Podcast7038_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        // Re-reading the preference on every start lets a change made in the preferences screen
        // apply when the user returns.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binding passes player type 2, the same type this screen writes into the service and
        // accepts in STATE_CHANGED broadcasts. The binding flag is set before bindService, so a
        // repeated onStart before the connection arrives does not bind again.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev137436.app239225.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev137436.app239225.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // startService runs before bindService so the cache service keeps running after onStop
        // unbinds; BIND_IMPORTANT raises the binding's priority. When already bound, the cache
        // files are reloaded in the same order as in cacheConnection: set the current file, then
        // merge the Podcast7038 file.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app239225.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent); // Ensure the service is running
            bindService(intent, cacheConnection,
                    Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (audioCacheBound) {
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast7038_cache.dat");
            }
        }
        // Each receiver listens only on the local broadcast manager, with a filter for the actions
        // it handles plus the default category.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app239225.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app239225.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app239225.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app239225.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app239225.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app239225.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app239225.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app239225.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app239225.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app239225.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app239225.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app239225.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app239225.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app239225.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app239225.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev137436.app239225.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app239225.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        // Until the audio service is connected this call does nothing, because updateSeekBar needs
        // audioService; audioConnection calls it again on connection.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved before unbinding, while audioCacheService still refers to the bound
        // service.
        AudioCacheService.saveCache(this, audioCacheService);
        // Both flags are cleared, so the next onStart binds again; the binding flag alone is
        // enough to unbind a connection that never completed.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (audioCacheBound || audioCacheBinding) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }
        // Once unregistered, broadcasts sent while stopped are missed. onStart rebuilds the screen
        // through showTrack and the service callbacks instead.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Clearing these views forces a fresh findViewById on the next use. A null seekBar also
        // stops progressUpdater from reposting itself.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The four items are cached so updateGotoItem and updateOptionsMenu can change visibility
        // without waiting for onPrepareOptionsMenu.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item is visible when the service holds this playlist and the playlist's current
        // index points to another valid track. For example, with 3 playing and 5 shown it is
        // visible; with 5 playing and 5 shown it is hidden.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isCurrentPlaylist
                        && playingTrackIndex != -1
                        && playingTrackIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // An item counts as downloadable when it is remote and its url is not yet ready in the
        // cache. With status QUEUED, download is hidden (canDownload is false) and cancel is
        // shown; with status NONE, download is shown and cancel is hidden. Delete depends only on
        // the file being ready.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadable = currentItem != null && currentItem.isRemote()
                    && !audioCacheService.isReady(currentFile);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isReady(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.stop:
                // The stop request goes through startService, so it reaches the service even
                // without a direct call. It is sent only when the service is playing this
                // playlist.
                if (isPlaylistActive()) {
                    startService(new Intent("com.mivorio.dev137436.app239225.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                }
                return true;
            case R.id.rewind:
                // The service seeks to 0 and the stored progress is reset for the playlist's
                // current item, which is not necessarily the shown one. The seek bar and time text
                // are reset only when the shown track is the one playing.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.goto_current_track: {
                // Jumps the screen to the track the playlist marks as current. A toast explains
                // why nothing happened when there is no current track or no playlist.
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.share: {
                // The share text is "title (details) url". For example, a title "Ep 5" with artist
                // "Jo", an empty album and a parseable date gives "Ep 5 (Jo, <short date>) <url>".
                // An unparseable date is left out, but the parentheses stay once any field is
                // non-empty.
                String shareStr = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String itemTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean artistValid = artist != null && artist.length() > 0;
                        boolean albumValid = album != null && album.length() > 0;
                        boolean dateValid = date != null && date.length() > 0;
                        if (artistValid || albumValid || dateValid) {
                            StringBuilder builder = new StringBuilder();
                            builder.append(itemTitle).append(" (");
                            if (artistValid) {
                                builder.append(artist);
                                if (albumValid) {
                                    builder.append(", ").append(album);
                                }
                                if (dateValid) {
                                    Date relativeDate = DateHelper.parse(date);
                                    if (relativeDate != null) {
                                        builder.append(", ").append(DateUtils.formatDateTime(this,
                                                relativeDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            } else if (albumValid) {
                                builder.append(album);
                                if (dateValid) {
                                    Date relativeDate = DateHelper.parse(date);
                                    if (relativeDate != null) {
                                        builder.append(", ").append(DateUtils.formatDateTime(this,
                                                relativeDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            } else if (dateValid) {
                                Date relativeDate = DateHelper.parse(date);
                                if (relativeDate != null) {
                                    builder.append(DateUtils.formatDateTime(this,
                                            relativeDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL));
                                }
                            }
                            builder.append(")");
                            itemTitle = builder.toString();
                        }
                        shareStr = itemTitle + " " + audioItem.url;
                    }
                    // With a playlist, the share text replaces the activity title even when the
                    // shown item is missing, in which case it stays empty. Without a playlist, the
                    // activity title is shared.
                    title = shareStr;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The chosen text is wrapped in the listening_to string and sent through a
                // plain-text ACTION_SEND chooser.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            }
            case R.id.cancel_download:
                // Cancelling needs the bound cache service; without it, the request is dropped.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.download:
                // When the service is not bound, a DOWNLOAD intent with autoplay off carries the
                // same request, and startService also starts the service if needed.
                if (audioCacheService != null) {
                    audioCacheService.downloadAndPlay(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev137436.app239225.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app239225.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev137436.app239225.extra.AUTOPLAY", false);
                    startService(intent);
                    // Service should service the file request.
                }
                return true;
            case R.id.delete:
                // Deleting follows the same pattern: a direct call when bound, otherwise a DELETE
                // intent with the file url.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev137436.app239225.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app239225.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                    // Service should service the file request.
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under "Track" so onCreate can restore the shown episode after recreation.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        // Item ids 11 to 19 are local to this menu and handled in onContextItemSelected. Nothing
        // beyond the header is added unless both the cache service and a playlist are present.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadable = currentItem != null && currentItem.isRemote()
                    && !audioCacheService.isReady(currentFile);
            // Remote items not yet in the cache can be downloaded, downloaded and played,
            // cancelled or streamed. The stream entry is offered only when the cache status is not
            // already an active state. For example, QUEUED or NONE offers it, while DOWNLOADING or
            // PLAYING does not.
            if (downloadable) {
                if (downloadEnabled && canDownload(currentFile)) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(currentFile)) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String currentUrl = getCurrentFile();
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.Status status;
                    status = audioCacheService.getStatus(currentUrl);
                    canStream = status != CacheItem.Status.STREAMING
                            && status != CacheItem.Status.DOWNLOADING
                            && status != CacheItem.Status.DOWNLOADED
                            && status != CacheItem.Status.PLAYING
                            && status != CacheItem.Status.PAUSED;
                }
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause and stop refer to the service's player, so they are added only when the
                // service is on this exact track.
                if (isPlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrent() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrent() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrent() &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears once the bar shows any progress, whether live or restored from the
            // cache.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
            }
            // Delete is added whenever the cached file is ready, whichever branch ran above.
            if (audioCacheService.isReady(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Stop and rewind act on the service only when it holds this playlist, mirroring the
            // options menu items.
            case 17:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev137436.app239225.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 16:
                if (isPlayingCurrent()) {
                    pausePlayback();
                }
                return true;
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev137436.app239225.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app239225.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            // Download and play builds a pending intent that reopens this episode at trackIndex,
            // using a request code from RequestCodeGenerator. The cache service receives it for
            // autoplay when the download finishes. When unbound, the same pending intent travels
            // in the DOWNLOAD intent with autoplay on.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int pendingIntentId = RequestCodeGenerator.next();
                        PendingIntent pendingIntent =
                                Podcast7038.createPlayPendingIntent(this,
                                        playlist, trackIndex, audioItem.title, pendingIntentId);
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentFile(), false, true, pendingIntent);
                            // Service should service the file request.
                        } else {
                            Intent svcIntent = new Intent("com.mivorio.dev137436.app239225.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.mivorio.dev137436.app239225.extra.FROM_URI", getCurrentFile());
                            svcIntent.putExtra("com.mivorio.dev137436.app239225.extra.AUTOPLAY", true);
                            svcIntent.putExtra("com.mivorio.dev137436.app239225.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(svcIntent);
                            // Service should service the file request.
                        }
                    }
                }
                return true;
            case 12:
                // Download only: the direct call passes false, matching the fallback intent, which
                // sets autoplay to false.
                if (audioCacheService != null) {
                    audioCacheService.downloadAndPlay(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev137436.app239225.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app239225.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev137436.app239225.extra.AUTOPLAY", false);
                    startService(intent);
                    // Service should service the file request.
                }
                return true;
            // Stream (14) forces STREAM mode. Play (15) uses the preferred mode, so a
            // download-mode preference can start a download instead of playback.
            case 14:
            case 15:
                PlayMode playMode = item.getItemId() == 15 ? playerMode : PlayMode.STREAM;
                playEpisode(playMode);
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Adding is skipped when the id already exists, so repeated calls cannot duplicate an entry.
     * Every item uses group 0 and order 0, so entries keep the order in which they were added.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int stringResId) {
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            menu.add(0, itemId, 0, stringResId);
        }
    }

    /**
     * Callers test this method's result and then use the seekBar field directly. That works only
     * because this call has just filled the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * STOPPED and READY clear the text rather than showing a label; every other status shows its
     * own label.
     */
    private void setStatus(CacheItem.Status status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.Status.STOPPED
                    || status == CacheItem.Status.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Raw text is used for messages with no matching status, such as buffering, byte progress and
     * errors.
     */
    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * The time text is reset even when the seek bar cannot be found.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Unlike isQueuedOrDownloading, a QUEUED file counts as false here. updateOptionsMenu uses
     * this check for the cancel item, and showTrack uses it to decide whether to hide the progress
     * bar.
     */
    private boolean isDownloading(String url) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(url) == CacheItem.Status.DOWNLOADING;
        }
        return false;
    }

    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService != null) {
            CacheItem.Status status = audioCacheService.getStatus(url);
            return status == CacheItem.Status.QUEUED
                    || status == CacheItem.Status.DOWNLOADING;
        }
        return false;
    }

    /**
     * The result is false when the cache service is unbound, and also for QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. A file that is STREAMING or PAUSED can still be downloaded.
     */
    private boolean canDownload(String url) {
        if (audioCacheService != null) {
            CacheItem.Status status = audioCacheService.getStatus(url);
            return status != CacheItem.Status.QUEUED
                    && status != CacheItem.Status.DOWNLOADING
                    && status != CacheItem.Status.DOWNLOADED
                    && status != CacheItem.Status.PLAYING;
        }
        return false;
    }

    /**
     * An index with no item, such as -1 or one past the end, is ignored and the previous
     * trackIndex stays. The item's date string is parsed and shown relative to now at minute
     * resolution with abbreviated units; an unparseable date is shown as the raw string.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                trackIndex = index;
                String title = audioItem.title;
                String description = audioItem.description;
                String date = "";
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date relativeDate = DateHelper.parse(audioItem.date);
                    Date today = new Date();
                    if (relativeDate != null) {
                        CharSequence relativeStr = DateUtils.getRelativeTimeSpanString(
                                relativeDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        date = relativeStr.toString();
                    } else {
                        date = audioItem.date;
                    }
                }
                // artist is a local empty string, so the artist heading, divider line and text are
                // hidden on every call.
                String artist = "";

                TextView textView = findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                textView = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is shown 1-based: index 0 in a 12-item playlist gives x_of_y
                    // filled with 1 and 12.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = findViewById(R.id.description_text);
                if (textView != null) {
                    // A missing description shows the no_description text instead of an empty
                    // field.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    textView.setText(description);
                }
                TextView artistHeaderView = findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                textView = findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // After the texts, the cache-driven parts refresh in turn: the status label, the
                // progress bar (hidden unless this url is downloading), and the stored listening
                // position.
                refreshStatus(audioItem.url);
                if (!isDownloading(audioItem.url)) {
                    hideDownloadProgress();
                }
                restoreProgress(audioItem.url);
                // The item duration is multiplied by 1000 to set the seek bar maximum in the same
                // units as positions from the service. For example, 90 becomes 90000. A zero
                // duration leaves the previous max and total time in place.
                if (audioItem.duration > 0) {
                    String totalTime = FormatUtils.formatDuration(audioItem.duration);
                    setTotalTime(totalTime);
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // Menu items and play/pause controls are brought in line with the newly shown
                // track last, once trackIndex has been updated.
                updateGotoItem();
                updateOptionsMenu();
                syncPlaybackState();
            }
        }
    }

    /**
     * Visibility is set directly on the cached items, and the menu is invalidated only if some
     * item changed. The rules match onPrepareOptionsMenu, except that the downloadEnabled flag is
     * not checked and cancel uses isDownloading.
     */
    private void updateOptionsMenu() {
        boolean refreshOptionsMenu = false;
        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadable = currentItem != null && currentItem.isRemote()
                    && !audioCacheService.isReady(currentFile);
            if (downloadItem != null) {
                boolean showValue = downloadable && canDownload(currentFile);
                if (downloadItem.isVisible() != showValue) {
                    downloadItem.setVisible(showValue);
                    refreshOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean showValue = downloadable && isDownloading(currentFile);
                if (cancelDownloadItem.isVisible() != showValue) {
                    cancelDownloadItem.setVisible(showValue);
                    refreshOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean showValue = audioCacheService.isReady(getCurrentFile());
                if (deleteItem.isVisible() != showValue) {
                    deleteItem.setVisible(showValue);
                    refreshOptionsMenu = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refreshOptionsMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refreshOptionsMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refreshOptionsMenu = true;
            }
        }
        if (refreshOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The view is looked up on first use and cached; stopBlinking only acts once this lookup has
     * happened.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentText == null) {
            timeCurrentText = findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalText == null) {
            timeTotalText = findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    /**
     * Because audioConnection can replace playlist with the service's own instance, the current
     * index here can track what the service is playing.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Playing shows the pause button, hides play, and makes a tap on the controls area pause; not
     * playing does the reverse.
     */
    private void updateControls(boolean playing) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            controlsView.setOnClickListener(
                    playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The service's current state is mirrored onto the screen. Playing resumes progress updates
     * and shows the cache status, falling back to PLAYING. Paused blinks the time. Stopped resets
     * the bar. Preparing shows "buffering" only for a remote item not yet ready in the cache.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            updateControls(audioService.isPlaying());
            AudioService.State state = audioService.getState();
            if (state == AudioService.State.Playing) {
                updateSeekBar();
                stopBlinking();
                setStatus(resolveStatus(getCurrentFile(), CacheItem.Status.PLAYING));
            } else if (state == AudioService.State.Paused) {
                startBlinking();
                setStatus(CacheItem.Status.PAUSED);
            } else if (state == AudioService.State.Stopped) {
                resetSeekBar();
                stopBlinking();
                setStatus(resolveStatus(getCurrentFile(), CacheItem.Status.STOPPED));
            } else if (state == AudioService.State.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()
                                && (audioCacheService == null
                                || !audioCacheService.isReady(item.url))) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * The cache status is set to PAUSED before the PAUSE intent goes out. Nothing happens unless
     * the service is on this playlist and this track.
     */
    private void pausePlayback() {
        if (isPlaylistActive() && isPlayingCurrent()) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.Status.PAUSED);
            }
            startService(new Intent("com.mivorio.dev137436.app239225.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class));
        }
    }

    /**
     * This is true whenever the service sits on this playlist and this index, whether playing,
     * paused or stopped; callers add isPlaying or isPaused when they need more.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && isPlaylistActive()
                && audioService.trackIndex == trackIndex;
    }

    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Null and empty names are rejected first, so the empty string that getCurrentFile returns
     * when no item is shown cannot match.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    /**
     * The cache status wins unless it is NONE. For example, a file playing from the cache shows
     * DOWNLOADED, while a file unknown to the cache shows the given default.
     */
    private CacheItem.Status resolveStatus(String file, CacheItem.Status defaultStatus) {
        CacheItem.Status status = CacheItem.Status.NONE;
        if (audioCacheService != null) {
            status = getCacheStatus(file);
        }
        if (status == CacheItem.Status.NONE) {
            status = defaultStatus;
        }
        return status;
    }

    private CacheItem.Status getCacheStatus(String file) {
        CacheItem.Status status = CacheItem.Status.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(file);
        }
        return status;
    }

    /**
     * The playlist is handed to the service and marked active before any branch runs. Local or
     * asset items play at once. Live streams and other non-remote items do nothing. Remote items
     * play from the cache if ready, stream in STREAM mode, or otherwise start a download that
     * autoplays through a pending intent. Without the cache service, only a toast appears.
     */
    private void playEpisode(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local and asset items play directly from the saved seek position. The
                // position is recorded in the cache when that service is bound.
                if (item.isLocal() || item.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev137436.app239225.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev137436.app239225.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev137436.app239225.extra.PLAYER_TYPE", 2);
                    // The seek bar position, live or restored, becomes the SEEK_TO extra, so
                    // playback resumes where the bar shows.
                    int seekPosition = getSeekProgress();
                    intent.putExtra("com.mivorio.dev137436.app239225.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.url, seekPosition);
                    }
                    setStatus(CacheItem.Status.PLAYING);
                    startAudioService(intent);
                } else if (item.type.isLiveStream() || !item.isRemote()) {
                    // Nothing to play or cache for this item.
                } else if (audioCacheService != null) {
                    if (audioCacheService.isReady(item.url)) {
                        // The file is already in the cache.
                        Intent intent = new Intent("com.mivorio.dev137436.app239225.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev137436.app239225.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev137436.app239225.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekProgress();
                        intent.putExtra("com.mivorio.dev137436.app239225.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(item.url, seekPosition);
                        CacheItem.Status status = CacheItem.Status.PLAYING;
                        // hasTrack is checked before getCurrentItem is dereferenced. The label
                        // switches to STREAMING when the service is already streaming this same
                        // file.
                        if (audioService != null && audioService.hasTrack() && isCurrentFile(audioService.getCurrentItem().url)
                                && audioService.isStreaming()) {
                            status = CacheItem.Status.STREAMING;
                        }
                        setStatus(status);
                        startAudioService(intent);
                    } else if (playMode == PlayMode.STREAM) {
                        Intent intent = new Intent("com.mivorio.dev137436.app239225.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev137436.app239225.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra(
                                "com.mivorio.dev137436.app239225.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekProgress();
                        intent.putExtra("com.mivorio.dev137436.app239225.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(item.url, seekPosition);
                        CacheItem.Status status = CacheItem.Status.STREAMING;
                        // The reverse case: when the service is already playing this file from the
                        // cache, the label shows PLAYING instead of STREAMING.
                        if (audioService != null && audioService.hasTrack() && isCurrentFile(audioService.getCurrentItem().url)
                                && audioService.isPlayingCached()) {
                            status = CacheItem.Status.PLAYING;
                        }
                        setStatus(status);
                        startAudioService(intent);
                    } else if (canDownload(item.url)) {
                        String currentUrl = item.url;
                        if (currentUrl != null && currentUrl.length() > 0) {
                            // We are not in stream-only mode.
                            // Check for external storage
                            if (StorageHelper.isStorageAvailable()) {
                                // The position is stored before the download starts, so autoplay
                                // at the end can resume from the bar's position.
                                audioCacheService.setProgress(item.url, getSeekProgress());
                                boolean downloaded = audioCacheService.downloadFile(currentUrl, false, true, Podcast7038.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodeGenerator.next()));
                                if (!downloaded) {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * With no seek bar, playback starts at 0.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * startService keeps playback running beyond the binding. If not yet bound, binding with the
     * same intent brings a connection callback that refreshes the UI. If already bound, no
     * callback will come, so the seek bar is refreshed here.
     */
    private void startAudioService(Intent audioIntent) {
        startService(audioIntent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceRef. If that yields null, the method
            // returns before the bound flag is set, and later checks treat the service as absent.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            if (audioService == null) return;
            audioServiceBound = true;
            updateSeekBar();
            // The playlists are reconciled. If the service has an empty list, it takes ours. If it
            // holds the same playlist, its instance replaces ours so current index and state are
            // shared. If another playlist is preparing, playing or paused, it is left alone.
            // Otherwise ours takes over.
            if (playlist != null) {
                Playlist activeList = audioService.getPlaylist();
                if (activeList == null || activeList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(activeList)) {
                    playlist = activeList;
                } else {
                    if (activeList.state == AudioService.State.Preparing
                            || activeList.state == AudioService.State.Playing
                            || activeList.state == AudioService.State.Paused) {
                        // Another episode is playing. Let it be.
                    } else {
                        // The playlist is not playing anything; set it to ours.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The options menu is rebuilt so the go-to and download items reflect the newly
                // available service.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // Starting the blink when the paused item is the one shown keeps the time
                    // display in step with the paused state found at bind time.
                    if (playlist.getCurrentIndex() == trackIndex
                            && audioService.currentState == AudioService.State.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            } else { // Try to recover playlist from the audio service
                Playlist activeList = audioService.getPlaylist();
                if (activeList != null && activeList.size() > 0
                        && audioService.getPlayerType() == 2) {
                    String className = Podcast7038_Episode.this.getClass().getName();
                    if (className.equals(activeList.ownerClassName)
                            || className.contains(activeList.packageName)) {
                        playlist = activeList;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding flag stays set, so onStop still calls unbindService for this connection.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The bound flag is set even when the reference yields null; the rest of the callback
            // then skips its work.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            audioCacheBound = true;
            if (audioCacheService != null) {
                // The current cache file is set first, then the Podcast7038 file is merged into
                // it, in the same order onStart uses when already bound.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast7038_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.url);
                        // The stored position is restored only when the service is not on this
                        // track, because updateSeekBar shows the live position in that case.
                        boolean playingCurrentTrack = audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex;
                        if (!playingCurrentTrack) {
                            restoreProgress(item.url);
                        }
                    }
                    // updateOptionsMenu runs only when a playlist is held; without one, the menu
                    // keeps its current state.
                    updateOptionsMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * The seek bar is looked up again on every call, refilling the field that onStop cleared.
     * There are two sources: the live position and duration from the service when it is prepared
     * on this track, or else the position stored in the cache for the shown url.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playingCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.trackIndex == trackIndex;
            if (audioService.isPrepared() && playingCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                String totalTime = "0:00";
                if (duration > 0) {
                    totalTime = FormatUtils.formatTime(duration);
                }
                setTotalTime(totalTime);
                // The first progressUpdater run is scheduled one second ahead, and it keeps
                // reposting itself while playback continues.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && currentItem != null) {
                    int position = audioCacheService.getProgress(currentItem.url);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without the cache service or a shown item, only the bar is cleared, and the
                    // time text keeps its value.
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. Programmatic setProgress calls from the updaters are
                    // ignored here. The live player seeks only when it is on this track, but the
                    // new position is always shown and stored in the cache, so the next
                    // playEpisode resumes from it.
                    if (fromUser) {
                        if (audioService != null) {
                            boolean playingCurrentTrack = playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && audioService.trackIndex == trackIndex;
                            if (playingCurrentTrack) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(FormatUtils.formatTime(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFile(), progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The controls reflect whether this track is playing, not just whether the service is
            // busy with another one.
            boolean playing = audioService.isPlaying() && playingCurrentTrack;
            updateControls(playing);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself every second while playing. A paused player gets one
            // last update and no repost. A null seekBar after onStop ends the loop.
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying()
                        || audioService.isPaused()) {
                    boolean playingCurrentTrack = playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.trackIndex == trackIndex;
                    // The position is only applied when the service is on this track, but the loop
                    // keeps running while another track plays, so switching back picks it up.
                    if (playingCurrentTrack) {
                        int position = audioService.getPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(FormatUtils.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * With no cache service bound, the status label is left unchanged.
     */
    private void refreshStatus(String file) {
        if (audioCacheService != null) {
            setStatus(audioCacheService.getStatus(file));
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Forcing the text visible after stopping stops the blink from leaving the time hidden
        // mid-cycle. Nothing happens until the time text has been looked up.
        if (blinker != null && timeCurrentText != null) {
            blinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The shown item's url is the key for every cache lookup and every broadcast match; it is an
     * empty string when no playlist or item is available.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.url;
            }
        }
        return "";
    }

    /**
     * Looked up lazily and cached, like the other views.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive stored position is applied; 0 or a missing entry leaves the bar and time as
     * they are.
     */
    private void restoreProgress(String file) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(file);
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatTime(position));
                }
            }
        }
    }

    /**
     * Receives audio service broadcasts while the screen is started. Every action except
     * STATE_CHANGED identifies its target by file url or track index, not by player type.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app239225.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app239225.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem =
                        intent.getParcelableExtra("com.mivorio.dev137436.app239225.extra.CURRENT_ITEM");
                // A state change is applied in full only when three things hold. The broadcast is
                // for player type 2. The playlist's current index is the track shown. The
                // broadcast item is the same as the playlist's current item. Any other state
                // change resets this screen to the not-playing look.
                if (playerType == 2
                        && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The state name is turned into the enum and then mapped to the same UI
                    // changes as syncPlaybackState.
                    AudioService.State newState = AudioService.State.valueOf(stateName);
                    updateControls(newState == AudioService.State.Playing);
                    if (newState == AudioService.State.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        setStatus(resolveStatus(getCurrentFile(), CacheItem.Status.PLAYING));
                    } else if (newState == AudioService.State.Paused) {
                        startBlinking();
                        setStatus(CacheItem.Status.PAUSED);
                    } else if (newState == AudioService.State.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        setStatus(resolveStatus(getCurrentFile(), CacheItem.Status.STOPPED));
                    } else if (newState == AudioService.State.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote()
                                        && (audioCacheService == null
                                        || !audioCacheService.isReady(item.url))) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // The go-to item is re-checked only when playback starts, since that is when
                    // the playing track can differ from the shown one.
                    if (AudioService.State.valueOf(stateName) == AudioService.State.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // A state change for another player, another track or an unknown item resets
                    // the screen to the not-playing look.
                    resetSeekBar();
                    updateControls(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev137436.app239225.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are matched by file url. A match moves the bar and also stores the
                // position in the cache.
                String file = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FILE");
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app239225.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev137436.app239225.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do here.
            } else if ("com.mivorio.dev137436.app239225.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to its new track; showTrack ignores an index with
                // no item, such as the -1 default.
                final int currentIndex = intent.getIntExtra("com.mivorio.dev137436.app239225.extra.TRACK_INDEX", -1);
                if (currentIndex != trackIndex) {
                    showTrack(currentIndex);
                }
            } else if ("com.mivorio.dev137436.app239225.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the service is bound.
                if (audioService != null) {
                    setStatus(CacheItem.Status.ERROR);
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts. Apart from LOADED, which is matched by cache file name,
     * each action is applied only when its url equals the shown item's url.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Either cache file finishing loading can change which files are ready, so the menu is
            // refreshed.
            if ("com.mivorio.dev137436.app239225.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast7038_cache.dat"))) {
                    updateOptionsMenu();
                }
            } else if ("com.mivorio.dev137436.app239225.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev137436.app239225.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev137436.app239225.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and an already-cached file are handled alike: hide the
                // progress bar, refresh the menu and show DOWNLOADED.
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateOptionsMenu();
                        setStatus(CacheItem.Status.DOWNLOADED);
                        CacheItem.Status status = CacheItem.Status.DOWNLOADED;
                        if (audioCacheService != null) {
                            if (playlist != null) {
                                // -1 marks "not on this track". Then only the status is written and
                                // the stored progress is left untouched.
                                int seekPosition = -1;
                                if (audioService != null && isPlayingCurrent()) {
                                    seekPosition = audioService.getPosition();
                                }
                                if (seekPosition != -1) {
                                    audioCacheService
                                            .setProgressAndStatus(fromUri, seekPosition, status);
                                } else {
                                    audioCacheService.setStatus(fromUri, status);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app239225.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // The "deleted" text is shown first. After 4500 ms the label returns to
                        // the live playback state or the cache status, and the menu is refreshed.
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatus(CacheItem.Status.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatus(CacheItem.Status.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                setStatus(audioCacheService.getStatus(getCurrentFile()));
                                            }
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            setStatus(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                    updateOptionsMenu();
                                }
                            }, 4500);
                        }
                        Toast.makeText(
                                Podcast7038_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev137436.app239225.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatus(CacheItem.Status.CANCELLED);
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev137436.app239225.AudioCache.broadcast.ERROR".equals(action)) {
                // A non-empty error message from the broadcast is shown inside error_message;
                // otherwise the generic ERROR label is shown.
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        final String errorMessage =
                                intent.getStringExtra("com.mivorio.dev137436.app239225.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatus(CacheItem.Status.ERROR);
                        }
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev137436.app239225.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        // The status travels as an enum name and is parsed back with valueOf
                        // before being shown.
                        String statusStr = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.STATUS");
                        if (statusStr != null) {
                            CacheItem.Status newStatus = CacheItem.Status.valueOf(statusStr);
                            setStatus(newStatus);
                            updateOptionsMenu();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives downloader broadcasts for progress, cancellation and errors, each matched to the
     * shown item by url.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app239225.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        long bytesSoFar =
                                intent.getLongExtra("com.mivorio.dev137436.app239225.extra.PROGRESS_BYTES", 0);
                        long totalBytes =
                                intent.getLongExtra("com.mivorio.dev137436.app239225.extra.TOTAL_BYTES", 0);
                        // With a known total, the text reads "x of y" and the bar shows progress.
                        // Both values pass through FormatUtils.toProgressValue so the bar's max
                        // and progress share one scale. The bar hides once progress reaches the
                        // total. With an unknown total (0), only the byte count is shown.
                        if (totalBytes > 0) {
                            setStatusText(FormatUtils.formatProgress(
                                    context,
                                    bytesSoFar,
                                    totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progress = FormatUtils.toProgressValue(bytesSoFar);
                            int total = FormatUtils.toProgressValue(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(
                                        progress < total ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusText(FormatUtils.formatBytes(
                                    context,
                                    bytesSoFar,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev137436.app239225.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // A cancelled or failed download also hides the progress bar and refreshes
                        // the menu, so the download item can be offered again.
                        setStatus(CacheItem.Status.CANCELLED);
                        hideDownloadProgress();
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev137436.app239225.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        final String errorMessage =
                                intent.getStringExtra("com.mivorio.dev137436.app239225.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatus(CacheItem.Status.ERROR);
                        }
                        hideDownloadProgress();
                        updateOptionsMenu();
                    }
                }
            }
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // A click on the play button or the controls area uses the preferred play mode read in
            // onStart.
            playEpisode(playerMode);
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Pausing only takes effect when this track is the one playing; otherwise the click
            // does nothing.
            pausePlayback();
        }
    }

    private void applyThemeColor(int color) {
        // -1 means "resolve from the toolbar theme". If that attribute is missing (resource id 0),
        // themeColor keeps its previous value and is still applied below.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeResId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        ImageView view = findViewById(R.id.play);
        if (view != null) {
            // SRC_IN tints the play and pause icons in a single solid color while keeping their
            // shapes.
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // Backgrounds change only for a real swatch color. The text color is always passed on, so
        // a -1 text color falls back to the theme lookup in applyThemeColor.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }
}
