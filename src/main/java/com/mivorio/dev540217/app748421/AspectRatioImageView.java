/*
 * Sizes an ImageView so that its content keeps the drawable's intrinsic aspect ratio. The
 * constructor reads a flag bitmask, an optional ancestor view id and two ratios from styled
 * attributes once. onMeasure starts from the measure-spec sizes minus padding and can clamp them
 * to a fraction of the named ancestor's size. It then replaces one or both specs with EXACTLY
 * sizes derived from the drawable. Without a drawable, or with no match flag set, measuring is
 * left to ImageView.
 */
package com.mivorio.dev540217.app748421;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Set from bit 1 of the attribute at index 0, while matchHeight comes from bit 2, so a value
     * of 3 sets both.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * Holds -1 when the attribute is absent, which turns off the ancestor clamp in onMeasure.
     */
    private final int parentId;
    /**
     * Both ratios default to 1, and while both stay 1 the ancestor clamp is skipped even if
     * parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Get attributes needed to decide how to size image
        final TypedArray a = context.obtainStyledAttributes(
            attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        matchWidth = ((a.getInt(0, 0) & 1) == 1
                ? true : false);
        matchHeight = ((a.getInt(0, 0) & 2) == 2
                ? true : false);
        parentId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1f);
        heightRatio = a.getFloat(1, 1f);
        // Recycling returns the TypedArray to the framework, so every value has to be read before
        // this call.
        a.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Compute width and height adjusting for padding
        final int paddingH = getPaddingLeft() + getPaddingRight();
        final int paddingV = getPaddingTop() + getPaddingBottom();
        // The content box is taken from the spec size whatever the mode; later steps fit the
        // drawable into this box and add the padding back.
        double width = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double height = MeasureSpec.getSize(heightMeasureSpec) - paddingV;
        
        // Limit size if specified a parent Id and sizing ratios are not both 1
        if (parentId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
            // Find parent view
            View parent = getParent() instanceof View ? (View)getParent() : null;
            // Walks up the hierarchy until an ancestor with the matching id is found; the walk
            // stops at the first match or when a parent is not a View, such as the view root.
            while (parent != null) {
                if (parent.getId() == parentId) {
                    final ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    // A positive layout size is used before the measured one, because the ancestor
                    // may not be measured yet; MATCH_PARENT and WRAP_CONTENT are negative and fall
                    // back to the measured size. Example: lp.width 400, widthRatio 0.5 and
                    // paddingH 20 give a limit of 180.
                    if (lp != null) {
                        // Get parent width if specified, else use measured width
                        final double parentWidth = 
                            (lp.width > 0
                                ? lp.width * widthRatio - paddingH
                                : parent.getMeasuredWidth() * widthRatio - paddingH);
                        // Get parent height if specified, else use measured height
                        final double parentHeight = 
                            (lp.height > 0
                                ? lp.height * heightRatio - paddingV
                                : parent.getMeasuredHeight() * heightRatio - paddingV);
                        // Limit our height and width to parent
                        height = parentHeight > 0 && height > parentHeight ? parentHeight : height;
                        // The clamp can only shrink: a non-positive limit or a smaller current
                        // size leaves the value unchanged.
                        width = parentWidth > 0 && width > parentWidth ? parentWidth : width;
                    }
                    break;
                }
                parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
            }
        }
        
        // Get drawable, if not defined, not much we can do!
        final Drawable d = getDrawable();
        if (d != null) {
            if (matchWidth && matchHeight) {
                final double drawableWidth = (double)d.getIntrinsicWidth();
                final double drawableHeight = (double)d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they fall back to default
                // measuring.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // This uniform scale fits the drawable inside both dimensions. Example: a
                    // 300x200 box and a 100x100 drawable give min(3, 2) = 2, so both sides become
                    // 200 plus padding.
                    final double scale = Math.min(Math.abs(width / drawableWidth), 
                                                  Math.abs(height / drawableHeight));
                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // integer.
                    final int setWidth = ((int)(drawableWidth * scale + 0.5)) + paddingH;
                    final int setHeight = ((int)(drawableHeight * scale + 0.5)) + paddingV;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(setWidth, MeasureSpec.EXACTLY), 
                                    MeasureSpec.makeMeasureSpec(setHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                final double drawableWidth = (double)d.getIntrinsicWidth();
                final double drawableHeight = (double)d.getIntrinsicHeight();
                if (drawableWidth > 0) {
                    // Height follows the box width at the drawable's ratio, and the width spec
                    // passes through unchanged. Example: width 300 and a 200x100 drawable give
                    // 300*100/200 = 150 plus vertical padding.
                    final int setHeight = ((int)(width * drawableHeight / drawableWidth + 0.5)) + paddingV;
                    super.onMeasure(widthMeasureSpec, 
                                    MeasureSpec.makeMeasureSpec(setHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                final double drawableWidth = (double)d.getIntrinsicWidth();
                final double drawableHeight = (double)d.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    // Mirrors the width case: width 150 is not the input here, height is, so
                    // height 150 and a 200x100 drawable give 300 plus horizontal padding.
                    final int setWidth = ((int)(height * drawableWidth / drawableHeight + 0.5)) + paddingH;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(setWidth, MeasureSpec.EXACTLY), 
                                    heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
