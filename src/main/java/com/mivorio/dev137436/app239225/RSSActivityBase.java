/*
 * An abstract list screen for one RSS feed, whose subclass supplies the feed URL, click behaviour
 * and refresh hooks. On create and on every resume it makes sure a channel row exists for the URL,
 * decides whether to start RssService, and lists the channel's items through loader 1. While
 * responseReceiver is registered, refreshFeed does nothing, so only one refresh runs at a time.
 * Broadcasts from the service are matched on their URL extra against feedUrl to show or hide the
 * refresh menu's progress view. A progress request made before the menu exists is held in
 * refreshPending and replayed by onCreateOptionsMenu.
 */
package com.mivorio.dev137436.app239225;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks<Cursor>, CursorListeners.ItemClickListener, CursorListeners.ItemShareListener {
	abstract protected Class<?> getDetailClass();
	abstract protected Intent getUpIntent();
	abstract protected String getAnalyticsType();
	abstract protected String getAnalyticsTitle();
	abstract protected boolean supportsMedia();
	abstract protected String getFeedUrl();
	abstract protected void onRefreshStarted();
	abstract protected void onRefreshEnded();
	/**
	 * Must return one of the ClickAction values; onItemClick does nothing for any other value.
	 */
	abstract protected int getClickAction();

	/**
	 * Values that getClickAction may return to choose what tapping a list item opens.
	 */
	public static final class ClickAction {
		public final static int DETAIL_ACTIVITY = 1;
		public final static int DETAIL_ACTIVITY_IN_APP = 2;
		public final static int BROWSER = 3;
	}
	
    private RSSStartReceiver startReceiver;
    private RSSResponseReceiver responseReceiver;
    private MenuItem refreshItem;
    /**
     * True when progress was requested while refreshItem was still null; onCreateOptionsMenu then
     * expands the item once it exists.
     */
    private boolean refreshPending;

    /**
     * Passed to TitleResolver.resolveTitle to build the title extra for the detail screen.
     */
    int titleIndex = -1;
    /**
     * Stays -1 until refreshFeed reads the channel row; it is then used in the loader's selection,
     * the detail extras and the last_update writes.
     */
    private long channelId = -1;
    /**
     * This screen's feed, set in onCreate; the receivers compare broadcast URLs against it.
     */
    private String feedUrl;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getAnalyticsTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getAnalyticsType();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The null check makes this a no-op after onCreate has registered the receiver, so the later
     * onResume call does not register it twice.
     */
    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter startFilter = new IntentFilter(RSSStartReceiver.STARTING_ACTION);
            startFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, startFilter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        feedUrl = getFeedUrl();
        registerStartReceiver();
        // Runs before initLoader so that channelId is already set when onCreateLoader builds its
        // selection; otherwise the list would query channel -1.
        refreshFeed(false);

        // With no feed URL, no loader starts and the list gets no cursor.
        if (feedUrl != null && !feedUrl.equals("")) {
	        getSupportLoaderManager().initLoader(1, null, this);
        }
        ActivityTracker.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        registerStartReceiver();
        // A refresh cut off by onPause left last_update empty, so this non-forced call starts it
        // again.
        refreshFeed(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both receivers and the service are dropped here, so a paused screen gets no refresh
        // broadcasts; clearing responseReceiver lets the next refreshFeed run.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        unregisterResponseReceiver();
        hideRefreshProgress();
        stopService(new Intent(this, RssService.class));
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ActivityTracker.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// May be null if the menu has no refresh item; showRefreshProgress then only sets
		// refreshPending.
		refreshItem = menu.findItem(R.id.refresh);
		if (refreshPending) {
			showRefreshProgress();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		switch (itemId) {
        case R.id.refresh:
            // A forced refresh skips the five-minute check and onRefreshStarted, but still does
            // nothing while an earlier refresh holds responseReceiver.
            refreshFeed(true);
            return true;
        default:
        	return super.onOptionsItemSelected(menuItem);
		}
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

        // Uses channelId as it was when the loader was created.
        String selection = "channel_id = ?";
        String[] selectionArgs = new String[]{Long.toString(channelId)};
        return new CursorLoader(this, FeedContract.ItemColumns.CONTENT_URI,
        		feedProjection,	selection, selectionArgs, null);

    }

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Only loader 1 exists; its cursor replaces the list's cursor.
		switch (loader.getId()) {
            case 1:
                swapCursor(cursor);
                break;
		}
	}

   @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        swapCursor(null);
    }

    @Override
    public final void onItemClick(Cursor cursor, int position) {
        // A negative position is ignored.
        if (position >= 0) {
            Intent intent = null;
            // Read before the switch because only the BROWSER case uses it.
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            switch(getClickAction()) {
            case ClickAction.DETAIL_ACTIVITY:
	            intent = new Intent(this, getDetailClass());
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            intent.putExtra("OPEN_LINK_IN_APP", false);
            	break;
            case ClickAction.DETAIL_ACTIVITY_IN_APP:
	            intent = new Intent(this, getDetailClass());
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            intent.putExtra("OPEN_LINK_IN_APP", true);
            	break;
            case ClickAction.BROWSER:
            	try {
                    UrlOpener.openUrl(this, link);
    			} catch (ActivityNotFoundException e) {
    			    Toast.makeText(this, R.string.error_loading_url,
    			            Toast.LENGTH_SHORT).show();
    			}
    			break;
            }
    	    // Only the two detail cases set an intent; the browser case and unknown actions leave
    	    // it null.
    	    if (intent != null) {
    	    	// RSSContentActivity reads these keys in onCreate; POSITION becomes its first page
    	    	// and CHANNELID its loader's channel.
    	    	intent.putExtra("POSITION", position);
    	    	intent.putExtra("CHANNELID", channelId);
                intent.putExtra("FEED_LIST_ACTIVITY_TITLE", TitleResolver.resolveTitle(this, titleIndex));
                intent.putExtra("SUPPRESS_ADMOB", false);
                intent.putExtra("SUPPRESS_ADS", false);
                intent.putExtra("UP_INTENT", getUpIntent());
                intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83047);

    			try {
    				// A missing detail activity is caught without any message, while the browser
    				// case shows a toast.
    				IntentLauncher.launch(this, intent);
    			} catch (ActivityNotFoundException e) {
    			}
    		}
        }
    }

    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * Clears refreshPending once the item is expanded, so onCreateOptionsMenu will not expand it
     * again.
     */
    protected final void showRefreshProgress() {
        if (refreshItem != null) {
        	MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Calls onRefreshEnded even when there is no menu item, so the subclass always hears that the
     * refresh ended.
     */
    protected final void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        onRefreshEnded();
        refreshPending = false;
    }

    /**
     * Creates or finds the channel row, then starts RssService when force is true, or when
     * last_update is empty, unparsable or over five minutes old.
     */
    public final void refreshFeed(boolean force) {
        if (responseReceiver == null) {
            if (feedUrl != null && !feedUrl.equals("")) {
                boolean start = false;

                // Create the channel if necessary
                ContentResolver contentResolver = getContentResolver();
                ContentValues values = new ContentValues();
                values.put("title", feedUrl);
                values.put("link", feedUrl);
                // channelId is later taken from the last segment of the Uri returned here.
                Uri channelUri = contentResolver.insert(FeedContract.ChannelColumns.CONTENT_URI, values);

                // Taken as a string and parsed below, so now and last_update both pass through
                // DateHelper's format.
                String now = DateHelper.getCurrentDate();

                // Get last update time
                Cursor cursor =  contentResolver.query(channelUri, null,
                        null, null, null);
                // When the row can't be read, channelId keeps its old value and no refresh starts.
                if (cursor != null && cursor.moveToFirst()) {
                    channelId = ContentUris.parseId(channelUri);
                    if (!force) {
                        String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
                        if (lastUpdate != null && !lastUpdate.equals("")) {
                            Date lastUpdateTime = DateHelper.parse(lastUpdate);
                            if (lastUpdateTime != null) {
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(lastUpdateTime);
                                // Example: last_update 10:00 gives a refresh time of 10:05; at
                                // 10:07 compareTo is negative, so a refresh starts; at 10:03 or
                                // exactly 10:05 it is not. If either date fails to parse, diff
                                // stays -1 and a refresh starts.
                                cal.add(Calendar.MINUTE, 5);
                                Date refreshTime = cal.getTime();
                                Date nowTime = DateHelper.parse(now);
                                int diff = -1;
                                if (refreshTime != null && nowTime != null) {
                                    diff = refreshTime.compareTo(nowTime);
                                }
                                if (diff < 0) {
                                    start = true;
                                }
                            } else {
                                start = true;
                            }
                        } else {
                            // An empty last_update, as written when a refresh starts, always
                            // triggers another refresh.
                            start = true;
                        }
                    } else {
                        start = true;
                    }
                    cursor.close();
                }

                if (start) {
                	// Forced refreshes from the menu skip this hook.
                	if (!force) {
                		onRefreshStarted();
                	}
                    // Start the service
                    IntentFilter responseFilter = new IntentFilter(RSSResponseReceiver.ACTION_RESP);
                    responseFilter.addCategory(Intent.CATEGORY_DEFAULT);
                    // Registered before the service starts so its finished broadcast is not
                    // missed; while registered it also blocks further refreshFeed calls.
                    responseReceiver = new RSSResponseReceiver();
                    registerReceiver(responseReceiver, responseFilter);
                    
                    // Clear channel last update time
                    ContentValues updateValues = new ContentValues();
                    // Until the finished broadcast writes a new time, the empty value makes any
                    // interrupted refresh start again.
                    updateValues.put("last_update", "");
                    contentResolver.update(FeedContract.ChannelColumns.CONTENT_URI, updateValues,
                            "_id=?",
                            new String[]{Long.toString(channelId)});

                    // RssService gets the URL, channel and media flag; REMOVE_ITEMS_NOT_IN_FEED is
                    // false.
                    Intent intent = new Intent(this, RssService.class);
                    intent.putExtra("URL", feedUrl);
                    intent.putExtra("CHANNEL_ID", channelId);
                    intent.putExtra("MEDIA_SUPPORT", supportsMedia());
                    intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
                    startService(intent);
                } else {
                    unregisterResponseReceiver();
                }
            }
        }
    }

    /**
     * Registered only between onResume and onPause; it shows progress for broadcasts whose URL is
     * this screen's feed.
     */
    public class RSSStartReceiver extends BroadcastReceiver {
        private static final String STARTING_ACTION = "com.mivorio.dev137436.app239225.intent.action.FEED_STARTING";

        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            if (url != null && url.equals(feedUrl)) {
                showRefreshProgress();
            }
        }
    }

    /**
     * Registered only while a refresh this screen started is running; refreshFeed registers it and
     * a matching finished broadcast or onPause removes it.
     */
    public class RSSResponseReceiver extends BroadcastReceiver {
        public static final String ACTION_RESP =
                "com.mivorio.dev137436.app239225.intent.action.FEED_PROCESSED";

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean showRefresh = true;
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);
            if (!intent.getAction().equals(RSSStartReceiver.STARTING_ACTION)) {
                // A matching URL with STARTING true keeps showRefresh true and shows progress;
                // with STARTING false the refresh is finished.
                if (url != null && url.equals(feedUrl)) {
                    if (!starting) {
                        showRefresh = false;

                        hideRefreshProgress();
                        // Unregistering lets the next refreshFeed call run.
                        unregisterResponseReceiver();

                        // Update channel last update time
                        String lastUpdate = DateHelper.getCurrentDate();
                        ContentResolver contentResolver = getContentResolver();
                        ContentValues values = new ContentValues();
                        values.put("last_update", lastUpdate);
                        contentResolver.update(FeedContract.ChannelColumns.CONTENT_URI, values,
                                "_id=?",
                                new String[]{Long.toString(channelId)});
                    }
                } else {
                    // Broadcasts for other feeds change nothing.
                    showRefresh = false;
                }
            }

            if (showRefresh) {
                showRefreshProgress();
            }
        }
    }
    
    @Override
    public final void onItemShare(Cursor cursor, int position) {
        if (position >= 0) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            // A non-empty link is shared as "title: link", as on the detail screen; a null title is
            // left out, and a null link counts as none.
            if (link != null && !link.equals("")) {
                String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                link = (title != null ? title + ": " : "") + link;
            }
            intent.putExtra(Intent.EXTRA_TEXT, link);
            // Sent through a chooser titled with the share_using string.
            startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
