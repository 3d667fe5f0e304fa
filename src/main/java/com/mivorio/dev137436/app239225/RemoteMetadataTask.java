package com.mivorio.dev137436.app239225;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file at a URL; the listener gets them on the UI thread. */
public class RemoteMetadataTask extends MetadataTask<String, AudioMetadata> {
    private final Listener listener;

    public RemoteMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
