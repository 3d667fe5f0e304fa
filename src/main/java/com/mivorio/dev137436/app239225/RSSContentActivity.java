/*
 * An abstract detail screen that pages through the items of one channel. onCreate reads the extras
 * sent by the list screen, builds the pager through subclass hooks and starts loader 1. Each
 * load's cursor goes to the pager adapter, and the first load moves to the tapped item. After the
 * subclass menu is inflated a share item is added; it sends the current page's title and link.
 * With ONLY_SHOW_ITEMS_IN_FEED set, items are limited by a date stored per channel in
 * SharedPreferences.
 */
package com.mivorio.dev137436.app239225;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener {
    /**
     * Shown in the toolbar and reported as the analytics title; never null after onCreate.
     */
    String activityTitle = "";
    boolean openLinkInApp = false;
    /**
     * The position last jumped to; -1 until the first load, so the jump happens only once.
     */
    int initialPosition = -1;
    protected CursorPagerAdapter pagerAdapter;
    protected ViewPager viewPager;
    private Intent upIntent;
    /**
     * 0 when the intent has no extras, -1 when extras exist but lack CHANNELID.
     */
    private long channelId = 0;
    /**
     * 0 when extras lack POSITION; it stays -1 with no extras, which equals initialPosition, so no
     * jump is made.
     */
    private int position = -1;
    private boolean suppressAdMob;
    private boolean suppressAds;
    private boolean onlyShowFeedItems = false;

    abstract protected int getOptionsMenuRes();
    abstract protected CursorPagerAdapter createPagerAdapter();
    abstract protected ViewPager createViewPager();

    @Override
    protected String getActivityTitleForAnalytics() {
        return activityTitle;
    }

    /**
     * Picks the first non-empty of content, description and summary. Example: content "" and
     * description null fall through to summary "x", giving "x". A null summary gives "", so the
     * result is never null.
     */
    protected static String getContentText(Cursor cursor) {
        String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        if (content == null || content.equals("")) {
            content = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        }
        if (content == null || content.equals("")) {
            content = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
            if (content == null) {
                content = "";
            }
        }
        return content;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            position = extras.getInt("POSITION", 0);
            channelId = extras.getLong("CHANNELID", -1);
            activityTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdMob = extras.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
            upIntent = extras.getParcelable("UP_INTENT");
            onlyShowFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }

        // getString returns null when the extra is absent.
        if (activityTitle == null) {
            activityTitle = "";
        }

        setToolbarTitle(activityTitle);

        viewPager = createViewPager();
        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = createPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // Started after the adapter is set, so onLoadFinished finds pagerAdapter.
        getSupportLoaderManager().initLoader(1, null, this);

        if (!suppressAds) {
            ActivityTracker.loadAd(this, findViewById(R.id.contentAdLayout), AdConstants.AdPosition.CONTENT, suppressAdMob);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        if (!suppressAds) {
            ActivityTracker.loadAd(this, findViewById(R.id.contentAdLayout), AdConstants.AdPosition.CONTENT, suppressAdMob);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String feedProjection[] = new String[] {
                "_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb"
        };

        String channelIdString = Long.toString(channelId);
        String selection = "channel_id = ?";
        String[] selectionArgs = new String[]{channelIdString};
        // Example: with a stored value D under key "7", channel 7's selection becomes "channel_id
        // = ? AND last_update >= ?" with arguments "7" and D. With no stored value the filter is
        // dropped.
        if (onlyShowFeedItems) {
            SharedPreferences sp = getSharedPreferences("com.mivorio.dev137436.app239225.RssRefreshDates", MODE_PRIVATE);
            String mostRecentUpdateStr = null;
            if (sp != null) {
                mostRecentUpdateStr = sp.getString(channelIdString, null);
            }
            if (mostRecentUpdateStr != null) {
                selection += " AND last_update >= ?";
                selectionArgs = new String[]{channelIdString, mostRecentUpdateStr};
            }
        }

        return new CursorLoader(this, FeedContract.ItemColumns.CONTENT_URI,
                feedProjection, selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The subclass menu comes first; the share item is added after it.
        getMenuInflater().inflate(getOptionsMenuRes(), menu);
        MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Home with no upIntent is left to the base class, which goes to the manifest's parent.
        if (itemId == android.R.id.home) {
            // Navigate to parent activity
            if (upIntent != null) {
                IntentLauncher.launch(this, upIntent);
                return true;
            }
            return super.onOptionsItemSelected(menuItem);
        } else if (itemId != R.id.share) {
            return super.onOptionsItemSelected(menuItem);
        }

        String title = "";
        String link = "";
        Intent intent = null;
        int currItem = viewPager.getCurrentItem();
        Cursor cursor = pagerAdapter.getCursor();
        // A negative page or a missing or empty cursor leaves intent null, so nothing is shared.
        if (currItem >= 0 && cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToPosition(currItem);
                title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                // A null title counts as empty, so the link is shared alone.
                String content = title != null ? title : "";
                if (!content.equals("")) {
                    content = content + ": ";
                }
                // Example: title News and link L give "News: L".
                intent.putExtra(Intent.EXTRA_TEXT, content + link);

            }
        }
        if (intent != null) {
            // Started directly, without the chooser the list screen uses.
            startActivity(intent);
        }
        // The share item counts as handled even when there was nothing to share.
        return true;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 1:
                if (pagerAdapter != null) {
                    pagerAdapter.changeCursor(cursor);
                }
                if (viewPager != null && initialPosition != position) {
                    // Jumps to the clicked item on the first load only, so reloading the cursor
                    // keeps the page the user is viewing.
                    viewPager.setCurrentItem(position, false);
                    initialPosition = position;
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter no longer holds it after the loader resets.
        pagerAdapter.changeCursor(null);
    }

    /**
     * The page callbacks are empty; they are needed only to satisfy OnPageChangeListener.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }
}
