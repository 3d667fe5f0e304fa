/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one queued
 * intent at a time by dispatching on the action string in onHandleIntent. Each step records a
 * LoadStatus in the volatile field and also in private SharedPreferences under "STATUS", so
 * callers can poll progress through the static readStatus helpers. Results go out as local
 * broadcasts that carry the filename, the playlist id or the status name. The last loaded or
 * expanded playlist sits in a static field: EXPAND builds on it and SAVE writes it. A CANCEL
 * intent is intercepted in onStartCommand on the main thread, which flags the current store and
 * expander so the running work can stop.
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

public class Podcast7038_PlaylistManager extends IntentService {
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared in this class;
     * onHandleIntent checks it after a load and before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onDestroy, on the main thread, reads it while the worker thread writes it
     * through setStatus.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Replaced by every load and save; onStartCommand and onDestroy read it from the main thread
     * to mark it cancelled.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a service instance; set by a successful load or expansion and read by
     * EXPAND, SAVE and getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Podcast7038_PlaylistManager() {
        super("Podcast7038_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent aimed at this service; starting the service with it queues a
     * load of filename.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager.action.LOAD",
                                   null,
                                   context,
                                   Podcast7038_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the staleness check, so the playlist is always loaded.
        intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled or stale. If the store cancels
     * without throwing, the status stays LOADING until the caller reports the cancel; an error
     * reported without throwing sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before the read, so the file's age is measured from when the
                // load began.
                long loadTime = System.currentTimeMillis();
                store.read(this, filename);
                if (!store.isCancelled() && !store.hasError()) {
                    long fileAge = loadTime - store.timestamp;
                    // Example: with maxAge of one day (86,400,000 ms) and a timestamp 2 hours
                    // before loadTime, fileAge is 7,200,000, so the playlist is fresh; a timestamp
                    // later than loadTime gives a negative age and is treated as stale.
                    if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                        playlist = store.createPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // in loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                } else if (store.hasError()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads what setStatus last committed to the same preferences file and returns UNKNOWN if
     * nothing has been written yet; a stored string that is not a LoadStatus name makes valueOf
     * throw.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String status = prefs.getString("STATUS", LoadStatus.UNKNOWN.name());
                result = LoadStatus.valueOf(status);
            }
        }
        return result;
    }

    /**
     * Action names, broadcast names and the preferences file share this prefix; extra keys use a
     * different prefix without "Podcast7038.".
     */
    public static String getNamePrefix() {
        return "com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * On success it sets SAVED, broadcasts PLAYLIST_SAVED and returns early; every failure path
     * falls through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        LoadStatus errorStatus;

        // A null playlist, as when SAVE arrives before anything is loaded, or a missing filename
        // fails without creating a store.
        if (playlist == null || filename == null || "".equals(filename)) {
            errorStatus = LoadStatus.ERROR_SAVING;
        } else {
            setStatus(LoadStatus.SAVING);
            // The new store replaces the field, but onDestroy leaves it alone while the status is
            // SAVING, so a cancel cannot interrupt the write.
            store = new Playlist.PlaylistStore(playlist);
            try {
                store.write(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            errorStatus = LoadStatus.ERROR_SAVING;
        }
        setStatus(errorStatus);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, then commit() writes the preference synchronously, so readStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(String name, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor!=null){
                editor.putString(name,status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so callers set the error status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    /**
     * Both checks read the persisted status, so they work from any component holding a
     * ContextWrapper without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Notify the loader/saver that we have been destroyed.
        if (status != LoadStatus.SAVING && store != null) {
            if (store.isRunning()
                    || store.isPending()) {
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if(expander != null){
            if(expander.isRunning() || expander.isPending()){
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, so a long read or expansion never blocks the main thread, and
     * intents are handled strictly in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the read so that isLoadingOrExpanding reports true
                // for its whole duration.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.FILENAME");
                // When the extra is absent the maximum age defaults to one day. createLoadIntent
                // always passes 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist newPlaylist = null;
                // An empty string is not null, so broadcastError still adds it as the FILENAME
                // extra; a null filename leaves that extra out.
                if(filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after the read because a CANCEL can arrive while it runs; a cancel wins
                // even over a successfully loaded playlist, which is then dropped.
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = newPlaylist;
                    broadcastIntent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                // Reached when loadPlaylist returned null without a cancel; the STATUS extra tells
                // receivers whether the file was NOT_FOUND, STALE or ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else if ("com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Takes a local copy of the static field so the whole expansion works on one
                // playlist even if setLoadedPlaylist is called meanwhile.
                Playlist expandingPl = loadedPlaylist;
                if (expandingPl != null) {
                    String id = expandingPl.id;
                    /* Playlist resource ids */
                    int filesResId = intent.getIntExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String saveToFilename = intent.getStringExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename other than ""; a null filename passes
                    // this test and then ends in ERROR_SAVING inside savePlaylist.
                    boolean saveAfterExpand = !"".equals(saveToFilename) && intent.getBooleanExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;

                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null,id);
                    } else if (expandingPl != null) {
                        Resources resources;
                        if ((resources = getResources()) != null) {
                            expander = new Playlist.PlaylistExpander(expandingPl.id,
                                                                     expandingPl.title);
                            if(expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.artist = expandingPl.artist;
                                expander.author = expandingPl.author;
                                expander.artworkUrl = expandingPl.artworkUrl;
                                expander.category = expandingPl.category;
                                expander.ownerClassName = expandingPl.ownerClassName;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The cancel check follows build(), so a cancel during expansion discards any
                    // playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null,id);
                        return;
                    } else if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandingPl);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist is replaced before the broadcast, so receivers that call
                        // getLoadedPlaylist get the expanded playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // The save runs on this same worker thread after the EXPANDED broadcast,
                        // moving the status on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, saveToFilename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null,id);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if("com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager.action.SAVE".equals(action)){
                setStatus(LoadStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this moment; if nothing is loaded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist,intent.getStringExtra("com.mivorio.dev137436.app239225.PlaylistManager.extra.FILENAME"));
            }else if("com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager.action.CANCEL".equals(action)){
                // Do nothing, this action gets handled by onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel action is handled here so that it takes effect at once,
        // rather than waiting in the queue for onHandleIntent.
        if(intent != null) {
            if ("com.mivorio.dev137436.app239225.Podcast7038.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no start id stops the service regardless of queued intents, and
                // onDestroy then marks the store and expander cancelled.
                stopSelf();
            }
        }
        // The super call still queues every intent, CANCEL included, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
