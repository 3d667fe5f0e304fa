package com.mivorio.dev137436.app239225;

/**
 * Read access to the audio cache state of one item, keyed by its URL.
 */
public interface AudioCacheApi {
    /** Playback position in ms, or -1 when none is stored. */
    int getProgress(String key);

    /** Status of the item, NONE when unknown. */
    CacheItem.Status getStatus(String key);

    /** Told about every status change of a cache entry. */
    interface StatusListener {
        void onStatusChanged(String audioCacheKey, CacheItem.Status status);
    }
}
