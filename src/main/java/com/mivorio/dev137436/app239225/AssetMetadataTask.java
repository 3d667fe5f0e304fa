/*
 * Reads the tags of the first asset descriptor passed in, off the UI thread in doInBackground, and
 * hands the result to the listener in onPostExecute. The listener gets null when the data source
 * can't be set or the tags can't be read.
 */
package com.mivorio.dev137436.app239225;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset file; the listener gets them on the UI thread. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, AudioMetadata> {
    private final Listener listener;

    public AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used. The task closes it whatever happens, so the caller
        // must not use it afterwards.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to the asset's slice of the file the descriptor
            // points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(AudioMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
