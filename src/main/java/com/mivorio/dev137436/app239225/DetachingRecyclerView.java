package com.mivorio.dev137436.app239225;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Sub class of RecyclerView that detaches its adapter from the view when it's removed from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // The superclass call runs first so the view finishes its own detach before the adapter is
        // swapped out; swapping to null drops the adapter's data observers so they do not keep
        // this view alive.
        super.onDetachedFromWindow();

        // Remove adapter to unregister data observers.
        swapAdapter(null, true);
    }
}
