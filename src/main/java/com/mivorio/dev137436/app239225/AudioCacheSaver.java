/*
 * Runs as a foreground IntentService: each start posts a notification first, then onHandleIntent
 * looks up the map AudioCacheService registered under the FILENAME extra. It writes that map to
 * the same-named file in the app's private files and broadcasts SAVED or ERROR locally.
 * AudioCacheLoader reads the same extra, and AudioCacheUpdater reuses this notification.
 */
package com.mivorio.dev137436.app239225;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under extra.FILENAME to that index file in the app's files and
 * answers with AudioCacheSaver.broadcast.SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev137436.app239225.extra.FILENAME";
    /**
     * Differs from AudioCacheUpdater's id, so the two services' notifications stay apart.
     */
    private static final int NOTIFICATION_ID = 7038001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The low-priority notification shown while a cache index file is written. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification is posted before the work on every start, since the service is started
        // as a foreground service.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "SAVED";
        try {
            // A file name with no registered map counts as a failure: nothing is written and the
            // reply says ERROR.
            if (map == null) {
                throw new IOException("No cache registered for " + fileName);
            }
            map.write(getFileStreamPath(fileName));
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev137436.app239225.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader and updater replies, only the file name is sent back, not every
        // incoming extra.
        reply.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
