package com.mivorio.dev137436.app239225;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * A screen whose layout holds a list (a DetachingRecyclerView with id R.id.recycler), laid out as
 * a grid from the layout hooks and filled by the adapter of createAdapter() with a cursor.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {
    private RecyclerView.Adapter adapter;

    /** The list's adapter, a CursorListeners. */
    protected abstract RecyclerView.Adapter createAdapter();

    /** Binds a cursor row into an item's views; the adapter asks the screen for it. */
    public abstract ItemBindingUtils getItemBindingUtils();

    /** The gap between items, in dp. */
    protected abstract float getDecorationSize();

    /** 1: a getDecorationSize() gap around the items; other values: no decoration. */
    protected abstract int getDecorationType();

    /** The column count when the grid does not follow the screen width. */
    protected abstract int getLayoutColumns();

    /** 0: a grid; other values: a single-column list. */
    protected abstract int getLayoutStyle();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    /** The narrowest column, in dp. */
    protected abstract float getLayoutMinSpanSize();

    /** The widest column, in dp; 0 means no maximum. */
    protected abstract float getLayoutMaxSpanSize();

    /** True: the column count follows the screen width and the span sizes; false: getLayoutColumns(). */
    protected abstract boolean getLayoutMatchNaturalSpanSize();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(getLayoutStyle() == 0
                ? new GridLayoutManager(this, getSpanCount()) : new LinearLayoutManager(this));
        if (getDecorationType() == 1) {
            int gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getDecorationSize(),
                    getResources().getDisplayMetrics());
            recyclerView.addItemDecoration(new GapDecoration(gap));
        }
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
    }

    /** Shows the cursor's rows; the caller (a loader) keeps owning and closing the cursor. */
    protected void swapCursor(Cursor cursor) {
        ((CursorListeners) adapter).swapCursor(cursor);
    }

    /**
     * As many columns as fit the screen width at the narrowest column size, at least as many as
     * keep each column within the widest size, clamped to the minimum and the orientation's maximum.
     */
    private int getSpanCount() {
        if (!getLayoutMatchNaturalSpanSize()) {
            return getLayoutColumns();
        }
        Configuration config = getResources().getConfiguration();
        float widthDp = config.screenWidthDp;
        int spans = (int) (widthDp / getLayoutMinSpanSize());
        if (getLayoutMaxSpanSize() > 0) {
            spans = Math.max(spans, (int) Math.ceil(widthDp / getLayoutMaxSpanSize()));
        }
        int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        return Math.max(getLayoutMinSpans(), Math.min(spans, maxSpans));
    }

    /** Half the gap on every side of an item, so neighbouring items are a whole gap apart. */
    private static class GapDecoration extends RecyclerView.ItemDecoration {
        private final int half;

        GapDecoration(int gap) {
            half = gap / 2;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(half, half, half, half);
        }
    }
}
