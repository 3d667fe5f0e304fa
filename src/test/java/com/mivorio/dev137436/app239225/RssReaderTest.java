/*
 * Exercises the feed reader under Robolectric. Rss83047's setup starts an RssService fetch of
 * FEED, and open() waits until five rows show and the channel's last_update is stamped. Refresh
 * tests tell a running fetch from a finished one by that column, read through lastUpdate(), which
 * a refresh clears at its start and stamps at its end. They tell a successful fetch from a failed
 * one by comparing the RssRefreshDates preferences before and after. Detail tests follow the
 * intent a row tap starts into RSSClassicContentActivity and read its ViewPager pages. open() sets
 * controller, list and rows, so it must run before row(), awaitRefresh() or option().
 */
package com.mivorio.dev137436.app239225;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feed reader's jobs, through Rss83047 and its detail screen against the stub feed. */
@RunWith(RobolectricTestRunner.class)
public class RssReaderTest {
    /**
     * Sent as the fetch intent's URL extra and matched against the channel's link column by
     * lastUpdate.
     */
    private static final String FEED = "http://localhost:8089/rss/feed.xml";

    /**
     * A test may build the controller itself before calling open(), which then reuses it.
     */
    private ActivityController<Rss83047> controller;
    private Rss83047 list;
    private RecyclerView rows;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @Test
    public void openingFetchesTheFeedAndListsItsItems() {
        controller = Robolectric.buildActivity(Rss83047.class).setup();
        // peekNextStartedService shows the next started service intent without removing it.
        Intent fetch = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(RssService.class.getName(), fetch.getComponent().getClassName());
        assertEquals(FEED, fetch.getStringExtra("URL"));
        open();
        assertEquals("Harbour bridge reopens after repairs", text(row(0), R.id.item_title));
        assertEquals("Autumn market returns to the square", text(row(4), R.id.item_title));
        assertEquals("The library will now stay open until six on Saturdays and Sundays.", text(row(1), R.id.item_summary));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.item_thumb).getVisibility());
    }

    @Test
    public void refreshByMenuAndSwipeFetchesAgainButNotUnforcedWithinFiveMinutes() {
        open();
        // Right after a fetch, the channel is fresh, so pausing and resuming starts no service.
        controller.pause().resume();
        assertNull("no fetch within five minutes", shadowOf(list.getApplication()).peekNextStartedService());
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipe_container);
        // Backdating last_update by six minutes puts it past the five-minute limit, so the next
        // resume starts an unforced refresh.
        ContentValues sixMinutesAgo = new ContentValues();
        sixMinutesAgo.put("last_update", DateHelper.format(new Date(System.currentTimeMillis() - 6 * DateUtils.MINUTE_IN_MILLIS)));
        list.getContentResolver().update(FeedContract.ChannelColumns.CONTENT_URI, sixMinutesAgo, null, null);
        controller.pause().resume();
        assertTrue("spinner shows while an unforced refresh runs", swipe.isRefreshing());
        String fetched = awaitRefresh(FEED);
        assertFalse(swipe.isRefreshing());

        MenuItem refresh = option(list, R.id.refresh);
        // The receiver is registered before the refresh so it sees that refresh's FEED_STARTING.
        List<Boolean> progress = progressAtStart(refresh);
        list.onOptionsItemSelected(refresh);
        // The old dates are read before fetched is reassigned; a difference shows the fetch
        // succeeded and stored new dates.
        assertNotEquals("fetched again", fetched, fetched = awaitRefresh(FEED));
        assertEquals("progress shows while the menu refresh runs", "[true]", progress.toString());
        assertFalse("progress ends", refresh.isActionViewExpanded());

        swipeDown(swipe);
        assertTrue(swipe.isRefreshing());
        assertNotEquals("fetched again", fetched, awaitRefresh(FEED));
        // The receiver stays registered, so the swipe refresh adds a second entry.
        assertEquals("[true, true]", progress.toString());
        assertFalse("swipe spinner ends", swipe.isRefreshing());
    }

    /** Drags a finger down the list, as a user pulls to refresh. */
    private static void swipeDown(View view) {
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y 10 and moves in 50 px steps to 1000, with event times
        // advancing with y.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 50; y <= 1000; y += 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 1000, 0));
        // The spinner calls its listener from View.onAnimationEnd, which Robolectric's view
        // animations never reach: end its animation as a device would.
        try {
            Field refreshListener = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
            refreshListener.setAccessible(true);
            ((Animation.AnimationListener) refreshListener.get(view)).onAnimationEnd(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for a refresh that the screen started to end (its start clears last_update, its end
     * stamps it) and returns the refresh dates that RssService stores when a fetch succeeds.
     */
    private String awaitRefresh(String feed) {
        // With no started service, fetch is null and the URL assertion fails.
        Intent fetch = shadowOf(list.getApplication()).peekNextStartedService();
        assertEquals(feed, fetch == null ? null : fetch.getStringExtra("URL"));
        // A refresh clears last_update when it starts, so an empty value confirms this refresh is
        // the one running.
        assertEquals("", lastUpdate(feed));
        AppHost.await("refresh end", () -> !lastUpdate(feed).isEmpty());
        return list.getSharedPreferences("com.mivorio.dev137436.app239225.RssRefreshDates", Context.MODE_PRIVATE).getAll().toString();
    }

    /** Records, at each FEED_STARTING, whether the menu item shows progress once the screen has heard it. */
    private static List<Boolean> progressAtStart(MenuItem refresh) {
        List<Boolean> seen = new ArrayList<>();
        // Registered on the application and never unregistered, so every later FEED_STARTING in
        // the test is recorded.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(refresh.isActionViewExpanded());
            }
        }, new IntentFilter("com.mivorio.dev137436.app239225.intent.action.FEED_STARTING"));
        return seen;
    }

    /** The toolbar's options menu item, after the screen has prepared its menu. */
    private static MenuItem option(Activity activity, int id) {
        // Invalidating first makes the menu rebuild, so items the screen adds or removes when
        // preparing it reflect the current state.
        activity.invalidateOptionsMenu();
        AppHost.await("menu", () -> true);
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void tappingAnItemOpensItsDetailAndPagingMovesThroughTheOthers() {
        // Page indices match row positions, so row 1 opens on page 1.
        RSSClassicContentActivity detail = openDetail(1);
        assertEquals("City library extends weekend hours", pageTitle(detail));
        ViewPager pager = detail.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        assertEquals("Local team wins regional final", pageTitle(detail));
        pager.setCurrentItem(0);
        assertEquals("Harbour bridge reopens after repairs", pageTitle(detail));
    }

    @Test
    public void sharingFromListAndDetailSendsTheItemsLink() {
        open();
        // The list's share button wraps an ACTION_SEND in a chooser; the text is "title: link".
        row(2).findViewById(R.id.item_share).performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Local team wins regional final: http://localhost:8089/rss/item3.html", send.getStringExtra(Intent.EXTRA_TEXT));

        RSSClassicContentActivity detail = openDetail(3);
        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(1);
        detail.onOptionsItemSelected(((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share));
        // The detail screen shares the current page with a plain ACTION_SEND, without a chooser.
        send = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("City library extends weekend hours: http://localhost:8089/rss/item2.html", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tappingTheDetailTitleOpensTheLinkOrSaysItCannot() {
        RSSClassicContentActivity detail = openDetail(2);
        pageTitle(detail);
        ViewPager pager = detail.findViewById(R.id.pager);
        // instantiateItem returns the fragment already held for page 2, so its title view is the
        // one on screen.
        View title = ((Fragment) pager.getAdapter().instantiateItem(pager, 2)).getView().findViewById(R.id.content_title);
        title.performClick();
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:8089/rss/item3.html", view.getDataString());

        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // matches, and the screen answers with the error toast.
        shadowOf(detail.getApplication()).checkActivities(true);
        title.performClick();
        assertEquals(detail.getString(R.string.error_loading_url), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the list, taps the row and opens the detail screen it starts. */
    private RSSClassicContentActivity openDetail(int position) {
        open();
        row(position).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), intent.getComponent().getClassName());
        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        ViewPager pager = detail.findViewById(R.id.pager);
        // The pager is filled from the feed data, so the count is awaited.
        AppHost.await("pages", () -> pager.getAdapter().getCount() == 5);
        assertEquals(position, pager.getCurrentItem());
        return detail;
    }

    /** The title shown on the pager's current page. */
    private static String pageTitle(RSSClassicContentActivity detail) {
        AppHost.await("page", () -> true);
        ViewPager pager = detail.findViewById(R.id.pager);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return text(page.getView(), R.id.content_title);
    }

    @Test
    public void aFeedUrlThatFailsEndsTheRefreshAndLeavesTheList() throws Exception {
        open();
        String missing = "http://localhost:8089/rss/missing.xml";
        setFeedUrl(list, missing);
        // Snapshot of the dates before the failing fetch; if they are equal afterwards, nothing
        // was stored.
        String fetched = list.getSharedPreferences("com.mivorio.dev137436.app239225.RssRefreshDates", Context.MODE_PRIVATE).getAll().toString();
        MenuItem refresh = option(list, R.id.refresh);
        List<Boolean> progress = progressAtStart(refresh);
        list.onOptionsItemSelected(refresh);
        assertEquals(fetched, awaitRefresh(missing));
        assertEquals("[true]", progress.toString());
        assertFalse("progress ends", refresh.isActionViewExpanded());
        // The failed fetch leaves the five rows and their content in place.
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals("Harbour bridge reopens after repairs", text(row(0), R.id.item_title));
    }

    @Test
    public void aListOpenedForAnotherFeedLeavesTheFirstListOnItsOwnFeed() throws Exception {
        open();
        controller.pause();
        // A second list created for another feed must not mark the first list's feed as stale.
        setFeedUrl(Robolectric.buildActivity(Rss83047.class).create().get(), "http://localhost:8089/rss/other.xml");
        controller.resume();
        assertNull("the first list's feed is fresh", shadowOf(list.getApplication()).peekNextStartedService());
    }

    /** Stands in for a list screen whose getFeedUrl gives another feed. */
    private static void setFeedUrl(RSSActivityBase screen, String url) throws Exception {
        // Writes RSSActivityBase's private feedUrl field through reflection.
        Field feedUrl = RSSActivityBase.class.getDeclaredField("feedUrl");
        feedUrl.setAccessible(true);
        feedUrl.set(screen, url);
    }

    @Test
    public void anItemWithNoLinkSharesAndOffersNoRefreshAndHomeWithNoUpIntentGoesToTheList() {
        open();
        ContentValues none = new ContentValues();
        // Nulls the title and link of one item in the provider; the list reloads from it.
        none.putNull("title");
        none.putNull("link");
        list.getContentResolver().update(FeedContract.ItemColumns.CONTENT_URI, none, "title = ?",
                new String[] {"City library extends weekend hours"});
        AppHost.await("list reload", () -> text(row(1), R.id.item_title).isEmpty());
        row(1).findViewById(R.id.item_share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(list).getNextStartedActivity().getAction());
        row(0).performClick();
        // Adds OPEN_LINK_IN_APP and drops UP_INTENT, so Home has no up intent to follow.
        Intent intent = shadowOf(list).getNextStartedActivity().putExtra("OPEN_LINK_IN_APP", true);
        intent.removeExtra("UP_INTENT");
        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        ViewPager pager = detail.findViewById(R.id.pager);
        AppHost.await("pages", () -> pager.getAdapter().getCount() == 5);
        Toolbar toolbar = detail.findViewById(R.id.toolbar);
        assertNotNull("a page with a link offers refresh", toolbar.getMenu().findItem(R.id.content_refresh));
        pager.setCurrentItem(1);
        AppHost.await("menu", () -> true);
        assertNull("a page without a link does not", toolbar.getMenu().findItem(R.id.content_refresh));

        // Without an up intent, Home finishes the detail screen and starts the list.
        detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(detail.isFinishing());
        assertEquals(Rss83047.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aThumbCappedByAnAncestorKeepsItsRatioAndAnAbsentAncestorCapsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(R.id.pager);
        activity.setContentView(frame, new ViewGroup.LayoutParams(400, 400));
        // In a 400×400 frame at ratio 0.5, the width cap is 200, so the 2:1 image gives 200×100.
        // Capped by height at 200, it gives 400×200. An ancestor id that is not found caps
        // nothing, so the image fills the 400 width and gives 400×200.
        AspectRatioImageView capped = thumb(activity, "width", "@id/pager");
        AspectRatioImageView cappedByHeight = thumb(activity, "height", "@id/pager");
        AspectRatioImageView uncapped = thumb(activity, "width", "@id/recycler");
        frame.addView(capped);
        frame.addView(cappedByHeight);
        frame.addView(uncapped);
        int exactly400 = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        frame.measure(exactly400, exactly400);
        assertEquals("200x100", capped.getMeasuredWidth() + "x" + capped.getMeasuredHeight());
        assertEquals("400x200", cappedByHeight.getMeasuredWidth() + "x" + cappedByHeight.getMeasuredHeight());
        assertEquals("400x200", uncapped.getMeasuredWidth() + "x" + uncapped.getMeasuredHeight());
    }

    /** A 200×100 thumb sized by width or height, capped at half the size of the given ancestor. */
    private static AspectRatioImageView thumb(Activity activity, String ratioBy, String ancestor) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratioBy, ratioBy).addAttribute(R.attr.parentViewId, ancestor)
                .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.5").build());
        // A 200×100 bitmap sets the 2:1 ratio the measurements keep.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private void open() {
        // Built only if the test has not already built it.
        if (controller == null) {
            controller = Robolectric.buildActivity(Rss83047.class).setup();
        }
        list = controller.get();
        rows = list.findViewById(R.id.recycler);
        // Waits until both the five rows and the stamped last_update show that the first fetch has
        // ended.
        AppHost.await("feed rows", () -> rows.getAdapter().getItemCount() == 5 && !lastUpdate(FEED).isEmpty());
    }

    /** The row view at a position, laid out as on screen. */
    private View row(int position) {
        // Measuring and laying out a 1080×4000 area makes the RecyclerView bind the requested
        // position before its holder is looked up.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 4000);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The channel's last_update, which a refresh clears and its end stamps. */
    private static String lastUpdate(String feed) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                FeedContract.ChannelColumns.CONTENT_URI, new String[] {"last_update"}, "link = ?", new String[] {feed}, null);
        try {
            // A missing channel row or a null column reads as empty, the same as a refresh in
            // progress.
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }
}
