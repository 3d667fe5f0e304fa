/*
 * Runs playlist jobs one at a time on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL intents, and reports each outcome as a local broadcast. Every state change goes
 * through setStatus, which keeps it in the status field and also writes it to a private
 * preferences file, so the static readStatus helpers can report progress from other components
 * without a service instance. The loaded or expanded playlist is kept in a static field that all
 * callers share. CANCEL is handled in onStartCommand on the main thread, so it can reach a job
 * that is already running; the job checks for cancellation after its work returns.
 */
package com.mivorio.dev137436.app239225;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio84795_PlaylistManager extends IntentService {
    public Radio84795_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio84795_PlaylistManager");
    }

    /**
     * The prefix of this manager's action and broadcast names, with its trailing dot. It differs
     * from the preferences file that readStatus and saveStatusPreference open.
     */
    public static String getNamePrefix() {
        return "com.mivorio.dev137436.app239225.Radio84795.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when the file has no STATUS key. The stored string is always a LoadStatus
     * name written by saveStatusPreference, so valueOf maps it back to the same constant.
     */
    static LoadStatus readStatus(ContextWrapper aCtxw) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences sp = aCtxw.getSharedPreferences("com.mivorio.dev137436.app239225.Radio84795.PlaylistManager", Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains("STATUS")) {
            result = LoadStatus.valueOf(sp.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper aCtxw) {
        return readStatus(aCtxw) == LoadStatus.EXPANDING;
    }

    /**
     * EXPANDING counts in both of these helpers, because an expand can also start a save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper aCtxw) {
        LoadStatus status = readStatus(aCtxw);
		return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper aCtxw) {
        LoadStatus status = readStatus(aCtxw);
		return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
    }

    /**
     * Static, so it outlives any one service instance; it is replaced only by a successful LOAD or
     * EXPAND.
     */
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read and write them.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Only onStartCommand sets this, and nothing resets it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
	private static volatile Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
    static Intent createLoadIntent(Context aContext, final String aFilename) {
        Intent result = new Intent("com.mivorio.dev137436.app239225.Radio84795.PlaylistManager.action.LOAD", null, aContext, Radio84795_PlaylistManager.class);
        result.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.FILENAME", aFilename);
        // A max age of 0 makes loadPlaylist accept a stored copy of any age.
        result.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app239225.Radio84795.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted at once, so isLoadingOrExpanding is true while the read runs.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.FILENAME");
                // When the extra is missing, a copy may be at most one day old.
                final long maxAge = intent.getLongExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the read returns and wins even when a playlist
                    // was read.
                    if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
						Intent loaded = new Intent();
						loaded.setAction("com.mivorio.dev137436.app239225.Radio84795.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status stays FRESH, as loadPlaylist set it.
						currentPlaylist = playlist;
						loaded.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.FILENAME", filename);
						loaded.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(loaded);
                    } else {
						Intent notLoaded = new Intent();
						notLoaded.setAction("com.mivorio.dev137436.app239225.Radio84795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The STATUS extra tells the receiver why nothing loaded: STALE, NOT_FOUND
						// or ERROR_LOADING, or still LOADING when the store reported an error
						// without throwing.
						notLoaded.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.STATUS", status.name());
						notLoaded.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoaded);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev137436.app239225.Radio84795.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(LoadStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String plId = playlist.id;
					// Each id defaults to 0, so the caller has to supply all four array resources
					// for getStringArray to find them.
					final int filesResId = intent.getIntExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.FILENAME");
					// This is true only when the extra is true and the filename is not empty. A
					// missing (null) filename still passes this test, and savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist newPlaylist;
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						newPlaylist = null;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander starts from the old playlist's id and title and copies
							// its metadata. It then adds tracks from four parallel resource
							// arrays.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.author = playlist.author;
								playlistExpander.artworkUrl = playlist.artworkUrl;
								playlistExpander.summary = playlist.summary;
								playlistExpander.link = playlist.link;
								playlistExpander.ownerClassName = playlist.ownerClassName;
								newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								newPlaylist = null;
							}
						} else {
							newPlaylist = null;
						}
					} else {
						newPlaylist = null;
					}
					// A cancel made while addTracks or build was running is reported here, even if
					// a playlist was built.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					} else if (newPlaylist != null) {
						setStatus(LoadStatus.EXPANDED);
						// The audio service gets the playlist object from before the expansion.
						// Only then does the new one become current.
						AudioService.onPlaylistExpanded(playlist);
						Intent expanded = new Intent();
						expanded.setAction("com.mivorio.dev137436.app239225.Radio84795.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						playlist = newPlaylist;
						setCurrentPlaylist(playlist);
						expanded.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(expanded);
						if (saveAfterExpanding) {
							// This runs on the same worker thread after the broadcast. The status
							// moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} else if (!cancelled) {
						// A cancel seen before expanding has already been reported.
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if ("com.mivorio.dev137436.app239225.Radio84795.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(LoadStatus.SAVING);
                // savePlaylist sets SAVING again and rejects a null or empty filename.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev137436.app239225.Radio84795.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A read that is pending or running is marked cancelled. While the status is SAVING this
        // step is skipped, so a store that is writing is not marked.
        if ((status != LoadStatus.SAVING) && (playlistStore != null) && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent is queued. Without this check, a CANCEL would wait
        // behind the job it is meant to stop.
        if ((intent != null) && "com.mivorio.dev137436.app239225.Radio84795.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String aFilename, final long aMaxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is taken before the read, so the read's own duration is not counted in
                // the age.
                final long now = System.currentTimeMillis();
                playlistStore.read(this, aFilename);
                if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
                    long age = now - playlistStore.timestamp;
                    // With a maximum of one day (86,400,000 ms) and a timestamp 90,000,000 ms old,
                    // the age is over the limit, so the status is STALE and null is returned. A
                    // timestamp in the future gives a negative age, which is also STALE unless the
                    // maximum is 0 or less.
                    if ((aMaxAgeMillis <= 0) || ((age >= 0) && (age <= aMaxAgeMillis))) {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                }
            } catch (FileNotFoundException aEx) {
				playlist = null;
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException aEx) {
				playlist = null;
				aEx.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist aPlaylist, String aFilename) {
        if ((aPlaylist != null) && (aFilename != null) && !"".equals(aFilename)) {
            setStatus(LoadStatus.SAVING);
            // This replaces any store left by a read, so onDestroy and CANCEL act on the writer.
            this.playlistStore = new Playlist.PlaylistStore(aPlaylist);
            if (playlistStore != null) {
                try {
                    playlistStore.write(this, aFilename);
                    setStatus(LoadStatus.SAVED);
					broadcastPlaylistSaved(aFilename);
                } catch (IOException e) {
					e.printStackTrace();
                    setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(aFilename, null);
                }
            }
        } else {
            setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
        }
    }

    private void setStatus(LoadStatus aStatus) {
        // The field gives broadcasts their STATUS extra; the preference serves readStatus.
        status = aStatus;
        saveStatusPreference("STATUS", aStatus);
    }
	
	/**
	 * The filename and the playlist id are each added only when non-null, and the current status
	 * is always included.
	 */
	private void broadcastError(String aFilename, String aPlaylistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app239225.Radio84795.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.STATUS", status.name());
		if (aFilename != null)
			intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.FILENAME", aFilename);
		if (aPlaylistId != null)
			intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.PLAYLIST_ID", aPlaylistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String aFilename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app239225.Radio84795.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.FILENAME", aFilename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPreference(String aName, LoadStatus aStatus) {
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev137436.app239225.Radio84795.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
				spe.putString(aName, aStatus.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				spe.commit();
			}
        }
    }
}
