/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads the XML
 * attributes once into final fields. onMeasure first takes the space the parent offers, minus
 * padding. If a relativeTo ancestor is set, that ancestor's size scaled by the ratios can shrink
 * the space further. Then, depending on the adjust bits, it derives the missing dimension, or
 * both, and hands exact specs to ImageView.onMeasure. In every other case the incoming specs pass
 * through unchanged.
 */
package com.privano.song.devpersia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * When only this bit is on, the width spec passes through and the height is derived from
     * widthLimit.
     */
    private final boolean adjustWidth;
    /**
     * When only this bit is on, the height spec passes through and the width is derived from
     * heightLimit.
     */
    private final boolean adjustHeight;
    /**
     * This is a fraction of the ancestor's size, and it defaults to 1. The ancestor lookup runs
     * only when at least one ratio differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * The value is -1 when the relativeTo attribute is absent, and -1 turns off the ancestor
     * lookup in onMeasure.
     */
    private final int relativeToId;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // The attribute set is resolved against defStyle, so a style can supply any of the five
        // attributes.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit mask: 0x01 turns on width adjustment and 0x02 turns on height
        // adjustment, so a value of 3 turns on both.
        this.adjustWidth    = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
        this.adjustHeight   = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
        this.relativeToId   = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        this.widthRatio     = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio    = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // The TypedArray must be recycled only after every value has been read into the final
        // fields.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec)
    {
        final int  widthSpecMode = MeasureSpec.getMode(widthSpec);
        final int  widthSpecSize = MeasureSpec.getSize(widthSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightSpec);
        
        final int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        final int   verticalPadding = this.getPaddingTop()  + this.getPaddingBottom();
        
        // Padding is taken off here so the limits bound only the drawable's content; it is added
        // back before the exact specs are built.
        double widthLimit  = MeasureSpec.getSize(widthSpec)  - horizontalPadding;
        double heightLimit = MeasureSpec.getSize(heightSpec) - verticalPadding;
        if (this.relativeToId != -1 && (this.widthRatio != 1 || this.heightRatio != 1))
        {
            // The loop climbs the parent chain and stops at the first ancestor whose id matches,
            // or when the chain ends without a match.
            View parent = (View) this.getParent();
            while (parent != null)
            {
                if (parent.getId() == this.relativeToId)
                {
                    // FIXME: HOW TO DEAL WITH RESOURCE UNITS?
                    ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
                    if (parentParams != null)
                    {
                        double referenceWidthLimit = 0;
                        // A positive layout width is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the measured width,
                        // which is 0 if the ancestor has not yet been measured.
                        if (parentParams.width > 0)
                            referenceWidthLimit = parentParams.width;
                        else
                            referenceWidthLimit = parent.getMeasuredWidth();
                        // For example, a 400 px ancestor with widthRatio 0.5 and 20 px of
                        // horizontal padding gives a reference of 180.
                        referenceWidthLimit *= this.widthRatio;
                        referenceWidthLimit -= horizontalPadding;

                        double referenceHeightLimit = 0;
                        if (parentParams.height > 0)
                            referenceHeightLimit = parentParams.height;
                        else
                            referenceHeightLimit = parent.getMeasuredHeight();
                        referenceHeightLimit  *= this.heightRatio;
                        referenceHeightLimit  -= verticalPadding;
                        
                        // The reference can only tighten a limit, never widen it, and a
                        // non-positive reference is ignored.
                        if (referenceWidthLimit > 0 && widthLimit > referenceWidthLimit)
                            widthLimit = referenceWidthLimit;
                        if (referenceHeightLimit > 0 && heightLimit > referenceHeightLimit)
                            heightLimit = referenceHeightLimit;
                    }
                    break;
                }
                parent = (View) parent.getParent();
            }
        }
        
        final Drawable d = this.getDrawable();
        // Without a drawable there is no ratio to keep, so plain ImageView measuring applies.
        if (d != null)
        {
            double actualWidth = -1;
            double actualHeight = -1;
            if (this.adjustWidth && this.adjustHeight)
            {
                actualWidth = d.getIntrinsicWidth();
                actualHeight = d.getIntrinsicHeight();
                // Drawables with no intrinsic size report -1, and in that case the incoming specs
                // are used.
                if (actualWidth > 0 && actualHeight > 0)
                {
                    // With limits of 300x200 and a 100x50 drawable, the scales are 3 and 4. The
                    // smaller one, 3, gives a size of 300x150. Math.abs keeps the scale
                    // non-negative when padding exceeds the spec size.
                    final double widthScale = Math.abs(widthLimit / actualWidth);
                    final double heightScale = Math.abs(heightLimit / actualHeight);
                    final double scale = Math.min(widthScale, heightScale);
                    
                    // Scale the drawable uniformly so that it fits within both limits.
                    actualWidth *= scale;
                    actualHeight *= scale;
                    // Adding 0.5 and truncating rounds to the nearest pixel. Padding is then
                    // restored, and EXACTLY makes ImageView use these sizes as given.
                    actualWidth  = (int) (actualWidth  + 0.5) + horizontalPadding;
                    actualHeight = (int) (actualHeight + 0.5) + verticalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) actualWidth,  MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec((int) actualHeight, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthSpec, heightSpec);
            }
            else if (this.adjustWidth)
            {
                actualWidth = d.getIntrinsicWidth();
                if (actualWidth > 0)
                {
                    actualHeight = d.getIntrinsicHeight();
                    // The height is intrinsicHeight × widthLimit / intrinsicWidth. A 200x100
                    // drawable with a widthLimit of 300 gets a height of 150 plus the vertical
                    // padding.
                    actualHeight *= widthLimit;
                    actualHeight /= actualWidth;
                    actualHeight  = (int) (actualHeight + 0.5) + verticalPadding;
					super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec((int) actualHeight, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthSpec, heightSpec);
            }
            else if (this.adjustHeight)
            {
                actualHeight = d.getIntrinsicHeight();
                if (actualHeight > 0)
                {
                    actualWidth = d.getIntrinsicWidth();
                    // The width is intrinsicWidth × heightLimit / intrinsicHeight. A 200x100
                    // drawable with a heightLimit of 50 gets a width of 100 plus the horizontal
                    // padding.
                    actualWidth *= heightLimit;
                    actualWidth /= actualHeight;
                    actualWidth  = (int) (actualWidth + 0.5) + horizontalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) actualWidth, MeasureSpec.EXACTLY), heightSpec);
                }
                else
                    super.onMeasure(widthSpec, heightSpec);
            }
            else
                super.onMeasure(widthSpec, heightSpec);
        }
        else
            super.onMeasure(widthSpec, heightSpec);
    }
}
