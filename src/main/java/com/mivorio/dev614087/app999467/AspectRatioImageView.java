package com.mivorio.dev614087.app999467;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/***
 * Customized ImageView that keeps its size the same ratio as the image it contains.
 */
public class AspectRatioImageView extends ImageView
{
    /**
     * Which dimension follows the drawable's aspect ratio. With both set, the image is scaled
     * uniformly to fit. With neither set, normal ImageView sizing applies.
     */
    private final boolean keepWidthRatio;
    private final boolean keepHeightRatio;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context,
                                final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context,
                                final AttributeSet attrs,
                                final int defStyle)
    {
        super(context, attrs, defStyle);
        // Read styleable attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // keepRatio is a bit mask: 0x01 keeps the width ratio, 0x02 keeps the height ratio, 0x03
        // keeps both, and the default 0 keeps neither.
        int keepRatio = a.getInt(R.styleable.AspectRatioImageView_aspectKeep, 0x00);

        keepWidthRatio = (keepRatio & 0x01) == 0x01;
        keepHeightRatio = (keepRatio & 0x02) == 0x02;
        // -1 means no parent id was given, and the parent walk below is skipped.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        // Defaults of 1 have no effect on width & height
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // These are the content limits, excluding padding. Example: a 500 pixel spec with 10
        // pixels of padding on each side gives 480. An UNSPECIFIED spec, such as the height inside
        // a vertical ScrollView (size 0), sets no limit.
        double maxWidth = (widthMode == MeasureSpec.UNSPECIFIED)
                ? Double.POSITIVE_INFINITY : widthSize - paddingWidth;
        double maxHeight = (heightMode == MeasureSpec.UNSPECIFIED)
                ? Double.POSITIVE_INFINITY : heightSize - paddingHeight;
        // If the parent-id attribute was specified and we have a look at the parent to check for
        // decent sizes
        if (parentId != -1 && ((widthRatio != 1.0) || heightRatio != 1.0))
        {
            double parentWidth;
            double parentHeight;
            // Walk up the tree till we find the parent-id or we hit the top
            ViewParent parent = getParent();
            // The walk stops at the first ViewParent that is not a View, which is the top of the
            // hierarchy. If no ancestor has parentId, the limits stay unchanged.
            while (parent instanceof View)
            {
                View parentView = (View) parent;
                if (parentView.getId() == parentId)
                {
                    ViewGroup.LayoutParams cfg = parentView.getLayoutParams();
                    if (cfg != null)
                    {
                        // Only a fixed pixel size is positive. MATCH_PARENT and WRAP_CONTENT are
                        // negative, so those fall back to the measured size, which is 0 if the
                        // parent has not been measured yet.
                        if (cfg.width > 0)
                        {
                            // For specific width measure the width and apply the ratio
                            parentWidth = cfg.width;
                        }
                        else
                        {
                            // Otherwise the parent has been measured so its size is ok
                            parentWidth = parentView.getMeasuredWidth();
                        }
                        // Deduct the padding on the ImageView
                        parentWidth = (parentWidth * widthRatio) - paddingWidth;

                        // The same for height
                        if (cfg.height > 0)
                        {
                            parentHeight = cfg.height;
                        }
                        else
                        {
                            parentHeight = parentView.getMeasuredHeight();
                        }
                        // Example: a parent 600 tall with heightRatio 0.5 and 20 pixels of padding
                        // gives a 280 pixel limit. The width limit above is derived the same way.
                        parentHeight = (parentHeight * heightRatio) - paddingHeight;

                        // The parent-based limit can only tighten the spec's limit, never widen
                        // it. A non-positive result is ignored.
                        if ((parentWidth > 0) && (maxWidth > parentWidth))
                        {
                            // The specified width was smaller so lets go with that
                            maxWidth = parentWidth;
                        }
                        if ((parentHeight > 0) && (maxHeight > parentHeight))
                        {
                            maxHeight = parentHeight;
                        }
                    }
                    // Found the parent - let's get out
                    break;
                }
                parent = parentView.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d != null)
        {
            if (keepWidthRatio && keepHeightRatio)
            {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so they fall back to default
                // measuring.
                if ((w > 0) && (h > 0))
                {
                    // Example: a 200x100 image with limits of 480x300 gives factors 2.4 and 3.0.
                    // The smaller, 2.4, is used, producing 480x240 plus padding.
                    double factor = Math.abs(maxWidth / w);
                    factor = Math.min(factor, Math.abs(maxHeight / h));
                    // With neither dimension limited the image keeps its own size.
                    if (Double.isInfinite(factor))
                    {
                        factor = 1.0;
                    }

                    // EXACTLY forces the superclass to take these sizes. Adding 0.5 before the
                    // cast rounds to the nearest pixel.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) ((w * factor) + 0.5) + paddingWidth,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) ((h * factor) + 0.5) + paddingHeight,
                                    MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (keepWidthRatio)
            {
                double w = d.getIntrinsicWidth();
                if (w > 0)
                {
                    double h = d.getIntrinsicHeight();
                    // The width spec is passed through and only the height is derived. Example:
                    // maxWidth 480 with a 200x100 image gives 240. An UNSPECIFIED width is measured
                    // as the image's own, so the image's own height is kept.
                    if (widthMode != MeasureSpec.UNSPECIFIED)
                    {
                        h = ((maxWidth * h) / w);
                    }

                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) ((h) + 0.5) + paddingHeight,
                                    MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (keepHeightRatio)
            {
                double h = d.getIntrinsicHeight();
                if (h > 0)
                {
                    double w = d.getIntrinsicWidth();
                    // The height spec is passed through and only the width is derived. Example:
                    // maxHeight 300 with a 200x100 image gives 600. An UNSPECIFIED height is
                    // measured as the image's own, so the image's own width is kept.
                    if (heightMode != MeasureSpec.UNSPECIFIED)
                    {
                        w = ((maxHeight * w) / h);
                    }

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) ((w) + 0.5) + paddingWidth,
                                    MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
