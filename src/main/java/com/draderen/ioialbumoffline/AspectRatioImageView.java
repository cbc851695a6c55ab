/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio, stretching one or both
 * dimensions to fill the space offered. The constructor reads the constrain bits, an optional
 * ancestor id and two ratios once from the layout attributes. onMeasure then works out the free
 * content area, optionally caps it at a fraction of that ancestor's size, and scales the drawable
 * into it. It hands the adjusted specs to ImageView's own measuring.
 */
package com.draderen.ioialbumoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean constrainWidth;

    private final boolean constrainHeight;

    /**
     * Holds -1 when no relativeTo attribute is given, which turns off the ancestor limit in
     * onMeasure.
     */
    private final int relativeToId;

    /**
     * Both ratios default to 1.0, and the ancestor limit only applies when at least one of them
     * differs from 1.0.
     */
    private final double widthRatio;

    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // constrain is a bit set: 0x1 constrains width and 0x2 constrains height. When both are
        // set, the image is fitted inside both.
        this.constrainWidth = ((a.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 0x1) == 0x1);
        this.constrainHeight = ((a.getInt(R.styleable.AspectRatioImageView_constrain, 0) & 0x2) == 0x2);
        this.relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray must be recycled once every attribute has been read, so no reads can
        // follow this call.
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int ph = this.getPaddingLeft() + this.getPaddingRight();
        final int pv = this.getPaddingTop() + this.getPaddingBottom();
        // Content space is the spec size minus padding. Padding is added back after scaling, so
        // the final sizes include it.
        double availWidth = MeasureSpec.getSize(widthMeasureSpec) - ph;
        double availHeight = MeasureSpec.getSize(heightMeasureSpec) - pv;
        // limit the available space to a fraction of the ancestor with the given id
        if (this.relativeToId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            ViewParent ancestor = this.getParent();
            // Walks up the parents until one has the wanted id. The loop ends without a limit if
            // it reaches a parent that is not a View.
            while (ancestor instanceof View) {
                final View parent = (View)ancestor;
                if (parent.getId() == this.relativeToId) {
                    final ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        // Uses the ancestor's fixed layout size when it is positive, and otherwise
                        // its measured size. For example, width 400, widthRatio 0.5 and 20 px of
                        // horizontal padding give 400*0.5-20 = 180.
                        final double limitWidth = ((lp.width > 0) ? lp.width : parent.getMeasuredWidth()) * this.widthRatio - ph;
                        final double limitHeight = ((lp.height > 0) ? (lp.height * this.heightRatio - pv) : (parent.getMeasuredHeight() * this.heightRatio - pv));
                        // The limit can only shrink the available space, never grow it. A limit of
                        // zero or less, such as before the ancestor has been measured, is ignored.
                        if (limitWidth > 0.0 && availWidth > limitWidth) {
                            availWidth = limitWidth;
                        }
                        if (limitHeight > 0.0 && availHeight > limitHeight) {
                            availHeight = limitHeight;
                        }
                    }
                    break;
                }
                ancestor = parent.getParent();
            }
        }
        final Drawable d = this.getDrawable();
        if (d != null) {
            if (this.constrainWidth && this.constrainHeight) {
                final double w = d.getIntrinsicWidth();
                final double h = d.getIntrinsicHeight();
                if (w > 0.0 && h > 0.0) {
                    // Takes the smaller scale so the image fits in both directions. Space 300x300
                    // and a 600x400 drawable give scales 0.5 and 0.75, so the view becomes 300x200
                    // plus padding.
                    final double ar = Math.min(Math.abs(availWidth / w), Math.abs(availHeight / h));
                    widthSize = (int)(w * ar + 0.5) + ph;
                    heightSize = (int)(h * ar + 0.5) + pv;
                    widthMode = MeasureSpec.EXACTLY;
                    heightMode = MeasureSpec.EXACTLY;
                }
            }
            else if (this.constrainWidth) {
                final double w = d.getIntrinsicWidth();
                final double h = d.getIntrinsicHeight();
                if (w > 0.0) {
                    // Only the height is derived here; the width spec is passed on unchanged. A
                    // 600x400 drawable in 300 of width gives a height of 300*400/600 = 200, plus
                    // padding.
                    heightSize = (int)(availWidth * h / w + 0.5) + pv;
                    heightMode = MeasureSpec.EXACTLY;
                }
            }
            else if (this.constrainHeight) {
                final double w = d.getIntrinsicWidth();
                final double h = d.getIntrinsicHeight();
                if (h > 0.0) {
                    // Mirrors the width case. Height 200 and a 600x400 drawable give a width of
                    // 200*600/400 = 300, plus padding.
                    widthSize = (int)(availHeight * w / h + 0.5) + ph;
                    widthMode = MeasureSpec.EXACTLY;
                }
            }
        }
        // The original specs reach ImageView unchanged when there is no drawable, when no
        // constrain bit is set, or when the intrinsic size checked by the chosen branch is not
        // positive.
        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode), MeasureSpec.makeMeasureSpec(heightSize, heightMode));
    }
}
