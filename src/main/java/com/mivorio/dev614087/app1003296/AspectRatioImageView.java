/*
 * Sizes an ImageView so its content keeps the drawable's intrinsic aspect ratio. The constructor
 * reads the styled attributes once into final fields. onMeasure first works out the largest
 * content width and height that the measure specs allow, with padding removed. It then optionally
 * tightens those limits to a fraction of a chosen ancestor's size. Finally it picks a scaling case
 * from the two intrinsic-dimension flags and passes EXACTLY specs to ImageView. With no drawable,
 * or when the limit it needs is unbounded, it falls back to normal ImageView measurement.
 */
package com.mivorio.dev614087.app1003296;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that sets its width and/or height based on
 * the aspect ratio of its image.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Id of an ancestor whose size, times the ratios, caps the content size; View.NO_ID turns the
     * cap off.
     */
    private final int referenceViewId;
    /**
     * Both ratios default to 1.0, and the ancestor search runs only when at least one of them
     * differs from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final boolean matchIntrinsicWidth;
    private final boolean matchIntrinsicHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 matches the intrinsic width, bit 2 the intrinsic height.
        int matchDimension = a.getInt(R.styleable.AspectRatioImageView_aspectMatchDimension, 0);
        // The flag value 3 sets both flags, 1 sets width only and 2 sets height only; 0 leaves
        // both clear, so onMeasure behaves like a plain ImageView.
        this.matchIntrinsicWidth = (matchDimension & 1) == 1;
        this.matchIntrinsicHeight = (matchDimension & 2) == 2;
        this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        
        // Recycling is done only after every attribute has been read, because a recycled
        // TypedArray must not be read.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);

        int wPadding = getPaddingLeft() + getPaddingRight();
        int hPadding = getPaddingTop() + getPaddingBottom();

        // An UNSPECIFIED spec is stored as infinity so that later minimum comparisons ignore it;
        // for EXACTLY and AT_MOST the limit is the spec size minus padding.
        double maxWidthDouble = wMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : wSize - wPadding;
        double maxHeightDouble = hMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : hSize - hPadding;

        if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walk up the ancestors to find the reference view that limits the size.
            ViewParent vp = getParent();
            while (vp instanceof View) {
                View v = (View) vp;
                if (v.getId() == referenceViewId) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        double wd, hd;
                        // A fixed layout size (> 0) is used when the ancestor has one;
                        // MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the
                        // measured size. Example: a 400 px ancestor with widthRatio 0.5 and 20 px
                        // of padding gives 400 * 0.5 - 20 = 180.
                        wd = (lp.width > 0 ? lp.width : v.getMeasuredWidth()) * widthRatio - wPadding;
                        hd = (lp.height > 0 ? lp.height : v.getMeasuredHeight()) * heightRatio - hPadding;
                        // Only a positive candidate that is smaller than the current limit
                        // tightens it, so the reference can shrink the view but never enlarge it.
                        if (wd > 0 && maxWidthDouble > wd) {
                            maxWidthDouble = wd;
                        }
                        if (hd > 0 && maxHeightDouble > hd) {
                            maxHeightDouble = hd;
                        }
                    }
                    // The search stops at the nearest ancestor with a matching id.
                    break;
                }
                vp = v.getParent();
            }
        }

        Drawable d = getDrawable();
        
        if (d != null) {
            if (matchIntrinsicWidth && matchIntrinsicHeight) { 
                double scaledWidth = d.getIntrinsicWidth();
                double scaledHeight = d.getIntrinsicHeight();

                // At least one dimension must be bounded, otherwise the scale factor would be
                // infinite.
                if (scaledWidth > 0 && scaledHeight > 0 && !(Double.isInfinite(maxWidthDouble) && Double.isInfinite(maxHeightDouble))) {
                    // Scale the width and height; an unspecified dimension sets no limit.
                    double scale = Math.min(Math.abs(maxWidthDouble / scaledWidth), Math.abs(maxHeightDouble / scaledHeight));
                    scaledWidth = scaledWidth * scale;
                    scaledHeight = scaledHeight * scale;
                    
                    // Set the width and height.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(scaledWidth + 0.5) + wPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(scaledHeight + 0.5) + hPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchIntrinsicWidth) {
                double scaledWidth = d.getIntrinsicWidth();
    
                if (scaledWidth > 0 && !Double.isInfinite(maxWidthDouble)) {
                    // Scale the height.
                    double height = d.getIntrinsicHeight();
                    // The height follows the width limit. Example: intrinsic 200x100 with a 300 px
                    // width limit gives 100 * 300 / 200 = 150. The original width spec is passed
                    // through unchanged.
                    double scaledHeight = (height * maxWidthDouble / scaledWidth);
                    
                    // Set the height; leave the width as is.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(scaledHeight + 0.5) + hPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }        
            } else if (matchIntrinsicHeight) {
                double scaledHeight = d.getIntrinsicHeight();
    
                if (scaledHeight > 0 && !Double.isInfinite(maxHeightDouble)) {
                    // Scale the width.
                    double width = d.getIntrinsicWidth();
                    // The width follows the height limit. Example: intrinsic 200x100 with a 50 px
                    // height limit gives 200 * 50 / 100 = 100.
                    double scaledWidth = (width * maxHeightDouble / scaledHeight);
                    
                    // Set the width; leave the height as is.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(scaledWidth + 0.5) + wPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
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
