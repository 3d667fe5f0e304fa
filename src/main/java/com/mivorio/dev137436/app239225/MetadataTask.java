package com.mivorio.dev137436.app239225;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Base of the track-info lookups: a background task that a screen can cancel. */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
    /** Gets the tags read from a track, or null when they could not be read. */
    public interface Listener {
        void onMetadataLoaded(AudioMetadata metadata);
    }

    /** The tags of the retriever's data source. */
    static AudioMetadata readTags(MediaMetadataRetriever retriever) {
        return new AudioMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
