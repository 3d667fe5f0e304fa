/*
 * Sizes an ImageView so its content area follows the drawable's intrinsic aspect ratio. The
 * constructor reads the styled attributes once into final fields. onMeasure starts from the
 * incoming spec sizes minus padding, may shrink those limits to a fraction of a chosen ancestor's
 * size, then derives the width, the height or both from the drawable's proportions and hands exact
 * specs to ImageView. With no drawable, no ratio flag or a nonpositive intrinsic size, it measures
 * as a plain ImageView.
 */
package com.mivorio.dev137436.app239225;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean ratioByWidth, ratioByHeight;
    private final int parentViewId;
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // ratioBy is a bit mask: bit 1 derives height from width, bit 2 derives width from height,
        // and 3 fits the drawable inside both limits. The default 0 sets neither bit.
        ratioByWidth = (a.getInt(R.styleable.AspectRatioImageView_ratioBy, 0) & 1) == 1;
        ratioByHeight = (a.getInt(R.styleable.AspectRatioImageView_ratioBy, 0) & 2) == 2;
        // NO_ID, the default, turns off the ancestor search below.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();
        // These are content-area limits, so they go negative when padding exceeds the spec size.
        double maxWidth = widthSize - paddingX;
        double maxHeight = heightSize - paddingY;
        // The ancestor cap is applied only when an ID is set and at least one ratio differs from
        // its default of 1.
        if (parentViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();
            // The walk ends at the root view, whose parent is the window's ViewParent, not a View.
            View parentView = parent instanceof View ? (View) parent : null;
            while (parentView != null) {
                if (parentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if (params != null) {
                        // A positive fixed layout width is used as is, while MATCH_PARENT or
                        // WRAP_CONTENT (negative values) fall back to the measured width. For
                        // example, 400 × 0.5 − 20 padding gives 180.
                        double width = params.width > 0 ? params.width : parentView.getMeasuredWidth();
                        width = width * widthRatio - paddingX;
                        double height = params.height > 0 ?
                                params.height * heightRatio - paddingY : parentView.getMeasuredHeight() * heightRatio - paddingY;
                        // The cap can only shrink a limit, and a nonpositive result is ignored.
                        if (width > 0 && maxWidth > width) {
                            maxWidth = width;
                        }
                        if (height > 0 && maxHeight > height) {
                            maxHeight = height;
                        }
                    }
                    // The search stops at the first matching ancestor; if none matches, the limits
                    // stay as the specs gave them.
                    break;
                } else {
                    parent = parentView.getParent();
                    parentView = parent instanceof View ? (View) parent : null;
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (ratioByWidth && ratioByHeight) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // Taking the smaller scale keeps the drawable inside both limits. For example,
                    // 300×300 limits with a 200×100 drawable give scales 1.5 and 3; 1.5 wins, so
                    // the content is 300×150.
                    double scale = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));
                    int newWidth = (int) (drawableWidth * scale + 0.5);
                    int newHeight = (int) (drawableHeight * scale + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + paddingX, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight + paddingY, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (ratioByWidth) {
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    double drawableHeight = drawable.getIntrinsicHeight();
                    // The height comes from the available width, which the ancestor cap may have
                    // narrowed. For example, a width of 300 with a 200×100 drawable gives 150, and
                    // padding is added back.
                    int newHeight = (int) (maxWidth * drawableHeight / drawableWidth + 0.5);
                    // The width keeps the incoming spec mode, but the derived height is forced
                    // EXACTLY.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) maxWidth + paddingX, widthSpecMode), MeasureSpec.makeMeasureSpec(newHeight + paddingY, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (ratioByHeight) {
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    double drawableWidth = drawable.getIntrinsicWidth();
                    // This mirrors the width case: a height of 150 with a 200×100 drawable gives
                    // 300.
                    int newWidth = (int) (maxHeight * drawableWidth / drawableHeight + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + paddingX, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) maxHeight + paddingY, heightSpecMode));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With no ratioBy bits set, measuring is left entirely to ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
