/*
 * A detail screen that pages through a channel's items, one RSSContentFragment per row. Its
 * adapter builds each fragment from the row's title and link, the text picked by getContentText
 * and a relative publish date. The options menu depends on the current page: the refresh menu is
 * used only when openLinkInApp is set and the item has a link.
 */
package com.mivorio.dev137436.app239225;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {
    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // An empty array: no parent class names are given.
        return new String[] {};
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected final CursorPagerAdapter createPagerAdapter() {
        // The base onCreate calls this after createViewPager and sets the result as the pager's
        // adapter.
        return new ContentPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_details_main);
    }

    @Override
    protected final ViewPager createViewPager() {
        // Finds the pager in the layout set by setContentView, so the layout must contain
        // R.id.pager.
        return findViewById(R.id.pager);
    }

    /**
     * Reads the item at the current page. Before the loader delivers, or with no row at that page,
     * link stays empty and the menu without refresh is used.
     */
    @Override
    protected final int getOptionsMenuRes() {
        String link = "";
        Cursor cursor = pagerAdapter.getCursor();
        if (cursor != null && viewPager != null && cursor.moveToPosition(viewPager.getCurrentItem())) {
            link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        }

        // The refresh menu is offered only when links open in the app and the item has a link; a
        // null link from the cursor counts as none.
        if (openLinkInApp && link != null && !link.equals("")) {
            return R.menu.rss_content_options_menu;
        }
        return R.menu.rss_content_options_menu_no_refresh;
    }

    /**
     * Turns each cursor row into a fragment; openLinkInApp is read from the enclosing activity
     * when each fragment is made.
     */
    public final class ContentPagerAdapter extends CursorPagerAdapter {
        public ContentPagerAdapter(Context ctx, FragmentManager fm) {
            super(ctx, fm);
        }

        @Override
        public final Fragment createFragment(Cursor cursor) {
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            String contentText = getContentText(cursor);

            // Stays empty when pubdate is missing or cannot be parsed, so the fragment gets no
            // date.
            String pubDate = "";
            String pubDateStr = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
            if (pubDateStr != null && !pubDateStr.equals("")) {
                Date itemDate = DateHelper.parse(pubDateStr);
                Date currDate = new Date();
                if (itemDate != null) {
                    // Relative to the time the fragment is created; the text is not refreshed
                    // later.
                    pubDate = DateHelper.formatRelativeDate(itemDate, currDate);
                }
            }

            return RSSContentFragment.newInstance(title, link, contentText, pubDate, openLinkInApp);
        }
    }
}
