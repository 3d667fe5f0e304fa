/*
 * Serves the feed database to content resolvers through four URI shapes: the channels and items
 * tables and a row of each by its numeric _id. Every operation first resolves the URI with match,
 * which throws on an unknown URI, then picks the table with table and, for row URIs, narrows the
 * caller's selection through Selection. Writes that change rows notify the table URI, so cursors
 * from query reload. The helper is set in onCreate, which the platform calls before any query or
 * write.
 */
package com.mivorio.dev137436.app239225;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Content provider over the feed database: a channels table and an items table, each reached by
 * its table URI or by a row URI ending in the row's _id.
 */
public class FeedProvider extends ContentProvider {
    /** The order of items in both the list and the detail pager: newest first. */
    public static final String DEFAULT_ITEM_ORDER = "pubdate DESC, _id ASC";

    /**
     * table relies on these codes: the two channel codes map to the channels table and any other
     * code maps to items.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int ITEMS = 3;
    private static final int ITEM_ID = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(FeedContract.AUTHORITY, "channels", CHANNELS);
        // The # wildcard matches digits only, so a path such as channels/abc is unmatched and
        // match throws.
        MATCHER.addURI(FeedContract.AUTHORITY, "channels/#", CHANNEL_ID);
        MATCHER.addURI(FeedContract.AUTHORITY, "items", ITEMS);
        MATCHER.addURI(FeedContract.AUTHORITY, "items/#", ITEM_ID);
    }

    private DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        Selection where = new Selection(uri, match, selection, selectionArgs);
        // Only the whole items table gets the default order; a channel query or an item row URI
        // keeps the caller's order, and null leaves the order to SQLite.
        if (sortOrder == null && match == ITEMS) {
            sortOrder = DEFAULT_ITEM_ORDER;
        }
        Cursor cursor = helper.getReadableDatabase().query(table(match), projection,
                where.selection, where.args, null, null, sortOrder);
        // Cursors watch the URI they were queried with; notifyChange always notifies the table
        // URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Inserts a row. A channel whose link already exists is not inserted again: the existing
     * row's URI is returned, so its _id stays stable.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (match == CHANNELS) {
            Cursor cursor = db.query("channels", new String[] {"_id"}, "link = ?",
                    new String[] {values.getAsString("link")}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    // Column 0 is _id, the only column asked for; nothing changed, so no observer
                    // is notified.
                    return ContentUris.withAppendedId(uri, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        long id = db.insert(table(match), null, values);
        // SQLiteDatabase.insert returns -1 when the row could not be inserted; the caller gets
        // null and no observer is notified.
        if (id == -1) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        Selection where = new Selection(uri, match, selection, selectionArgs);
        int count = helper.getWritableDatabase().update(table(match), values, where.selection,
                where.args);
        // Skipping the notification when no row matched spares loaders a reload with the same
        // data.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        Selection where = new Selection(uri, match, selection, selectionArgs);
        int count = helper.getWritableDatabase().delete(table(match), where.selection, where.args);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (match(uri)) {
            case CHANNELS:
                return "vnd.android.cursor.dir/vnd." + FeedContract.AUTHORITY + ".channel";
            case CHANNEL_ID:
                return "vnd.android.cursor.item/vnd." + FeedContract.AUTHORITY + ".channel";
            case ITEMS:
                return "vnd.android.cursor.dir/vnd." + FeedContract.AUTHORITY + ".item";
            // Only ITEM_ID reaches the default, since match has already thrown for any unknown
            // URI.
            default:
                return "vnd.android.cursor.item/vnd." + FeedContract.AUTHORITY + ".item";
        }
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static String table(int match) {
        return match == CHANNELS || match == CHANNEL_ID ? "channels" : "items";
    }

    /** Notifies the table URI, which also reaches observers of its rows. */
    private void notifyChange(Uri uri) {
        // A row URI maps to its table's URI, e.g. items/7 gives the items CONTENT_URI.
        Uri tableUri = table(match(uri)).equals("channels")
                ? FeedContract.ChannelColumns.CONTENT_URI : FeedContract.ItemColumns.CONTENT_URI;
        getContext().getContentResolver().notifyChange(tableUri, null);
    }

    /** The caller's selection, narrowed to the row's _id for a row URI. */
    private static final class Selection {
        final String selection;
        final String[] args;

        Selection(Uri uri, int match, String selection, String[] selectionArgs) {
            if (match == CHANNEL_ID || match == ITEM_ID) {
                // For example, selection "channel_id = ?" with args {"3"} on items/7 becomes
                // "(channel_id = ?) AND (_id = ?)" with args {"3", "7"}; with no selection it is
                // just "_id = ?".
                selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[] {uri.getLastPathSegment()});
            }
            this.selection = selection;
            this.args = selectionArgs;
        }
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "feed.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE constraint on link backs the duplicate check in insert, and AUTOINCREMENT
            // keeps deleted _ids from being handed out again.
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                    + " link TEXT UNIQUE, last_update TEXT)");
            // Items have no unique column, so inserting the same item twice makes two rows.
            db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " channel_id INTEGER, title TEXT, summary TEXT, description TEXT,"
                    + " content TEXT, link TEXT, media_link TEXT, pubdate TEXT, _data TEXT,"
                    + " thumb TEXT, last_update TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
