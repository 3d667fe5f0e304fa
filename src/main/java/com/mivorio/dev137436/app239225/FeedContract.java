package com.mivorio.dev137436.app239225;

import android.net.Uri;

/**
 * Names of the feed content provider: its authority and the URIs of the channels and items tables.
 */
public final class FeedContract {
    public static final String AUTHORITY = "com.mivorio.dev137436.app239225.feed";

    private FeedContract() {
    }

    /** The channels table: _id, title, link, last_update. */
    public static final class ChannelColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    /**
     * The items table: _id, channel_id, title, summary, description, content, link, media_link,
     * pubdate, _data, thumb, last_update.
     */
    public static final class ItemColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");
    }
}
