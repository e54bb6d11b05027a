/*
 * Sizes an ImageView from its drawable's aspect ratio, with an optional cap taken from a fraction
 * of a chosen ancestor's size. The constructor reads the mode bits, the ancestor id and two
 * fractions from XML attributes once. onMeasure starts from the content space the incoming specs
 * allow minus padding, may lower it using the ancestor, then picks a sizing rule from the mode
 * bits and hands EXACTLY specs for the derived sides to ImageView's own measuring. With no
 * drawable or mode 0, measuring is left entirely to ImageView.
 */
package net.mivorio.dev715649.app1008431;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    /**
     * -1 means no ancestor limit; it is compared with View ids while walking up in onMeasure.
     */
    private final int parentViewId;
    /**
     * With both fractions at their default 1, the ancestor lookup is skipped even when
     * parentViewId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // The TypedArray must be released with recycle() once all values are read.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectRatioMode is a bit set: 1 enables the width ratio and 2 the height ratio, so 3
        // enables both.
        useWidthRatio = ((ta.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1);
        useHeightRatio = ((ta.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2);

        parentViewId = ta.getResourceId(R.styleable.AspectRatioImageView_parentView, -1);
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int pw = getPaddingLeft() + getPaddingRight();
        int ph = getPaddingTop() + getPaddingBottom();

        // Content space inside the padding; the ancestor lookup below can only lower these values,
        // never raise them.
        double maximumWidth = widthSize - pw;
        double maximumHeight = heightSize - ph;

        if (parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // Walks up the hierarchy and stops at the first ancestor with a matching id, or at the
            // window root, whose parent is not a View.
            View p = getParent() instanceof View ? (View)getParent() : null;
            while (p != null) {
                if (p.getId() == parentViewId) {
                    ViewGroup.LayoutParams pl = p.getLayoutParams();

                    if (pl != null) {
                        double mw, mh;

                        // A fixed layout width is positive, while MATCH_PARENT and WRAP_CONTENT
                        // are negative, so those fall back to the ancestor's last measured width.
                        // Example: measured width 400, widthRatio 0.5, padding 20 gives mw = 180.
                        if (pl.width > 0) {
                            mw = pl.width * widthRatio - pw;
                        } else {
                            mw = p.getMeasuredWidth() * widthRatio - pw;
                        }

                        if (pl.height > 0) {
                            mh = pl.height * heightRatio - ph;
                        } else {
                            mh = p.getMeasuredHeight() * heightRatio - ph;
                        }

                        // A non-positive result, such as from an ancestor not yet measured, leaves
                        // the limit as it was; otherwise only a smaller value replaces it.
                        if (mw > 0 && maximumWidth > mw) {
                            maximumWidth = mw;
                        }

                        if (mh > 0 && maximumHeight > mh) {
                            maximumHeight = mh;
                        }
                    }

                    // Only the first ancestor with the id is used, even when it has no layout
                    // params.
                    break;
                }

                p = p.getParent() instanceof View ? (View)p.getParent() : null;
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (useWidthRatio && useHeightRatio) {
                double iw = d.getIntrinsicWidth();
                double ih = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1 and keep the default measuring, as
                // does a view that no side limits.
                if (iw > 0 && ih > 0 && (widthMode != MeasureSpec.UNSPECIFIED || heightMode != MeasureSpec.UNSPECIFIED)) {
                    // Uses the smaller scale so the image fits both limits. Example: 200x100
                    // within 300x300 gives 1.5 and 3, so the image is 300x150 plus padding. An
                    // UNSPECIFIED side, as a list row's height, sets no limit.
                    double wr = widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(maximumWidth / iw);
                    double hr = heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(maximumHeight / ih);
                    double ratio = Math.min(wr, hr);
                    // Adding 0.5 before the int cast rounds to the nearest pixel; padding is added
                    // back so the spec covers the whole view.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((iw * ratio) + 0.5) + pw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) ((ih * ratio) + 0.5) + ph, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (useWidthRatio) {
                double iw = d.getIntrinsicWidth();

                if (iw > 0) {
                    double ih = d.getIntrinsicHeight();
                    // Height follows the content width. Example: 300 px of content width and a
                    // 200x100 drawable give 150 plus vertical padding; the width spec passes
                    // through unchanged.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) ((maximumWidth * ih / iw) + 0.5) + ph, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useHeightRatio) {
                double ih = d.getIntrinsicHeight();

                if (ih > 0) {
                    double iw = d.getIntrinsicWidth();
                    // Mirror of the width case: width is content height times iw/ih, plus
                    // horizontal padding, and the height spec passes through.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((maximumHeight * iw / ih) + 0.5) + pw, MeasureSpec.EXACTLY), heightMeasureSpec);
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
