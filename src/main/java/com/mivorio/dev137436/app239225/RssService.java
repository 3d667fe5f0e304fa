package com.mivorio.dev137436.app239225;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fetches an RSS 2.0 or Atom feed and stores its items in the channel given by CHANNEL_ID.
 * Broadcasts FEED_STARTING when it starts and FEED_PROCESSED (STARTING=false) when it ends,
 * whether or not the refresh succeeded.
 */
public class RssService extends IntentService {
    private static final String TAG = "RssService";
    /** The action of RSSActivityBase.RSSStartReceiver, which keeps its constant private. */
    private static final String STARTING_ACTION =
            "com.mivorio.dev137436.app239225.intent.action.FEED_STARTING";
    private static final String ATOM_NS = "http://www.w3.org/2005/Atom";
    private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";
    private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";
    private static final String DC_NS = "http://purl.org/dc/elements/1.1/";

    public RssService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        sendBroadcast(new Intent(STARTING_ACTION).putExtra("URL", url));
        try {
            List<ContentValues> items = fetch(url, intent.getBooleanExtra("MEDIA_SUPPORT", false));
            String now = DateHelper.getCurrentDate();
            store(channelId, items, now, intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
            getSharedPreferences("com.mivorio.dev137436.app239225.RssRefreshDates", MODE_PRIVATE)
                    .edit().putString(Long.toString(channelId), now).apply();
        } catch (IOException | XmlPullParserException e) {
            Log.w(TAG, "Cannot refresh " + url, e);
        } finally {
            sendBroadcast(new Intent(RSSActivityBase.RSSResponseReceiver.ACTION_RESP).putExtra("URL", url)
                    .putExtra("STARTING", false));
        }
    }

    private static List<ContentValues> fetch(String url, boolean mediaSupport)
            throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                return parse(in, mediaSupport);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Inserts the items not yet in the channel and updates the others; all of
     * them get last_update = now. With removeOthers, the channel's items that did not get it are
     * deleted.
     */
    private void store(long channelId, List<ContentValues> items, String now, boolean removeOthers) {
        ContentResolver resolver = getContentResolver();
        String channel = Long.toString(channelId);
        for (ContentValues item : items) {
            item.put("channel_id", channelId);
            item.put("last_update", now);
            // An item without a link is matched by its title.
            String key = item.getAsString("link").isEmpty() ? "title" : "link";
            Cursor cursor = resolver.query(FeedContract.ItemColumns.CONTENT_URI, new String[] {"_id"},
                    "channel_id = ? AND " + key + " = ?", new String[] {channel, item.getAsString(key)},
                    null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    resolver.update(FeedContract.ItemColumns.CONTENT_URI, item, "_id = ?",
                            new String[] {cursor.getString(0)});
                } else {
                    resolver.insert(FeedContract.ItemColumns.CONTENT_URI, item);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (removeOthers) {
            resolver.delete(FeedContract.ItemColumns.CONTENT_URI,
                    "channel_id = ? AND (last_update IS NULL OR last_update <> ?)",
                    new String[] {channel, now});
        }
    }

    /** Reads the items of an RSS 2.0 (item) or Atom (entry) document. */
    static List<ContentValues> parse(InputStream in, boolean mediaSupport)
            throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        List<ContentValues> items = new ArrayList<>();
        ContentValues item = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            boolean isItem = "item".equals(name) || "entry".equals(name);
            if (event == XmlPullParser.START_TAG && isItem) {
                item = new ContentValues();
                item.put("title", "");
                item.put("link", "");
                items.add(item);
            } else if (event == XmlPullParser.END_TAG && isItem) {
                item = null;
            } else if (event == XmlPullParser.START_TAG && item != null) {
                readField(parser, item, mediaSupport);
            }
        }
        return items;
    }

    /** Stores the element at the parser, if it is one of the item's fields. */
    private static void readField(XmlPullParser parser, ContentValues item, boolean mediaSupport)
            throws IOException, XmlPullParserException {
        String ns = parser.getNamespace();
        String name = parser.getName();
        boolean plain = ns.isEmpty() || ns.equals(ATOM_NS);
        if (plain && name.equals("source")) {
            readText(parser); // the feed the entry was copied from: its fields are not the entry's
        } else if (plain && name.equals("link")) {
            String href = parser.getAttributeValue(null, "href");
            if (href == null) {
                item.put("link", readText(parser));
            } else {
                String rel = parser.getAttributeValue(null, "rel");
                if (rel == null || rel.equals("alternate")) {
                    item.put("link", href);
                } else if (rel.equals("enclosure")) {
                    addMedia(item, href, parser.getAttributeValue(null, "type"), mediaSupport);
                }
            }
        } else if (plain && (name.equals("title") || name.equals("description")
                || name.equals("summary") || name.equals("content"))) {
            item.put(name, readText(parser));
        } else if (plain && (name.equals("pubDate") || name.equals("published")
                || (name.equals("updated") && !item.containsKey("pubdate")))
                || (ns.equals(DC_NS) && name.equals("date"))) {
            item.put("pubdate", toStoredDate(readText(parser)));
        } else if (ns.equals(CONTENT_NS) && name.equals("encoded")) {
            item.put("content", readText(parser));
        } else if (plain && name.equals("enclosure")) {
            addMedia(item, parser.getAttributeValue(null, "url"),
                    parser.getAttributeValue(null, "type"), mediaSupport);
        } else if (ns.equals(MEDIA_NS) && name.equals("thumbnail")) {
            item.put("thumb", parser.getAttributeValue(null, "url"));
        } else if (ns.equals(MEDIA_NS) && name.equals("content")) {
            String type = parser.getAttributeValue(null, "type");
            if ("image".equals(parser.getAttributeValue(null, "medium")) && type == null) {
                type = "image/*";
            }
            addMedia(item, parser.getAttributeValue(null, "url"), type, mediaSupport);
        }
    }

    /**
     * An item's first enclosure is its media link (kept only with media support); an image
     * enclosure is also its thumbnail when it has none.
     */
    private static void addMedia(ContentValues item, String url, String type, boolean mediaSupport) {
        if (url == null) {
            return;
        }
        if (mediaSupport && !item.containsKey("media_link")) {
            item.put("media_link", url);
        }
        if (type != null && type.startsWith("image/") && !item.containsKey("thumb")) {
            item.put("thumb", url);
        }
    }

    /**
     * The text inside the element at the parser (markup inside it is dropped); ends at its end tag.
     * A document that ends first is an error.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        for (int depth = 1; depth > 0; ) {
            int event = parser.next();
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("The feed ends inside an element", parser, null);
            }
        }
        return text.toString().trim();
    }

    /** A feed date in the form DateHelper stores (UTC, sortable as text); kept as is if unreadable. */
    private static String toStoredDate(String text) {
        Date date = DateHelper.parse(text);
        return date == null ? text : DateHelper.format(date);
    }
}
