package com.mivorio.dev137436.app239225;

import android.content.Context;

/**
 * A snapshot of one audio cache entry, as handed out by {@link AudioCacheMap#getItem(String)}.
 */
public class CacheItem {
    /** State of a cached audio item; the names are sent in STATUS_CHANGE broadcasts. */
    public enum Status {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelResId;

        Status(int labelResId) {
            this.labelResId = labelResId;
        }

        /** The text shown for this status. */
        public String getLabel(Context context) {
            return context.getString(labelResId);
        }
    }

    public Status status;
    /** True when the file is downloaded and kept (pinned) in the cache directory. */
    public boolean downloaded;
    /** Bare name of the file inside the cache directory. */
    public String fileName;

    CacheItem(Status status, boolean downloaded, String fileName) {
        this.status = status;
        this.downloaded = downloaded;
        this.fileName = fileName;
    }

    /** An item that is not in the cache. */
    public static CacheItem empty() {
        return new CacheItem(Status.NONE, false, "");
    }
}
