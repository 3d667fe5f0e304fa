/*
 * Holds the five views of a track_row and registers itself on the row as both its click listener
 * and its context-menu listener. Each event goes to the listener that TrackListAdapter passed in,
 * along with the row's current adapter position. The views are looked up once in the constructor
 * and left package-private, so the adapter sets them directly when it binds.
 */
package com.mivorio.dev137436.app239225;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/** One row of a track list; a tap and a long press go to the screen with the row's position. */
public class TrackViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {
    public interface OnTrackClickListener {
        void onTrackClick(int trackIndex);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int listPosition);
    }

    /**
     * These fields are package-private so that TrackListAdapter.onBindViewHolder can fill them
     * without getters.
     */
    final TextView titleView, descriptionView, statusView, progressView;
    final ImageView playingView;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;

    public TrackViewHolder(View itemView, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener) {
        super(itemView);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        titleView = itemView.findViewById(R.id.row_title);
        descriptionView = itemView.findViewById(R.id.row_description);
        statusView = itemView.findViewById(R.id.row_status);
        progressView = itemView.findViewById(R.id.row_progress);
        playingView = itemView.findViewById(R.id.row_playing);
        // The listeners are registered on itemView, so a tap or long press anywhere on the row
        // counts.
        itemView.setOnClickListener(this);
        itemView.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View v) {
        // getAdapterPosition gives the row's position at the moment of the tap, not the one it was
        // bound at. It can be RecyclerView.NO_POSITION (-1) while an update is pending, and the
        // listener receives that value as is.
        clickListener.onTrackClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The position is read the same way as in onClick, so it can also be NO_POSITION.
        contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
    }
}
