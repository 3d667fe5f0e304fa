package com.mivorio.dev137436.app239225;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache index: per URL its status, playback progress, downloaded (pinned) flag, file
 * name and temp path. Beyond maxEntries the least recently used unpinned entries are dropped and
 * their files deleted. All methods are synchronized, so worker threads may use it.
 */
public class AudioCacheMap implements AudioCacheApi {
    /** Told after an evicted entry's file was deleted (or failed to be). */
    public interface EvictionListener {
        void onDeleteResult(String key, String filePath, boolean success);
    }

    /** A map that stands for "no cache"; compared by identity. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;
    /** Serializes reading and writing of index files by the loader, saver and updater. */
    private static final Object FILE_LOCK = new Object();

    public AudioCacheApi.StatusListener statusListener;
    public EvictionListener evictionListener;

    private final int maxEntries;
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);
    private String directory;

    private static final class Entry {
        CacheItem.Status status = CacheItem.Status.NONE;
        int progress = -1;
        boolean pinned;
        String fileName;
        String tempPath;
    }

    public AudioCacheMap(int maxEntries, EvictionListener evictionListener) {
        this.maxEntries = maxEntries;
        this.evictionListener = evictionListener;
    }

    /** Reads an index file written by {@link #write(File)}. */
    static AudioCacheMap read(File file, int maxEntries) throws IOException {
        AudioCacheMap map = new AudioCacheMap(maxEntries, null);
        synchronized (FILE_LOCK) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                if (in.readInt() != FILE_VERSION) {
                    throw new IOException("Unknown cache file version: " + file);
                }
                for (int count = in.readInt(); count > 0; count--) {
                    Entry entry = new Entry();
                    String key = in.readUTF();
                    entry.status = CacheItem.Status.valueOf(in.readUTF());
                    entry.progress = in.readInt();
                    entry.pinned = in.readBoolean();
                    entry.fileName = in.readUTF();
                    entry.tempPath = in.readUTF();
                    map.entries.put(key, entry);
                }
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad cache file: " + file, e);
            }
        }
        return map;
    }

    /** Writes the whole index to file. */
    void write(File file) throws IOException {
        synchronized (FILE_LOCK) {
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
                synchronized (this) {
                    out.writeInt(FILE_VERSION);
                    out.writeInt(entries.size());
                    for (Map.Entry<String, Entry> e : entries.entrySet()) {
                        Entry entry = e.getValue();
                        out.writeUTF(e.getKey());
                        out.writeUTF(entry.status.name());
                        out.writeInt(entry.progress);
                        out.writeBoolean(entry.pinned);
                        out.writeUTF(entry.fileName);
                        out.writeUTF(entry.tempPath != null ? entry.tempPath : "");
                    }
                }
            }
        }
    }

    /** Copies the other map's entries into this one; the other map wins on a conflict. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, Entry> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.entries);
        }
        synchronized (this) {
            entries.putAll(copy);
        }
        evict();
    }

    public synchronized boolean contains(String key) {
        return entries.containsKey(key);
    }

    /** Sets the status, creating the entry if needed, and tells the status listener of a change. */
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            Entry entry = entry(key);
            changed = entry.status != status;
            entry.status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
        evict();
    }

    /** Pinned means downloaded: the file is kept and the entry is never evicted. */
    public void setPinned(String key, boolean pinned) {
        synchronized (this) {
            entry(key).pinned = pinned;
        }
        evict();
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    @Override
    public synchronized int getProgress(String key) {
        Entry entry = entries.get(key);
        return entry != null ? entry.progress : -1;
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            entry(key).progress = progress;
        }
        evict();
    }

    @Override
    public synchronized CacheItem.Status getStatus(String key) {
        Entry entry = entries.get(key);
        return entry != null ? entry.status : CacheItem.Status.NONE;
    }

    /** True when the item is downloaded, so its file is expected at {@link #getFilePath}. */
    public synchronized boolean isReady(String key) {
        Entry entry = entries.get(key);
        return entry != null && entry.pinned;
    }

    /** Absolute path of the item's file in the cache directory. */
    public String getFilePath(String key) {
        String fileName;
        synchronized (this) {
            Entry entry = entries.get(key);
            fileName = entry != null ? entry.fileName : fileNameFor(key);
        }
        return getDirectory() + "/" + fileName;
    }

    /** The cache directory: app-specific external storage, else the app's files. */
    public synchronized String getDirectory() {
        if (directory == null) {
            Context context = MivorioApplication.getAppContext();
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
            if (dir == null) {
                dir = new File(context.getFilesDir(), Environment.DIRECTORY_PODCASTS);
            }
            directory = dir.getAbsolutePath();
        }
        return directory;
    }

    public String getTempPath(String key) {
        synchronized (this) {
            Entry entry = entries.get(key);
            if (entry != null && entry.tempPath != null && entry.tempPath.length() > 0) {
                return entry.tempPath;
            }
        }
        return getFilePath(key) + ".part";
    }

    public synchronized void setTempPath(String key, String path) {
        entry(key).tempPath = path;
    }

    /** A copy of the entry, or an empty item when the key is unknown. */
    public synchronized CacheItem getItem(String key) {
        Entry entry = entries.get(key);
        return entry != null ? new CacheItem(entry.status, entry.pinned, entry.fileName) : CacheItem.empty();
    }

    public String getCacheKey(String uri) {
        return uri;
    }

    private Entry entry(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry();
            entry.fileName = fileNameFor(key);
            entries.put(key, entry);
        }
        return entry;
    }

    /** A file name unique to the URL that keeps the URL's last path segment. */
    private static String fileNameFor(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        return String.format("%08x-%s", key.hashCode(), name.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    /** Drops the least recently used unpinned entries beyond maxEntries and deletes their files. */
    private void evict() {
        List<String> keys = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator();
            while (entries.size() > maxEntries && it.hasNext()) {
                Map.Entry<String, Entry> e = it.next();
                if (!e.getValue().pinned) {
                    it.remove();
                    keys.add(e.getKey());
                    paths.add(getDirectory() + "/" + e.getValue().fileName);
                }
            }
        }
        for (int i = 0; i < keys.size(); i++) {
            File file = new File(paths.get(i));
            if (file.exists()) {
                boolean success = file.delete();
                EvictionListener listener = evictionListener;
                if (listener != null) {
                    listener.onDeleteResult(keys.get(i), paths.get(i), success);
                }
            }
        }
    }
}
