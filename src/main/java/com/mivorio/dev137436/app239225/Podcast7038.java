/*
 * Shows a podcast track list and drives playback, downloads, sharing and ringtone setting for it.
 * onStart binds to AudioService (the player) and AudioCacheService (downloads) and registers four
 * local broadcast receivers; onStop unbinds and unregisters them. Those receivers and the two
 * service connections refresh the list, the seek bar and the options menu. The playlist comes from
 * one of two sources: onCreate builds it from resource arrays, or Podcast7038_PlaylistManager
 * loads or expands it in the background. In the second case the result comes back as a broadcast
 * and is picked up from the manager's static loaded-playlist slot. CacheStatusTask runs each time
 * a service connects and each time a cache file loads; it lines up each track's cache entry with
 * the files on disk and with the player's state.
 */
package com.mivorio.dev137436.app239225;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The class implements the click and context-menu listeners of both TrackViewHolder and
 * TrackListAdapter, so refreshAdapter can pass this activity as every listener when it builds the
 * adapter.
 */
public class Podcast7038 extends MivorioActivity implements View.OnClickListener,
        TrackViewHolder.OnTrackClickListener, TrackViewHolder.OnTrackContextMenuListener,
        TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {
    /**
     * A static switch shared by all instances; when false, onCreateTrackContextMenu leaves out the
     * Download and Download and Play entries but still offers cancel, stream and playback entries.
     */
    private static boolean showDownloadOptions = true;
    /**
     * A single static checker shared by all instances; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    // The audio service player and broadcast receiver objects
    private AudioService audioService;
    /**
     * Created and registered in onStart only while null, and set back to null in onStop, so at
     * most one receiver instance is registered at a time.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when cacheConnection connects and cleared on disconnect or in onStop; onStart reloads
     * the cache files directly only when this is true and audioCache is set.
     */
    private boolean audioCacheBound;
    /**
     * Set before the cache service is started and bound in onStart, so a second onStart before the
     * connection arrives does not bind twice; onStop clears it together with audioCacheBound.
     */
    private boolean audioCacheStarted;
    /**
     * Null until cacheConnection connects and again after onStop; the download and delete menu
     * actions fall back to sending intents to the cache service when it is null.
     */
    private AudioCacheService audioCache;
    /**
     * Listens for the cache service's download, status, delete, load and error broadcasts between
     * onStart and onStop.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the most recently started status task; onStop cancels it and drops the reference.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Inflated each time onCreateDialog builds dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, saved across recreation and reapplied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    // Track info
    String trackInfoTitle;
    /**
     * These strings are written by the metadata callbacks, shown by onPrepareDialog for dialog 2
     * and saved in the instance state, so the dialog can be redrawn after the activity is
     * recreated.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is non-null only while dialog 3 is pending and is
     * saved as "GettingTrackInfo" so a recreated activity knows a lookup was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result arrives.
     */
    MetadataTask metadataTask;
    /**
     * A stream URL whose Shoutcast lookup returned nothing; isNewStreamUrl skips a second lookup
     * for the same URL. The field is volatile because the listener that sets it may run off the
     * main thread.
     */
    volatile String lastBadStreamUrl;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must load or
     * expand; onRestart, onStop and the saved state depend on it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh starts track 0 unless
     * autoPlayTrack is set; each consumer resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set while the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainedConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item; it is null until onCreateOptionsMenu keeps it, and
     * showRefreshAction or hideRefreshAction expand or collapse it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the menu existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved in the instance
     * state so a recreated activity keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is shown until it is dismissed with OK or cancelled;
     * while true, onCreate asks for a saved playlist of age 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStatusProvider playlistLoadTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * Stays -1 until onCreate resolves it; the share actions use it for the fallback app title.
     */
    int titleIndex = -1;
    /**
     * Together with pendingPermissionIndex, this remembers which ringtone type and track a
     * permission flow is for across the async dialog, settings and permission callbacks; -1 means
     * nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;
    /**
     * These codes are used as Android permission request codes and also as the pending request
     * marker; checkStoragePermission and onRequestPermissionsResult map them to the
     * RingtoneManager types RINGTONE, NOTIFICATION and ALARM.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_MODIFY_SYSTEM_SETTINGS = 50;
    /**
     * Context menu group ids. The item id of each entry carries the list position, so
     * onContextItemSelected reads the action from the group and the track from the id.
     */
    private static final int RINGTONE_OPTIONS_CODE = 1;
    private static final int NOTIFICATION_OPTIONS_CODE = 2;
    private static final int ALARM_OPTIONS_CODE = 3;
    private static final int SHARE_CODE = 4;
    private static final int DOWNLOAD_AND_PLAY_CODE = 11;
    private static final int DOWNLOAD_CODE = 12;
    private static final int CANCEL_DOWNLOAD_CODE = 13;
    private static final int STREAM_CODE = 14;
    private static final int PLAY_CODE = 15;
    private static final int PAUSE_CODE = 16;
    private static final int STOP_CODE = 17;
    private static final int REWIND_CODE = 18;
    private static final int DELETE_CODE = 19;
    /**
     * Group for the track info entry, handled apart from the others in onContextItemSelected by
     * opening dialog 3.
     */
    private static final int TRACK_INFO_CODE = 6;
    /**
     * Replaced in every onStart by the user's default play mode from PodcastPreferences.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * Created once by setRepeatMode and reused, so quick repeated taps replace the message instead
     * of stacking several toasts.
     */
    private Toast toast = null;
    private int swatchColor = -536870913;
    private int swatchTextColor = -536870913;
    /**
     * audioBound turns true only when playerConnection connects. bindRequested turns true as soon
     * as bindService is called, which lets onStop unbind a connection that has not connected yet.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share actions in both context-menu
     * code paths; share also controls the options-menu share item.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    private boolean shareAsAction = false;
    /**
     * Tracks whether blinkTask last hid the current-time label.
     */
    private boolean timeHidden = false;
    /**
     * A Handler created with no looper argument binds to the thread that builds the activity,
     * which is the main thread, so posted work runs there.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation read at the end of onCreate, or -1 if no display was returned.
     */
    private int rotation = -1;
    /**
     * The track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed once, either on service connection or in refreshAdapter.
     */
    private int autoPlayTrack = -1;
    /**
     * Handles the player binding. On connect it syncs playlists between the activity and the
     * service, starts a cache status pass and performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is reached through the local binder's serviceRef; the null check
            // just below covers an empty reference.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist, the activity adopts the
                // service's object only when it is the same playlist, so the current track and
                // state come from the service. A different playlist in the service leaves both
                // sides unchanged.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Take over the service's copy of the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it takes this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // The status pass needs the player's state to mark the current row as playing,
                // streaming or paused.
                startCacheStatusTask();
                // An explicit auto-play track wins over refreshPending; both are cleared so the
                // start happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // onPrepareOptionsMenu decides whether goto_current_track is visible from
            // audioService, so the menu is rebuilt once the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy sets it
            // to null.
            audioBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Sets the cache's current file to "audio_cache.dat" and then loads and merges
            // "Podcast7038_cache.dat"; onStart repeats the same pair when the cache is already
            // bound.
            audioCache = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            audioCacheBound = true;
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.loadAndMerge("Podcast7038_cache.dat");
            // The service is marked active again only if it is still playing this screen's
            // playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter needs the cache to draw each row's download and playback status.
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCache);
            }
            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // On disconnect the adapter loses the cache, so rows stop reading a service that is
            // gone.
            playlistLoadTask = null;
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };
    /**
     * Each run flips the current-time label between visible and invisible and records the new
     * state in timeHidden.
     */
    private BlinkHelper blinkTask = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // Blink the current time text
            if (timeCurrentView != null) {
                if (timeHidden) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });
    /**
     * Updates the seek bar and time label from the player and posts itself again after 1000 ms
     * while the player is playing; once playback stops, the chain ends after one last update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 still goes to the seek bar, but the label shows "0:00"
                    // instead of a formatted -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent. With flags 0, Android returns an existing
     * PendingIntent that matches on intent and request code and keeps its old extras, so callers
     * pass a fresh request code per track.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent playIntent = Podcast7038.createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService that carries the track index, player type, playlist id
     * (when there is a playlist), the manager's name prefix and a non-empty title. It also embeds
     * a PendingIntent that asks the manager to load "Podcast7038_playlist.json".
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev137436.app239225.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev137436.app239225.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev137436.app239225.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev137436.app239225.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev137436.app239225.extra.PLAYLIST_MANAGER_PREFIX", Podcast7038_PlaylistManager.getNamePrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev137436.app239225.extra.TITLE", title);
        }
        Intent loadIntent = Podcast7038_PlaylistManager.createLoadIntent(context, "Podcast7038_playlist.json");
        // RequestCodeGenerator.next() gives every load PendingIntent its own identity.
        PendingIntent playlistIntent = PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0);
        // The nested load intent travels with the play request, so whoever fires it later can get
        // the playlist reloaded from the saved file.
        intent.putExtra("com.mivorio.dev137436.app239225.extra.PLAYLIST_LOAD_INTENT", playlistIntent);
        return intent;
    }

    /**
     * Builds the share sentence for one item. With a title, any available artist, album and date
     * follow in parentheses, separated by ", ", and the URL comes after a space. Example: title
     * "Ep 1", artist "Ann", no album, a date → "Ep 1 (Ann, <abbreviated date>) <url>". Without a
     * title, only the URL is used.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The date string goes through DateHelper.parse and is formatted with abbreviated
                // month and weekday names and the date part only; the artist and album strings are
                // copied as they are.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    Date releaseDate;
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            releaseDate = DateHelper.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            releaseDate = DateHelper.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        releaseDate = DateHelper.parse(year);
                        title += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                text = (title.length() > 0 ? title + " " : title) + item.url;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        // The result is always wrapped in the listening_to format string, even when text stays
        // empty because the item is null or has neither title nor URL.
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request and index first, because every path below may finish in a later callback.
     * If storage write is already granted, the ringtone is set at once and the pending state is
     * cleared.
     */
    private void checkStoragePermission(final int requestCode, final int index) {
        pendingPermissionRequest = requestCode;
        this.pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the dialog's OK button requests the permission
            // with the stored code and the result arrives in onRequestPermissionsResult; Cancel or
            // dismissing the dialog clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast7038.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                // With no rationale needed, the system prompt is shown directly;
                // onRequestPermissionsResult finishes the job.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps each permission code to its RingtoneManager type; any other code does nothing
            // but still clears the pending state.
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Always shows an explanation first. OK opens the system screen that lets this package modify
     * system settings, and its result comes back to onActivityResult under
     * REQUEST_MODIFY_SYSTEM_SETTINGS.
     */
    private void checkSettingsPermission(final int requestCode, final int index) {
        pendingPermissionRequest = requestCode;
        this.pendingPermissionIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: URI makes the settings screen open on this app's
                                // own entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app239225"));
                                startActivityForResult(intent, REQUEST_MODIFY_SYSTEM_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Before Android M, WRITE_SETTINGS is granted at install time, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Negative indexes are ignored. The playlist is handed to the episode screen through the
     * manager's static loaded-playlist slot rather than in the intent, and CLEAR_TOP reuses an
     * episode screen that is already on the stack.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast7038_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast7038_PlaylistManager.setLoadedPlaylist(playlist);
        ActivityTracker.launch(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the long-press menu for one row. Every entry carries the row position as its item id;
     * the action offered depends on whether the item is remote and not yet cached, or local or
     * cached.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int listPosition) {
        // Out-of-range positions or a missing playlist produce an empty menu.
        if (playlist != null && playlist.isValidIndex(listPosition)) {
            AudioItem item = playlist.getItem(listPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // All playback and download entries need the bound cache; without it, only the header
            // and the share entry can appear.
            if (audioCache != null) {
                // A remote item that hasn't been downloaded yet
                if (item != null && item.isRemote() && !item.isLocal() && !audioCache.isReady(item.url)) {
                    // This branch covers remote items whose file is not cached yet.
                    if (showDownloadOptions) {
                        boolean canBeDownloaded = false;
                        if (audioCache != null) {
                            CacheItem.Status status = audioCache.getStatus(item.url);
                            // Download is allowed unless the item is already queued, downloading,
                            // downloaded or playing. A STREAMING item can still be downloaded, but
                            // Download and Play is held back for it.
                            canBeDownloaded = (status != CacheItem.Status.QUEUED &&
                                    status != CacheItem.Status.DOWNLOADING &&
                                    status != CacheItem.Status.DOWNLOADED &&
                                    status != CacheItem.Status.PLAYING);
                        }
                        if (canBeDownloaded) {
                            // Only offer download and play if it isn't streaming right now
                            if (audioCache.getStatus(item.url) != CacheItem.Status.STREAMING) {
                                menu.add(DOWNLOAD_AND_PLAY_CODE, listPosition, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_CODE, listPosition, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while the download is in progress.
                    boolean canBeCancelled = false;
                    if (audioCache != null) {
                        CacheItem.Status status = audioCache.getStatus(item.url);
                        canBeCancelled = status == CacheItem.Status.DOWNLOADING;
                    }
                    if (canBeCancelled) {
                        menu.add(CANCEL_DOWNLOAD_CODE, listPosition, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Streaming is refused while the item is already streaming, downloading,
                    // downloaded or playing; QUEUED, NONE, PAUSED and STOPPED items can be
                    // streamed.
                    boolean canBeStreamed = false;
                    if (audioCache != null) {
                        CacheItem.Status status = audioCache.getStatus(item.url);
                        canBeStreamed = (status != CacheItem.Status.STREAMING &&
                                status != CacheItem.Status.DOWNLOADING &&
                                status != CacheItem.Status.DOWNLOADED &&
                                status != CacheItem.Status.PLAYING);
                    }
                    if (canBeStreamed) {
                        menu.add(STREAM_CODE, listPosition, 0, R.string.audio_context_menu_stream);
                    }
                    // A row is the current track only when the service plays this same playlist
                    // and the row is that playlist's current index.
                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(listPosition);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(PAUSE_CODE, listPosition, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs a playing or paused current track, and Rewind additionally needs
                    // a position above 0; for any other row, Rewind appears when the cache holds
                    // saved progress above 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_CODE, listPosition, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(REWIND_CODE, listPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCache.getProgress(item.url) > 0) {
                        // There is saved progress for this track
                        menu.add(REWIND_CODE, listPosition, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // This branch covers local or already cached items, and it reads the
                    // playlist's own state field instead of asking the service.
                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(listPosition);
                    // Example: for the current track in state Paused, the entries are Play, Stop
                    // and (when the position is above 0) Rewind; Pause appears only for Playing or
                    // Preparing.
                    AudioService.State state = playlist.state;
                    // Play or resume track menu item
                    if (!isCurrentTrack || state != AudioService.State.Playing) {
                        menu.add(PLAY_CODE, listPosition, 0, R.string.audio_context_menu_play);
                    }
                    // if this is the track that is playing (or it's paused), add the
                    // Pause, Stop, and Rewind items
                    if (isCurrentTrack) {
                        // Preparing counts as playing here, so a track still loading can be
                        // paused.
                        if (state == AudioService.State.Playing ||
                                state == AudioService.State.Preparing) {
                            menu.add(PAUSE_CODE, listPosition, 0, R.string.audio_context_menu_pause);
                        }
                        // Every state except Stopped gets a Stop entry.
                        if (state != AudioService.State.Stopped) {
                            menu.add(STOP_CODE, listPosition, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(REWIND_CODE, listPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // Is there anything saved about the current progress?
                        if (item != null && audioCache.getProgress(item.url) > 0) {
                            menu.add(REWIND_CODE, listPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only when the cache reports the file ready.
                    if (item != null && audioCache.isReady(item.url)) {
                        menu.add(DELETE_CODE, listPosition, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Add the share item
            if (shareEnabled) {
                // Share is added whenever shareEnabled is set, even when no cache is bound.
                menu.add(SHARE_CODE, listPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast7038_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Gives the user-facing name of a ringtone type for toast messages.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types above are passed in by setAsRingtone's
                // callers; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and to save it
     * afterwards, then shows refresh progress. The result comes back as a PLAYLIST_EXPANDED or
     * ERROR broadcast, and PlaylistManagerReceiver hides the progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast7038_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast7038/podcast_playlist_0";
        expander.orderMode = Playlist.OrderMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = "com.mivorio.dev137436.app239225.Podcast7038_Episode";
        // Before the EXPAND request, a playlist holding only its settings (name, manual order,
        // current shuffle, repeat off, owning screen) is placed in the manager's static slot.
        Podcast7038_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast7038_track_files);
        intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast7038_track_titles);
        intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast7038_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast7038_track_types);
        intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.FILENAME", "Podcast7038_playlist.json");
        // SAVE_AFTER_EXPANDING is set, so the EXPANDED branch of PlaylistManagerReceiver does not
        // call savePlaylist itself.
        intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not built yet, this only sets startProgressPending, and
        // onCreateOptionsMenu shows the progress later.
        showRefreshAction();
    }

    /**
     * Picks the first known shuffle mode: this screen's playlist, then the player's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle;
        if (playlist != null) {
            shuffle = playlist.shuffleMode;
        } else {
            if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Used by PlaylistManagerReceiver when there is no playlist to carry a repeat mode over from.
     */
    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * A missing TelephonyManager counts as telephony present, so only a device reporting
     * PHONE_TYPE_NONE is refused a ringtone in setAsRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * On return from the write-settings screen, a granted permission continues the stored request
     * into the storage check; a refusal drops the pending request. Every result code still goes to
     * the parent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MODIFY_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must be set, because returning here after the pending state
                // was cleared must not set a ringtone.
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                    checkStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons. Play, pause and stop go to the service as intents;
     * previous and next go to the service only when it plays this playlist, and otherwise move
     * this list's cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int vid = v.getId();
            // Play first hands this playlist to the service, then starts PLAY at the playlist's
            // current index, or 0 when there is no playlist.
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev137436.app239225.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev137436.app239225.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (vid == R.id.prev) {
                // When the service plays another list or none, previous only moves the local
                // cursor and redraws the rows; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // A manual advance passes AdvanceReason.MANUAL so the playlist can tell it
                    // apart from automatic advances.
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.indicator_shuffle) {
                String msg;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The toggle goes SEQUENTIAL → SHUFFLE, and any other mode goes back to
                // SEQUENTIAL.
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    msg = this.getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffle, msg);
            } else if (vid == R.id.indicator_repeat) {
                String msg = null;
                // With no list of its own yet, the screen reads the player's mode, which
                // setRepeatMode sets.
                Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
                // The current repeat mode comes from this playlist, else from the service's
                // playlist, else OFF.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode
                        : servicePlaylist != null ? servicePlaylist.repeatMode : Playlist.RepeatMode.OFF;
                // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast naming the
                // new mode.
                switch (repeat) {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        msg = this.getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        break;
                }
                setRepeatMode(repeat, msg);
            }
        }
    }

    /**
     * Runs the action chosen in either context menu. The item id is the row position and the group
     * id is the action; an item id of -1 and any unknown group go to the parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            // Every group except TRACK_INFO_CODE is dispatched by the switch; track info is
            // handled in the else branch below.
            if (groupId != TRACK_INFO_CODE) {
                switch (groupId) {
                    case RINGTONE_OPTIONS_CODE:
                        if (ringtoneAllowed) {
                            // Write-settings permission is checked first. If it is missing, the
                            // settings dialog runs, and onActivityResult later continues into the
                            // storage check, so both permissions are obtained in that order.
                            if (canWriteSettings()) {
                                checkStoragePermission(PERMISSION_REQUEST_RINGTONE, position);
                            } else {
                                checkSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                            }
                        }
                        break;
                    case NOTIFICATION_OPTIONS_CODE:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                checkStoragePermission(PERMISSION_REQUEST_NOTIFICATION, position);
                            } else {
                                checkSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                            }
                        }
                        break;
                    case ALARM_OPTIONS_CODE:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                checkStoragePermission(PERMISSION_REQUEST_ALARM, position);
                            } else {
                                checkSettingsPermission(PERMISSION_REQUEST_ALARM, position);
                            }
                        }
                        break;
                    case SHARE_CODE:
                        if (shareEnabled) {
                            // A share needs a playlist and a valid item, otherwise a toast
                            // explains the failure and no chooser opens.
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String text = buildShareText(audioItem);
                                    // If the share text comes back empty, the app title from
                                    // titleIndex is shared instead.
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, TitleResolver.resolveTitle(this, titleIndex));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    case DOWNLOAD_AND_PLAY_CODE:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            // Only remote items that are not live streams can be downloaded; other
                            // items are ignored silently.
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // Load in the background and auto-play
                                int requestCode = RequestCodeGenerator.next();
                                // A fresh request code per request keeps each track's play
                                // PendingIntent distinct, so an earlier one's extras are not
                                // reused.
                                PendingIntent playIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                                if (playIntent != null) {
                                    if (audioCache != null) {
                                        // The bound cache gets the URL, two flags (false and true)
                                        // and the play intent to fire when the file is ready; with
                                        // no cache bound, the same request goes to the cache
                                        // service as a DOWNLOAD intent with AUTOPLAY set.
                                        audioCache.downloadFile(audioItem.url, false, true, playIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev137436.app239225.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev137436.app239225.extra.FROM_URI", audioItem.url);
                                        cacheIntent.putExtra("com.mivorio.dev137436.app239225.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev137436.app239225.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(cacheIntent);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case DOWNLOAD_CODE:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // Plain Download uses the cache's downloadAndPlay with false, or a
                                // DOWNLOAD intent with AUTOPLAY false when the cache is not bound.
                                if (audioCache != null) {
                                    // Load in the background
                                    audioCache.downloadAndPlay(audioItem.url, false);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev137436.app239225.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev137436.app239225.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("com.mivorio.dev137436.app239225.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                        break;
                    case CANCEL_DOWNLOAD_CODE:
                        // Cancelling needs the bound cache; there is no intent fallback for it.
                        if (playlist != null && audioCache != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCache.cancelDownload(audioItem.url);
                            }
                        }
                        break;
                    case STREAM_CODE:
                    // Stream and Play share playTrack, which also restores any saved progress for
                    // the track.
                    case PLAY_CODE: {
                        playTrack(position);
                        break;
                    }
                    case PAUSE_CODE:
                        // If this is the currently-playing track, send an intent
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            // Pause and Stop act only on this playlist's current track in the
                            // service; for any other row, nothing happens.
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;
                    case STOP_CODE:
                        // If this is the currently-playing track, send an intent
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                        break;
                    case REWIND_CODE:
                        // Rewind needs the player. For the playing track it seeks to 0 and clears
                        // saved progress; for other rows it clears only the saved progress. The
                        // rows are redrawn either way.
                        if (audioService != null && playlist != null) {
                            boolean refreshAdapter = false;
                            // If this is the currently-playing track, seek it to the start
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                // The service is marked active with player type 2 before seeking,
                                // just as before the pause and stop intents.
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);
                                if (audioCache != null) {
                                    // Saved progress is keyed by playlist.getItemKey(position)
                                    // here.
                                    audioCache.setProgress(playlist.getItemKey(position), 0);
                                }
                                refreshAdapter = true;
                            } else if (audioCache != null) {
                                // Otherwise, reset the saved progress time for this track
                                audioCache.setProgress(playlist.getItemKey(position), 0);
                                refreshAdapter = true;
                            }
                            if (refreshAdapter) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case DELETE_CODE:
                        // Deletes the cached file through the bound cache, or through a DELETE
                        // intent to the cache service when it is not bound.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioCache != null) {
                                    audioCache.deleteCachedFile(audioItem.url);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev137436.app239225.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev137436.app239225.extra.FROM_URI", audioItem.url);
                                    startService(cacheIntent);
                                }
                            }
                        }
                        break;
                    default:
                        // Unknown groups are not handled here and go to the parent; every handled
                        // group falls through to return true.
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // The track info entry stores the item and shows dialog 3; onPrepareDialog for
                // dialog 3 starts the lookup.
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores saved dialog and progress state, reads the auto-play request and
     * gets the playlist. It builds the playlist at once from resources or starts a load through
     * the manager, unless the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast7038_activity_title);
        ((ViewStub) findViewById(R.id.music_controls)).inflate();
        // The music_controls stub is inflated just above, so views inside it such as the seek bar
        // and time label can be found later.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // titleIndex is still -1 on a new instance, so it is resolved once here.
        if (titleIndex == -1) {
            titleIndex = TitleResolver.resolveTitleIndex(this);
        }
        // Retrieve state
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bad stream URL is read from the key "LastBad7Html", the same key
            // onSaveInstanceState writes.
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status text is pushed back into the track title view right away.
            if (statusText != null) {
                setStatusText(statusText);
            }
            // Restoring these flags lets onCreateOptionsMenu rebuild the refresh item and any
            // running progress after recreation.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // See if we need to start playing
        Intent intent = getIntent();
        if (intent != null) {
            // getIntExtra returns -1 when the launching intent has no "AutoPlayTrack" extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        refreshPending = false;
        // When the manager is already loading or expanding, its result will arrive as a broadcast,
        // so no new request is started.
        if (!Podcast7038_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast7038_track_types,
                    R.array.Podcast7038_track_files);
            // needRefreshAction is set here so the options menu keeps the refresh item for
            // expandable playlists.
            if (playlistExpandable) {
                // There's a playlist to load/expand
                needRefreshAction = true;
                // If the track info screen is being displayed, set the
                // maximum age to 0 so the playlist won't get reloaded.
                long maxSavedAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxSavedAgeMillis = 0L;
                }
                // The load result arrives as PLAYLIST_LOADED; a PLAYLIST_NOT_LOADED reply makes
                // PlaylistManagerReceiver start an expansion instead.
                loadPlaylist(maxSavedAgeMillis);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast7038/podcast_playlist_0";
                // The non-expandable path builds the playlist synchronously from the four resource
                // arrays, with the same name, order, repeat and owning screen as expandPlaylist.
                expander = expander.fromResources(
                        this,
                        R.array.Podcast7038_track_files,
                        R.array.Podcast7038_track_titles,
                        R.array.Podcast7038_track_descriptions,
                        R.array.Podcast7038_track_types);
                expander.orderMode = Playlist.OrderMode.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = "com.mivorio.dev137436.app239225.Podcast7038_Episode";
                playlist = expander.build();
                // audioService is still null here because the player is bound only in onStart, so
                // refreshAdapter skips auto-play and onServiceConnected performs it later.
                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is worked out again; after
            // recreation, the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast7038_track_types,
                        R.array.Podcast7038_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast7038_PlaylistManager.isExpanding(this)) {
                // See if we need to show the progress indicator
                showRefreshAction();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        ActivityTracker.loadAd(this, layout);
        // Check the rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is recorded only when the window manager returns a display.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 shows the collected track info and dialog 3 is the indeterminate wait shown while
     * it is fetched; other ids go to the parent.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                // The info layout is inflated each time the dialog is created and kept in
                // trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing the info dialog with OK or cancelling it clears
                                // showingTrackInfo, so a later recreation does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait dialog stops the running lookup and removes the
                        // dialog, so the next showDialog(3) builds it afresh; with no task
                        // running, the cancel does nothing more.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is shown as an always-visible action only when shareAsAction is set, and is
     * removed otherwise. The refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is replayed now that refreshMenuItem
            // is known.
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        ActivityTracker.loadAd(this, layout);
    }

    /**
     * The lookup is cancelled and references are dropped so no late callback reaches a destroyed
     * activity through these fields.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar actions; the repeat items fall back to the parent when there is no
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            // Opens the episode screen only when the service plays this playlist and it has a
            // current index, which are the same conditions onPrepareOptionsMenu uses to show the
            // item.
            case R.id.goto_current_track: {
                // Open the current track in the track view
                boolean opened = false;
                if (playlist != null && audioService != null) {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isThisPlaylist && trackIndex != -1) {
                        Intent trackIntent = new Intent(this, Podcast7038_Episode.class);
                        trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        trackIntent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast7038_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(trackIntent);
                        opened = true;
                    }
                }
                if (!opened) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // The list position is saved before re-expanding, so restoreScrollPosition can return
            // to it after the new playlist arrives.
            case R.id.refresh: {
                // Re-download, and re-expand if it's
                // an online playlist
                saveListPosition();
                expandPlaylist();
                break;
            }
            case R.id.share: {
                String text = "";
                // While the service has a track, the text is its now-playing text plus a space and
                // the item URL. Otherwise the playlist's current item is used through
                // buildShareText.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string counts as empty, so only the
                    // URL is shared.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.url;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        text = buildShareText(playlist.getCurrentItem());
                    }
                }
                // When nothing produced text, the app title from titleIndex is shared.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TitleResolver.resolveTitle(this, titleIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat items change the mode only when this screen has a playlist; otherwise the
            // parent handles them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * The scroll position and player state are written on every pause, so they survive the process
     * being killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedConfig = false;
    }

    /**
     * Called before each showing of a dialog. For dialog 2 it fills five sections and hides each
     * heading, divider and text when its value is null or empty. For dialog 3 it starts the
     * lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless the info is meant to be visible and the layout exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        tv.setText(title);
                    }
                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    View vl = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.album_heading);
                    vl = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.year_heading);
                    vl = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    vl = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.description_heading);
                    vl = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description text has been
                            // laid out; applied at once, it would be clamped to the old content
                            // height.
                            final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Dialog 3 begins the lookup: live streams query the Shoutcast server, asset items
            // read tags from the bundled file, and other items read them remotely.
            case 3:
                if (trackInfoItem != null) {
                    if (trackInfoItem.type.isLiveStream()) {
                        final AudioItem item = trackInfoItem;
                        // A URL that failed before, or a null URL, skips the network lookup and
                        // shows the stream's title with no server details.
                        if (isNewStreamUrl(trackInfoItem.url)) {
                            // Retrieve the stream info in an async task
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onInfoLoaded(ShoutcastInfo info) {
                                    // A null result marks the URL as bad and goes on with empty
                                    // info, so the dialog still opens.
                                    if (info == null) {
                                        // Don't ask this server again
                                        lastBadStreamUrl = item.url;
                                        info = ShoutcastInfo.empty();
                                    }
                                    onTrackInfoReady(item, info);
                                }
                            });
                            // Storing the task lets the wait dialog's cancel listener and
                            // onDestroy stop it.
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(item.url);
                        } else {
                            onTrackInfoReady(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Get metadata
                        final AudioItem item = trackInfoItem;
                        // Shared by the asset and remote lookups. It clears the pending state,
                        // removes the wait dialog, copies the tags and opens dialog 2. With null
                        // metadata, only the item's title is shown and the other tag fields are
                        // left empty.
                        final MetadataTask.Listener callback = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(AudioMetadata metadata) {
                                metadataTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                                if (metadata == null) {
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                } else {
                                    trackInfoTitle = metadata.getTitle();
                                    trackInfoArtist = metadata.getArtist();
                                    trackInfoAlbum = metadata.getAlbum();
                                    trackInfoYear = metadata.getYear();
                                }
                                trackInfoShoutcast = "";
                                // The description always comes from the playlist item, not from
                                // the file's tags.
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            metadataTask = assetTask;
                            try {
                                String fileName = item.url;
                                String folder = playlist.folder;
                                // Asset paths are prefixed with the playlist's folder when it has
                                // one, e.g. folder "audio" and url "a.mp3" open "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the callback runs with null
                                // through the handler, so it executes after onPrepareDialog
                                // returns and still opens dialog 2 with the title alone.
                                e.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onMetadataLoaded(null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            metadataTask = task;
                            task.execute(item.url);
                        }
                    }
                } else {
                    // With no item to look up, such as after the lookup was cancelled, the wait
                    // dialog is removed on the next main-thread turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            // The go-to-current-track item is visible only when the service plays this playlist
            // and the playlist has a current index.
            if (playlist != null && audioService != null) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isThisPlaylist && trackIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns false for null and for the URL that last failed, so neither triggers a network
     * lookup.
     */
    private boolean isNewStreamUrl(String url) {
        return url != null && !url.equals(lastBadStreamUrl);
    }

    /**
     * True only for a non-empty file name whose path in the cache exists on disk; a null cache or
     * name returns false without touching the file system.
     */
    private boolean isCachedFilePresent(AudioCacheService cache, String fileName) {
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getCachedFilePath(fileName)).exists();
    }

    /**
     * Turns Shoutcast info into dialog text. All field writes and dialog calls are posted to the
     * main-thread handler, so the listener may call this from any thread.
     */
    private void onTrackInfoReady(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The empty info is compared by reference, so only the ShoutcastInfo.empty()
                    // value counts as no info.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line, e.g. "Station"
                        // and "Live Set" give "Station", two line separators, then "Live Set".
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                        // A non-zero serverStatus shows as online. Listener counts, peak, maximum
                        // and bitrate follow on separate lines.
                        trackInfoShoutcast = getString(info.serverStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * When coming back to a stopped screen with an expandable playlist, the manager's last status
     * decides the next step: EXPANDED re-expands and SAVED reloads the file if it is less than a
     * day old. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityTracker.reset();
            LoadStatus status = Podcast7038_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                // Re-expand
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is handing over a retained instance; onPause clears
        // it.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and progress state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUrl);
        // True if the track info dialog was being displayed
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // If showing, get scroll position
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live view only while the info dialog is showing;
            // otherwise the stored trackInfoScrollY is not saved.
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Progress and action bar status
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        // These flags let the recreated activity rebuild the refresh item and know whether the
        // playlist is expandable without asking the manager.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Rereads the play mode and seek bar, binds the player and the cache unless already bound or
     * requested, and registers the four local receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        seekBar = findViewById(R.id.seekbar);
        // bindRequested stops a second bindService while the first connection is still pending.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev137436.app239225.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev137436.app239225.extra.PLAYER_TYPE", 2);
            // The player is only bound, with BIND_AUTO_CREATE creating it if needed; playback
            // requests are sent separately with startService.
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev137436.app239225.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so under Android's rules it keeps
            // running after onStop unbinds it, until it stops itself or is stopped.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // When the cache is still bound, its files are reloaded directly instead of waiting
            // for a new connection.
            if (audioCacheBound && audioCache != null) {
                audioCache.setCurrentFile("audio_cache.dat");
                audioCache.loadAndMerge("Podcast7038_cache.dat");
            }
        }
        // LocalBroadcastManager delivers only broadcasts sent inside this process, on the main
        // thread.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app239225.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app239225.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app239225.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app239225.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app239225.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app239225.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app239225.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app239225.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app239225.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app239225.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app239225.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app239225.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app239225.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app239225.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Releases in reverse of onStart. It saves an expandable playlist unless the manager is
     * already saving or expanding, cancels the status task, unbinds both services and unregisters
     * the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        // If the playlist is expandable, save it unless
        // the manager is already saving or expanding it
        if (playlistExpandable && !Podcast7038_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbind the player, also when the bind has not connected yet
        if (audioBound || bindRequested) {
            // A connection that is only requested is still registered with the system, so it is
            // unbound too, and late callbacks cannot reach this stopped activity.
            unbindService(playerConnection);
            audioBound = false;
            bindRequested = false;
        }
        // Detach the cache from the adapter
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The adapter loses its cache reference before audioCache is set to null below.
        if (adapter != null) {
            adapter.setCache(null);
        }
        // Kick off a saving of the cache
        AudioCacheService.saveCache(this, audioCache);
        // The cache is saved while audioCache still holds the service, which is null if it never
        // connected.
        if (audioCacheBound || audioCacheStarted) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCache = null;
        }
        // Unregister the cache broadcast receiver
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Unregister the player broadcast receiver
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Unregister the ringtone broadcast receiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister the playlist manager broadcast receiver
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped; setStatusText and onStart look them up again.
        trackTitleView = null;
        seekBar = null;
        // Collapses any refresh progress and clears startProgressPending.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 leaves the previous toolbarColor unchanged.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * The override has an empty body and does not call the parent, so nothing from the parent's
     * version runs when the user leaves.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Starts one track in the service. It moves this playlist's cursor, hands the playlist over
     * and sends PLAY with the index and any saved position. Nothing happens unless the adapter has
     * an item at that index and the player is bound.
     */
    private void playTrack(int trackIndex) {
        // Select the track in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is read from the adapter, not from the playlist, so an index outside the
        // adapter's rows does nothing.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev137436.app239225.extra.TRACK_INDEX", trackIndex);
                // If this track has progress saved, add it to the intent
                if (audioCache != null) {
                    int progress = audioCache.getProgress(item.url);
                    // Progress 0 is still sent as SEEK_TO; only negative values leave the extra
                    // out.
                    if (progress >= 0) {
                        playIntent.putExtra("com.mivorio.dev137436.app239225.extra.SEEK_TO", progress);
                    }
                }
                startService(playIntent);
                // Dropping the cached title view makes the next setStatusText look it up again.
                trackTitleView = null;
                // If the player has dropped its binding, the PLAY intent is also used to bind
                // again, so the connection callback will resync the playlists.
                if (!audioBound) {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Only the first result is checked because each request asks for one permission; on a grant,
     * the stored index gets the matching ringtone type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // If permission granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // And set the ringtone
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                // If permission granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // And set the notification
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                // If permission granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // And set the alarm
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending state is cleared after every result, including codes passed to the parent.
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * If the service plays the same playlist, its current track is copied into newList. The item
     * is matched first, then the URI. Then the playlist is handed to the service. A different
     * playlist in the service returns early and is left untouched.
     */
    private void syncPlaylistFromService(Playlist newList) {
        // Get the playlist with current position from
        // the service if it's the same playlist
        if (audioService != null && newList != null) {
            // When the service has no playlist, the state copy is skipped and newList is simply
            // handed over below.
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                // When the service holds the very object this screen already uses, no index needs
                // resolving; only the state is copied.
                if (!oldList.isSameObject(playlist)) {
                    if (oldList.isSamePlaylist(newList)) {
                        int trackIndex = oldList.getCurrentIndex();
                        // The service's stored index is trusted only if it points at the item the
                        // service is playing. Otherwise the item is found in newList by identity,
                        // then by URL. Example: playing item at index 4 in the old list and at
                        // index 6 in newList gives index 6.
                        if (trackIndex == -1 || !AudioItem.areSame(oldList.getItem(trackIndex), audioService.getCurrentItem())) {
                            // Resolve the track index
                            AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null) {
                                trackIndex = newList.indexOfItem(audioItem);
                                if (trackIndex == -1) {
                                    trackIndex = newList.indexOfUri(audioItem.url);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }
                        // An unresolved index (-1) leaves newList's cursor where it was.
                        if (newList.isValidIndex(trackIndex)) {
                            newList.setCurrentIndex(trackIndex);
                        }
                    } else {
                        // A different playlist in the service returns before setPlaylist, so a
                        // reload cannot take over another list's playback.
                        return;
                    }
                }
                // The new list takes the service's player state, so the rows show playing or
                // paused correctly.
                newList.state = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 2;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Make sure the player and playlist match
        if (audioService != null) {
            // The mode goes to the service, to this playlist and into preferences, so every place
            // that reads it sees the same value.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Saved as the enum name under REPEAT_MODE in the preferences file named
        // "com.mivorio.dev137436.app239225.SoundBoardActivity".
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev137436.app239225.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the main thread and returns only after the write.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // The single toast is reused, so quick repeated taps replace its text instead of
            // stacking toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on the playlist, which the service plays from when it holds this playlist,
     * or, while this screen has no playlist yet, on the service's playlist, where getShuffleMode
     * reads it. A non-empty message is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // With neither a local playlist nor a service playlist, the mode is not stored anywhere.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        } else if (audioService != null && audioService.getPlaylist() != null) {
            audioService.getPlaylist().shuffleMode = mode;
        }
        if (message != null && message.length() > 0) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps the text for saving across recreation and shows it in the track title view, which is
     * looked up once and cached.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the time label only once; the label is cached in timeCurrentView.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Starts a new status pass each time and keeps only the newest reference. execute() queues it
     * on AsyncTask's default serial executor, so passes run one after another.
     */
    private void startCacheStatusTask() {
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute();
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True only when external storage is in the MEDIA_MOUNTED state; read-only mounts do not
     * count.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the service's playlist is the same playlist as this screen's, whatever its play
     * state.
     */
    private boolean isPlayingThisPlaylist() {
        // See if the service is playing this playlist
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no saved file is
     * newer than maxSavedAgeMillis.
     */
    private void loadPlaylist(long maxSavedAgeMillis) {
        // Start loading the playlist from disk
        Intent intent = new Intent("com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager.action.LOAD",
                null, this, Podcast7038_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.FILENAME", "Podcast7038_playlist.json");
        // An age of 0 is passed from onCreate while track info is showing or being fetched.
        intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSavedAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        // Create the save intent and service
        Intent intent = new Intent("com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager.action.SAVE",
                null, this, Podcast7038_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.FILENAME", "Podcast7038_playlist.json");
        // The manager reads the playlist to save from its static slot, so the slot is set before
        // the SAVE request starts.
        Podcast7038_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, with this activity as every listener, or gives the
     * existing adapter the new playlist. It then restores the scroll position and performs any
     * pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, audioCache));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache is not passed on, so an existing adapter keeps the cache it already
                // has.
                if (audioCache != null) {
                    adapter.setCache(audioCache);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the player is stopped, or paused on another playlist, so
            // a track of this list that is already playing or paused is not restarted. The request
            // is dropped either way.
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Only start playback when the player is stopped, or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Only start playback when the player is stopped, or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
            }
            // refreshPending is cleared only when the playlist and the player are both present;
            // otherwise it waits for the service connection.
            refreshPending = false;
        }
    }

    private void restoreScrollPosition() {
        // getPreferences is this activity's own preferences file, so listIndex does not clash with
        // other screens.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // When nothing was saved, the list opens at position 0.
            int firstVisibleIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
    }

    private void saveListPosition() {
        // Save the list position and player state in the preferences
        if (layoutManager != null) {
            // The first fully visible row is saved, so after restore the list starts at a whole
            // row.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, so the top is saved instead.
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        // The player state is saved as its enum name, together with the playlist's
                        // current index.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * If the menu item does not exist yet, only startProgressPending is set, and
     * onCreateOptionsMenu shows the progress later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Clears startProgressPending even when there is no item to collapse, so a stale request is
     * not replayed.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid item, not a live stream, and (for the
     * ringtone type only) a telephony device. Then it starts SetRingtoneService with the item, its
     * folder and the type. Each failure shows its own toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app239225.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app239225.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app239225.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by its which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Receives the playlist manager's results and swaps a loaded or expanded playlist into the
     * screen and, when it matches, into the player.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // The match test runs before the playlist field is replaced, so it compares the
            // service with the old playlist; a service with no playlist also counts as a match.
            if ("com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // See if the active playlist should be replaced
                boolean audioServiceMatches = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat and shuffle are carried over from the current screen, so a reload keeps
                // the user's modes.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast7038_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's current track and state into the new list, then redraws
                    // it.
                    syncPlaylistFromService(playlist);
                    refreshAdapter();
                    // A loaded playlist is saved again at once; the expanded branch skips this
                    // because the expand request already asked for a save.
                    savePlaylist();
                    if (audioServiceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Expand it, it has not been loaded
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // See if the active playlist should be replaced
                boolean audioServiceMatches = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Same replacement as PLAYLIST_LOADED, without the extra save, and followed by
                // hiding the refresh progress.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast7038_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistFromService(playlist);
                    refreshAdapter();
                    if (audioServiceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Hide the progress indicator in the toolbar
                hideRefreshAction();
            } else if ("com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // Nothing
            } else if ("com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String status = intent.getStringExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // LoadStatus.valueOf throws IllegalArgumentException for a status string that
                    // is not a constant name; only ERROR_EXPANDING acts, by hiding the refresh
                    // progress.
                    LoadStatus loadStatus = LoadStatus.valueOf(status);
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            // Hide the progress indicator in the toolbar
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Follows the player's broadcasts, but only while it plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Ignore broadcasts unless the service is playing this playlist
            if (!isPlayingThisPlaylist()) {
                // Broadcasts about another playlist are ignored, so this list's seek bar and rows
                // are not overwritten.
                return;
            }
            if ("com.mivorio.dev137436.app239225.broadcast.STATE_CHANGED".equals(intentAction)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app239225.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // Get the position and update the time field
                    int position = intent.getIntExtra("com.mivorio.dev137436.app239225.extra.SEEK_POSITION", 0);
                    // The maximum is set from the player's duration on every update, so a new
                    // track's length applies at its first position broadcast.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatTime(position));
                }
            } else if ("com.mivorio.dev137436.app239225.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // Nothing to do here
            } else if ("com.mivorio.dev137436.app239225.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Nothing to do here
            } else if ("com.mivorio.dev137436.app239225.broadcast.ERROR".equals(intentAction)) {
                // A player error message replaces the status text in the track title view.
                String message = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts between onStart and
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.mivorio.dev137436.app239225.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                // Nothing to do here
            }
        }
    }

    /**
     * Reacts to the cache service's broadcasts by redrawing rows, showing toasts or starting a new
     * status pass.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app239225.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Update listeners
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app239225.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev137436.app239225.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.mivorio.dev137436.app239225.AudioCache.broadcast.DELETED".equals(action)) {
                // The delete toast appears only when the deleted URL belongs to a track of this
                // playlist.
                String uri = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(uri);
                        if (index != -1) {
                            Toast.makeText(Podcast7038.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app239225.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.FILENAME");
                // Only loads of the two files this screen uses, "audio_cache.dat" and
                // "Podcast7038_cache.dat", trigger a new status pass and redraw.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast7038_cache.dat"))) {
                    // The load may have occurred long after the initial
                    // status check
                    startCacheStatusTask();
                    // Update listeners
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev137436.app239225.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do here
            } else if ("com.mivorio.dev137436.app239225.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors with a non-empty message are shown as a long toast.
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast7038.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * A raw AsyncTask whose background result is a Boolean telling whether any cache entry
     * changed.
     */
    final class CacheStatusTask extends AsyncTask {

        public CacheStatusTask() {
        }

        // Brings the cache states of the playlist's tracks in line with
        // the files on disk and the player state
        @Override
        protected final Object doInBackground(Object[] params) {
            // The fields are read once, here on the background thread: onStop sets audioCache to
            // null and a playlist broadcast swaps playlist while the loop runs. The loop stops
            // early once the task is cancelled.
            Playlist currentPlaylist = playlist;
            // The service references are read once here, like the playlist, so later changes to
            // the fields do not affect this pass.
            AudioCacheService audioCache = Podcast7038.this.audioCache;
            AudioService audioService = Podcast7038.this.audioService;
            boolean somethingChanged = false;
            if (currentPlaylist != null && audioCache != null) {
                // Storage availability and the auto-download setting are read once for the whole
                // pass.
                boolean storageAvailable = StorageHelper.isStorageAvailable();
                boolean queuedItemsEnabled = StorageHelper.isAutoDownloadEnabled();
                // With a bound player, the pass also updates playing, streaming, paused and
                // stopped statuses; without one, only download flags are checked.
                if (audioService != null) {
                    boolean isActivePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, a placeholder item stands in for the
                    // current item; the current-track branch below also requires isActivePlaylist,
                    // so it cannot fire.
                    AudioItem audioItem = isActivePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = currentPlaylist.size();
                    somethingChanged = false;
                    // Rows are checked one by one until the end of the list or until the task is
                    // cancelled.
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem playlistItem = currentPlaylist.getItem(i);
                        if (playlistItem != null) {
                            String mediaUrl = playlistItem.url;
                            boolean isCurrentTrack = playlistItem.isSameAs(audioItem);
                            // See if it's in the cache
                            if (audioCache.contains(mediaUrl)) {
                                // Only URLs the cache already contains are reconciled; other rows
                                // can still get a playing status in the current-track step below.
                                CacheItem cacheItem = audioCache.getItem(mediaUrl);
                                if (cacheItem.downloaded) {
                                    // An item marked as downloaded whose file is gone, or whose
                                    // storage is missing, gets its downloaded flag cleared, and a
                                    // DOWNLOADED status becomes NONE in the same pass.
                                    if (!(storageAvailable && isCachedFilePresent(audioCache, cacheItem.fileName))) {
                                        // The file is gone
                                        audioCache.setDownloaded(mediaUrl, false);
                                        // Example: a downloaded item whose file is gone moves from
                                        // DOWNLOADED to NONE; one that was PAUSED keeps PAUSED but
                                        // loses the downloaded flag.
                                        audioCache.setStatus(mediaUrl, cacheItem.status == CacheItem.Status.DOWNLOADED
                                                ? CacheItem.Status.NONE : cacheItem.status);
                                        somethingChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // An entry with DOWNLOADED status but no downloaded flag gets
                                    // the flag when its file exists, or drops to NONE when it does
                                    // not; both count as a change.
                                    if (storageAvailable && isCachedFilePresent(audioCache, cacheItem.fileName)) {
                                        audioCache.setDownloaded(mediaUrl, true);
                                    } else {
                                        audioCache.setStatus(mediaUrl, CacheItem.Status.NONE);
                                    }
                                    somethingChanged = true;
                                }
                                // Queued items are started only when auto download is enabled, and
                                // only for remote tracks that are not live streams.
                                CacheItem.Status status = cacheItem.status;
                                if (queuedItemsEnabled && status == CacheItem.Status.QUEUED) {
                                    // Download queued remote items
                                    if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                                        // downloadAndPlay is called with false, the same call the
                                        // plain Download menu entry makes.
                                        audioCache.downloadAndPlay(playlistItem.url, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isActivePlaylist || !isCurrentTrack)) {
                                    // This isn't playing anymore
                                    audioCache.setStatus(mediaUrl, CacheItem.Status.STOPPED);
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // player's current track of this list is set to STOPPED.
                                    somethingChanged = true;
                                }
                            }
                            // Is this the current track?
                            if (isActivePlaylist && isCurrentTrack) {
                                // The current track's status follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused. Any other player
                                // state leaves the row as it is and skips the change mark.
                                CacheItem.Status newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                audioCache.setStatus(mediaUrl, newStatus);
                                somethingChanged = true;
                            }
                        }
                    }
                } else {
                    // No player, so only check the downloaded files
                    int playlistCount = currentPlaylist.size();
                    // The branch without a player only fixes download flags against the files on
                    // disk.
                    somethingChanged = false;
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem playlistItem = currentPlaylist.getItem(i);
                        if (playlistItem != null) {
                            String mediaUrl = playlistItem.url;
                            if (audioCache.contains(mediaUrl)) {
                                CacheItem cacheItem = audioCache.getItem(mediaUrl);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry whose file is present needs nothing and
                                    // does not count as a change.
                                    if (storageAvailable && isCachedFilePresent(audioCache, cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCache.setDownloaded(mediaUrl, false);
                                    audioCache.setStatus(mediaUrl, cacheItem.status == CacheItem.Status.DOWNLOADED
                                            ? CacheItem.Status.NONE : cacheItem.status);
                                } else {
                                    // Entries that are neither flagged downloaded nor in
                                    // DOWNLOADED status are skipped.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFilePresent(audioCache, cacheItem.fileName)) {
                                        audioCache.setDownloaded(mediaUrl, true);
                                    } else {
                                        audioCache.setStatus(mediaUrl, CacheItem.Status.NONE);
                                    }
                                }
                                // Reached only after one of the fixes above, so somethingChanged
                                // is set only for entries that were actually changed.
                                somethingChanged = true;
                            }
                        }
                    }
                }
            }
            // The boolean is returned boxed as the AsyncTask result and unboxed in onPostExecute.
            return somethingChanged;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Runs on the main thread; the rows are redrawn only when the pass changed something,
            // the task was not cancelled and the list view still exists.
            Boolean somethingChanged = (Boolean) o;
            if (!isCancelled() && somethingChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Cancellation needs no cleanup, because the pass only changes the cache entries it
         * already reached.
         */
        @Override
        protected final void onCancelled() {
        }
    }
}
