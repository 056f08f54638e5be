/*
 * Keeps the RecyclerView's adapter only while the view is attached to a window, and drops it as
 * soon as the view is detached.
 */
package com.mivorio.dev794332.app946720;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current child views instead of keeping them
        // for a later adapter.
        swapAdapter(null, true); // Detach the adapter once the view leaves the window
    }

}
