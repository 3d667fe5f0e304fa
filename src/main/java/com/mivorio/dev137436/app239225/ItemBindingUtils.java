package com.mivorio.dev137436.app239225;

import android.database.Cursor;

/** Shows a feed item, the cursor's current row, in a list row. */
public interface ItemBindingUtils {
    /** aspectRatio ("width:height", e.g. "16:9") is the shape of the row's image. */
    void bindItem(CursorListeners.ItemViewHolder holder, Cursor cursor, String aspectRatio);
}
