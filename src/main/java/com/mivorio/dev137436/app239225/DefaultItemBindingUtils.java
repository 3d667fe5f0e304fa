package com.mivorio.dev137436.app239225;

import android.database.Cursor;
import android.text.Html;
import android.view.View;

import com.bumptech.glide.Glide;

import java.util.Date;

/**
 * Shows an item's title, summary (else its description, as plain text), date relative to now and
 * thumbnail; the thumbnail is cropped to the aspect ratio, which the AspectRatioImageView keeps.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {
    /** The width, in pixels, at which thumbnails are loaded; the height follows the aspect ratio. */
    private static final int THUMB_WIDTH = 640;

    @Override
    public void bindItem(CursorListeners.ItemViewHolder holder, Cursor cursor, String aspectRatio) {
        holder.title.setText(getString(cursor, "title"));
        String summary = getString(cursor, "summary");
        if (summary.equals("")) {
            summary = getString(cursor, "description");
        }
        // fromHtml leaves an object replacement character where an image was.
        holder.summary.setText(Html.fromHtml(summary).toString().replace('\uFFFC', ' ').trim());
        Date date = DateHelper.parse(getString(cursor, "pubdate"));
        holder.date.setText(date == null ? "" : DateHelper.formatRelativeDate(date, new Date()));

        String thumb = getString(cursor, "thumb");
        if (thumb.equals("")) {
            Glide.clear(holder.thumb);
            holder.thumb.setVisibility(View.GONE);
        } else {
            holder.thumb.setVisibility(View.VISIBLE);
            String[] ratio = aspectRatio.split(":");
            int height = THUMB_WIDTH * Integer.parseInt(ratio[1]) / Integer.parseInt(ratio[0]);
            Glide.with(holder.thumb.getContext()).load(thumb).override(THUMB_WIDTH, height)
                    .centerCrop().into(holder.thumb);
        }
    }

    /** The column's text, "" for null. */
    private static String getString(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        return value == null ? "" : value;
    }
}
