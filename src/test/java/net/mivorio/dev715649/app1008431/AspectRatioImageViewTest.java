/*
 * Checks how AspectRatioImageView sizes a 200x100 bitmap in "width|height" mode with a width ratio
 * of 0.5. One view sits inside a 400x400 frame whose id its parentView attribute names, and the
 * other is a sibling of that frame. Each view is measured against an exact 300x300 offer, and the
 * second view is then measured again with an unspecified height. The asserted sizes show when the
 * ancestor's width wins and when the offered width is kept.
 */
package net.mivorio.dev715649.app1008431;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AspectRatioImageView sizing a 200x100 image. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Both views get identical attributes, so the two cases differ only in the id that parentView
     * names. The bitmap fixes a 2:1 width-to-height ratio.
     */
    private static AspectRatioImageView view(Activity activity, String parentView) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "width|height")
                .addAttribute(R.attr.parentView, parentView)
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void theImageFitsTheAncestorsShareOrTheRowsWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        // This id must match the "@id/contentAdLayout" reference below, or the frame's 400 width
        // would not be the width the ratio is taken from.
        frame.setId(R.id.contentAdLayout);
        frame.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView inFrame = view(activity, "@id/contentAdLayout");
        frame.addView(inFrame);
        // A view with no such ancestor looks up to the window's root and keeps the space it is given.
        AspectRatioImageView alone = view(activity, "@id/recycler");
        FrameLayout root = new FrameLayout(activity);
        root.addView(frame);
        root.addView(alone);
        // The views are attached to the activity's window before they are measured, so the
        // sibling's ancestor lookup ends at a real root.
        activity.setContentView(root);

        int square = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        inFrame.measure(square, square);
        // 0.5 of the frame's 400 gives a width of 200, and the 2:1 image then makes the height
        // 100, although 300 was offered.
        assertEquals(200, inFrame.getMeasuredWidth());
        assertEquals(100, inFrame.getMeasuredHeight());
        alone.measure(square, square);
        // Without the ancestor, the offered 300 stays the width and 300 / 2 = 150 becomes the
        // height.
        assertEquals(300, alone.getMeasuredWidth());
        assertEquals(150, alone.getMeasuredHeight());
        // A list row leaves the height open.
        alone.measure(square, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The unspecified height gives the same 300x150 result as the exact offer, because the
        // height follows from the width.
        assertEquals(300, alone.getMeasuredWidth());
        assertEquals(150, alone.getMeasuredHeight());
    }
}
