/*
 * Marks one key downloaded in an index file on a worker thread, then writes the whole index to
 * that file. It prefers the map AudioCacheService registered under the file name, so the in-memory
 * map and the file agree. Otherwise it reads the file or starts an empty map. A foreground
 * notification is posted before each start's work.
 */
package com.mivorio.dev137436.app239225;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Handles AudioCacheUpdater.action.SET_DOWNLOADED: marks extra.KEY downloaded in the index file
 * extra.AUDIO_CACHE_FILENAME (the registered map, else the file on disk) and writes that file.
 * Answers with AudioCacheUpdater.broadcast.SAVED or ERROR carrying all incoming extras. Started
 * as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 7038002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev137436.app239225.extra.KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                int size = AudioCacheService.getDefaultCacheSize();
                // A map read or created here is not registered, so only the file carries the
                // change. A missing file yields a new index holding just this key.
                map = file.exists() ? AudioCacheMap.read(file, size) : new AudioCacheMap(size, null);
            }
            // Pinning before setStatus means the evict run inside each setter can never drop this
            // entry.
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev137436.app239225.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All incoming extras, including the key, go back, so a receiver can tell which item was
        // saved.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
