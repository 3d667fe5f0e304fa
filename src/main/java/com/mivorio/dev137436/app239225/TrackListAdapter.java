/*
 * Binds each playlist item to a row made by TrackViewHolder, and hands the screen's click and
 * context-menu listeners to every holder unchanged. The playlist and the cache can be swapped at
 * any time through the setters, and each swap redraws every row. getItemCount and getItem treat a
 * null playlist as an empty list. onBindViewHolder reads status and saved position from the cache
 * only when one is attached; otherwise it uses status NONE and progress -1, which hide both views.
 */
package com.mivorio.dev137436.app239225;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The rows of a playlist: title, description, the item's download status and saved play position
 * from the audio cache (none without a cache), and a mark on the row the player is on.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackViewHolder> {
    /**
     * These are empty subtypes, so a listener given to the adapter can be passed to
     * TrackViewHolder's constructor as is.
     */
    public interface OnTrackClickListener extends TrackViewHolder.OnTrackClickListener {
    }

    public interface OnTrackContextMenuListener extends TrackViewHolder.OnTrackContextMenuListener {
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private Playlist playlist;
    private AudioCacheService cache;

    /**
     * The playlist and the cache may both be null here; the getters and onBindViewHolder allow for
     * either.
     */
    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist,
                            AudioCacheService cache) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cache = cache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn, because both the count and any row's content may change with
        // the playlist.
        notifyDataSetChanged();
    }

    /** Null detaches the cache: the rows then show no status. */
    public void setCache(AudioCacheService cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /** The item at the position, or null. */
    public AudioItem getItem(int position) {
        // With no playlist getItemCount is 0, so onBindViewHolder never reaches the null this
        // returns.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(R.layout.track_row, parent, false);
        return new TrackViewHolder(row, clickListener, contextMenuListener);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null or empty title falls back to the item's URL.
        holder.titleView.setText(TextUtils.isEmpty(item.title) ? item.url : item.title);
        holder.descriptionView.setText(item.description);
        holder.descriptionView.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // Without a cache the status is NONE, and the next lines hide the status view.
        CacheItem.Status status = cache != null ? cache.getStatus(item.url) : CacheItem.Status.NONE;
        holder.statusView.setText(status.getLabel(context));
        holder.statusView.setVisibility(status != CacheItem.Status.NONE ? View.VISIBLE : View.GONE);
        int progress = cache != null ? cache.getProgress(item.url) : -1;
        // Math.max turns the -1 that comes when there is no cache into 0, so formatTime never gets
        // a negative value. The view shows only for progress above 0: -1 and 0 hide it, while 42
        // shows formatTime(42).
        holder.progressView.setText(FormatUtils.formatTime(Math.max(progress, 0)));
        holder.progressView.setVisibility(progress > 0 ? View.VISIBLE : View.GONE);
        AudioService.State state = playlist.state;
        // Only the playlist's current index gets the marker, and only while the state is not
        // Stopped.
        boolean current = playlist.isCurrentIndex(position) && state != AudioService.State.Stopped;
        // Paused shows the pause icon; every other state shows the play icon.
        holder.playingView.setImageResource(state == AudioService.State.Paused
                ? R.drawable.ic_audio_pause : R.drawable.ic_audio_play);
        holder.playingView.setVisibility(current ? View.VISIBLE : View.GONE);
    }
}
