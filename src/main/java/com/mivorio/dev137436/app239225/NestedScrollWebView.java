/*
 * Adds no behaviour to WebView; both constructors pass their arguments straight to WebView's
 * matching constructors.
 */
package com.mivorio.dev137436.app239225;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The WebView base of ExtendedWebView. */
public class NestedScrollWebView extends WebView {
    public NestedScrollWebView(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this constructor, with the view's XML attributes in attrs.
     */
    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
