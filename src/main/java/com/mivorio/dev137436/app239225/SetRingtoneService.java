/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * item, asset folder and type; save registers a new MediaStore audio entry and streams into it the
 * bytes that open picks; the returned content URI then becomes the default for that type. Any
 * IOException or RuntimeException along the way produces the error broadcast instead. Both outcome
 * broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
 */
package com.mivorio.dev137436.app239225;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes an audio item (extras AUDIO_ITEM, AUDIO_FOLDER for assets, RINGTONE_TYPE a
 * RingtoneManager.TYPE_*) the default sound of that type: registers a sound with MediaStore in the
 * shared folder of the type, copies the item into it and sets it through RingtoneManager. Sends
 * the local broadcast RINGTONE_SET, or ERROR with the extra ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev137436.app239225.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra falls back to the ringtone type.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // save runs before the default is set, so the default changes only after the copy has
            // finished.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, save(item, folder, type));
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a missing exception message into the text "null", so the extra
            // is never absent.
            result = new Intent(PREFIX + "ERROR")
                    .putExtra("com.mivorio.dev137436.app239225.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // The default category is added so that receivers registered with a category-matching
        // filter get the broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Adds a sound of the type to MediaStore (shared storage) and copies the item's data into it. */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types get their own shared folder; every other type, TYPE_ALL
        // included, goes to the ringtones folder.
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the URL's last segment, e.g. a URL ending in /sounds/bell.mp3 gives
        // bell.mp3. The MIME type is guessed from that extension and falls back to audio/mpeg.
        String name = Uri.parse(item.url).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Each of the three flags is true only for its own type, so TYPE_ALL sets none of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From Android 10, MediaStore places the file using the relative path. Earlier versions
        // need the folder created beforehand and the absolute file path in DATA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(dirName);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        // A null URI means nothing was registered, so there is no stream to write.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("MediaStore did not register " + name);
        }
        InputStream in = open(item, folder);
        try {
            OutputStream out = getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Output is closed before input, and each one is closed even when the copy fails.
                out.close();
            }
        } finally {
            in.close();
        }
        return uri;
    }

    /** The item's data: an asset, the downloaded copy in the audio cache, the URL, or a local file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder is prefixed to the asset path, e.g. folder sounds and url
            // bell.mp3 give sounds/bell.mp3.
            return getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
        }
        // A cached copy is used only when the cache exists and reports this URL ready, and it wins
        // over a new download.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isReady(item.url)) {
            return new FileInputStream(cache.getFilePath(item.url));
        }
        if (item.isRemote()) {
            return new URL(item.url).openStream();
        }
        // A local item's URL is parsed as a URI, and its path component names the file.
        return new FileInputStream(Uri.parse(item.url).getPath());
    }
}
