/*
 * Lists an RSS feed, whose URL comes from a string resource, by filling in the hooks of
 * RSSActivityBase. It supplies the feed URL, grid layout numbers, decoration, up navigation, the
 * adapter and a shared item binder. A swipe-to-refresh container, when the layout has one, starts
 * refreshFeed and shows the refresh spinner through onRefreshStarted and onRefreshEnded. A tap on
 * an item opens RSSClassicContentActivity.
 */
package com.mivorio.dev137436.app239225;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss83047 extends RSSActivityBase {

    /**
     * Static and created on first use, so all instances of this activity share one binder.
     */
    private static DefaultItemBindingUtils itemBindingUtils;
    /**
     * The click action, DETAIL_ACTIVITY, so taps open getDetailClass.
     */
    int clickAction = RSSActivityBase.ClickAction.DETAIL_ACTIVITY;
	private boolean supportsMedia = true;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Checks whether the parent activities are reachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected final int getClickAction() {
		return clickAction;
	}
    @Override
    protected final String getAnalyticsTitle() {
        return getString(R.string.Rss83047_activity_title);
    }

    @Override
    protected final String getAnalyticsType() {
        return "RSS";
    }

    @Override
    protected float getDecorationSize() {
        return 4;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }
        return itemBindingUtils;
	}

    @Override
    protected final Intent getUpIntent() {
        Intent result = new Intent(this, Rss83047.class);
        // Up navigation reopens this same activity, and CLEAR_TOP drops any activities above an
        // existing copy. The HomeAsUp extra marks the intent as coming from the up action.
        result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
		result.putExtra("HomeAsUp", true);
        return result;
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss83047_rss_feed_url);
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
	}

	@Override
	protected int getLayoutStyle() {
		return 0;
	}
		@Override
		protected int getLayoutMinSpans() {
			return 4;
		}
		@Override
		protected int getLayoutMaxSpansLandscape() {
			return 5;
		}
		@Override
		protected int getLayoutMaxSpansPortrait() {
			return 4;
		}
		@Override
		protected float getLayoutMinSpanSize() {
			return 180;
		}
		@Override
		protected float getLayoutMaxSpanSize() {
			return 0;
		}
		@Override
		protected boolean getLayoutMatchNaturalSpanSize() {
			return true;
		}

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names are read from an array resource, not hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
	}

    @Override
    protected final void onRefreshEnded() {
        // The layout may have no swipe_container, so both refresh callbacks do nothing when the
        // view is missing.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
	}

    @Override
    protected final void onRefreshStarted() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
	}

    @Override
    protected final Class<?> getDetailClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Rss83047_activity_title);
        // This is looked up after super.onCreate, which is when the view lookup runs.
        swipeRefreshLayout = findViewById(R.id.swipe_container);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    // true is passed to refreshFeed for a pull-down refresh.
                    refreshFeed(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The list menu is inflated before the base class gets the menu, so the base sees these
        // items.
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * This and the next two overrides only pass through to the superclass.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected final boolean supportsMedia() {
		return supportsMedia;
	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
			// The same supportsMedia flag that supportsMedia() reports is passed to the adapter,
			// together with the "16:9" string.
			return new CursorListeners(this, this, this, supportsMedia, "16:9");
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_main);
    }



}
