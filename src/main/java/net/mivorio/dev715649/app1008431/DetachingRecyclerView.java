/*
 * A RecyclerView that drops its adapter when it leaves the window, so a detached list keeps no
 * adapter and its existing views are removed and recycled.
 */
package net.mivorio.dev715649.app1008431;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true as the second argument removes and recycles the current child views rather
        // than keeping them for a new adapter.
        swapAdapter(null, true);
    }
}
