package com.mivorio.dev137436.app239225;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {

    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param direction negative to check scrolling left, positive to check scrolling right.
     * @return true if it's possible to scroll horizontally in the specified direction. */
    public final boolean canScrollHorizontallyInDirection(int direction) {
        int offset = computeHorizontalScrollOffset();
        int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        // A zero range means content fits the view exactly, so neither direction can scroll.
        if (range == 0) {
            return false;
        }
        if (direction < 0) {
            return offset > 0;
        }
        // The last reachable offset is range - 1, so offset must stay below it; with range 100,
        // offsets 0 to 98 can still scroll right.
        return offset < range - 1;
    }

}
