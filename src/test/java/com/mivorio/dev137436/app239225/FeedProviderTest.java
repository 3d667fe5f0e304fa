/*
 * Robolectric tests of the feed content provider, run through the application's ContentResolver.
 * One test checks that inserting a channel whose link already exists returns the existing row's
 * URI and leaves its title unchanged. The other checks that items come back newest pubdate first,
 * and that each insert, update and delete notifies a cursor opened before the changes. column
 * flattens one column of a cursor into a list string so results compare as text.
 */
package com.mivorio.dev137436.app239225;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** The feed provider's rules that the list and detail screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class FeedProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void insertOfAnExistingChannelLinkReturnsThatRow() {
        Uri first = resolver.insert(FeedContract.ChannelColumns.CONTENT_URI, channel("Town", "http://a/feed"));
        Uri other = resolver.insert(FeedContract.ChannelColumns.CONTENT_URI, channel("Other", "http://b/feed"));
        // Same link as first under a new title: the provider answers with first's URI, and the
        // stored title stays "Town".
        Uri again = resolver.insert(FeedContract.ChannelColumns.CONTENT_URI, channel("Renamed", "http://a/feed"));
        assertEquals(first, again);
        assertNotEquals(first, other);
        assertEquals("[Town]", column(resolver.query(again, null, null, null, null), "title"));
        // Only two channel rows exist, so the third insert created nothing.
        assertEquals("[Town, Other]", column(resolver.query(FeedContract.ChannelColumns.CONTENT_URI, null, null, null, null), "title"));
    }

    @Test
    public void itemsComeNewestFirstAndEveryChangeReachesAnOpenQuery() {
        // Opened before any insert so its observer counts every later notification on the item
        // URI.
        Cursor open = resolver.query(FeedContract.ItemColumns.CONTENT_URI, null, null, null, null);
        List<Boolean> changes = new ArrayList<>();
        open.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes.add(true);
            }
        });
        // Inserted out of date order. The ISO-8601 strings sort correctly as text, and the query
        // without a sort order must still return newest, middle, oldest.
        resolver.insert(FeedContract.ItemColumns.CONTENT_URI, item("middle", "2025-01-02T10:00:00.000Z"));
        Uri oldest = resolver.insert(FeedContract.ItemColumns.CONTENT_URI, item("oldest", "2025-01-01T10:00:00.000Z"));
        resolver.insert(FeedContract.ItemColumns.CONTENT_URI, item("newest", "2025-01-03T10:00:00.000Z"));
        // One notification per insert.
        assertEquals(3, changes.size());
        assertEquals("[newest, middle, oldest]", column(resolver.query(FeedContract.ItemColumns.CONTENT_URI, null, "channel_id = ?", new String[] {"1"}, null), "title"));

        ContentValues renamed = new ContentValues();
        renamed.put("title", "first");
        // The row id is the last path segment of the URI that insert returned.
        resolver.update(FeedContract.ItemColumns.CONTENT_URI, renamed, "_id = ?", new String[] {oldest.getLastPathSegment()});
        assertEquals(4, changes.size());
        resolver.delete(oldest, null, null);
        assertEquals(5, changes.size());
        // The renamed oldest row is gone, leaving two titles in newest-first order.
        assertEquals("[newest, middle]", column(resolver.query(FeedContract.ItemColumns.CONTENT_URI, null, null, null, null), "title"));
    }

    private static ContentValues channel(String title, String link) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("link", link);
        return values;
    }

    private static ContentValues item(String title, String pubdate) {
        ContentValues values = new ContentValues();
        // Every item belongs to channel 1, which the "channel_id = ?" selection with "1" matches.
        values.put("channel_id", 1);
        values.put("title", title);
        values.put("pubdate", pubdate);
        return values;
    }

    /** The column's values in the cursor's order; closes the cursor. */
    static String column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        // A fresh cursor starts before the first row, so moveToNext visits every row.
        // getColumnIndexOrThrow fails on a misspelled column instead of returning -1.
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        cursor.close();
        return values.toString();
    }
}
