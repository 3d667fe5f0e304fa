package com.mivorio.dev137436.app239225;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The feed list's adapter: one row per cursor row, bound by the screen's ItemBindingUtils. A tap
 * on a row or on its share button calls the listener with the cursor moved to that row (the
 * listener ignores a tap whose row is gone, position -1).
 */
public class CursorListeners extends RecyclerView.Adapter<CursorListeners.ItemViewHolder> {
    public interface ItemClickListener {
        void onItemClick(Cursor cursor, int position);
    }

    public interface ItemShareListener {
        void onItemShare(Cursor cursor, int position);
    }

    private final MivorioRecyclerActivity activity;
    private final ItemClickListener clickListener;
    private final ItemShareListener shareListener;
    private final String aspectRatio;
    private Cursor cursor;

    /**
     * supportsMedia is not read by the rows: RssService keeps media links only for screens that
     * support media. aspectRatio ("16:9") is the shape of the rows' images.
     */
    public CursorListeners(MivorioRecyclerActivity activity, ItemClickListener clickListener,
            ItemShareListener shareListener, boolean supportsMedia, String aspectRatio) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.shareListener = shareListener;
        this.aspectRatio = aspectRatio;
    }

    /** Shows the cursor's rows; the old cursor is not closed, as its loader owns it. */
    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rss_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        cursor.moveToPosition(position);
        activity.getItemBindingUtils().bindItem(holder, cursor, aspectRatio);
    }

    /** The views of a row. */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public final AspectRatioImageView thumb;
        public final TextView title;
        public final TextView date;
        public final TextView summary;

        ItemViewHolder(View view) {
            super(view);
            thumb = view.findViewById(R.id.item_thumb);
            title = view.findViewById(R.id.item_title);
            date = view.findViewById(R.id.item_date);
            summary = view.findViewById(R.id.item_summary);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    cursor.moveToPosition(position);
                    clickListener.onItemClick(cursor, position);
                }
            });
            view.findViewById(R.id.item_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    cursor.moveToPosition(position);
                    shareListener.onItemShare(cursor, position);
                }
            });
        }
    }
}
