/*
 * Grid layout manager that, once attached, changes the span count to fit the RecyclerView's width.
 * The spanCount field keeps the requested count, while the superclass gets the computed count.
 * computeSpanCount reads the weakly held view. If that view has no width yet, it adds a one-time
 * global layout listener that computes the count again after layout.
 */
package com.mivorio.dev794332.app946720;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The requested count; the superclass constructor fills it through the overridden
     * setSpanCount, and the field has no initializer, so that value stays.
     */
    protected int spanCount;
    /**
     * Held weakly and cleared on detach so the layout manager does not keep the view alive.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // While attached, a new count takes effect as given and is fitted to the width only on the
        // next attach.
        this.spanCount = spanCount;
    }

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerView = new WeakReference<>(view);
        // The fitted count goes straight to the superclass so the requested count in the field is
        // not overwritten.
        super.setSpanCount(computeSpanCount(spanCount));
	}

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView  = new WeakReference<>(null);
    }

    /**
     * Example: reference width 1200 and a default of 3 give an ideal width of 400; with a 2000 px
     * view, 3, 4, 5 and 6 columns give differences of 266, 100, 0 and 67, so the search stops at 6
     * and returns 5.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
		RecyclerView view = recyclerView.get();
        if (view == null) {
            return defaultSpanCount;
        }
        if (view.getWidth() == 0) {
            // With no width yet, the default is used until the listener computes the count again
            // after layout.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(view));
            return defaultSpanCount;
        }
        Context context = view.getContext();
        if (ScreenUtils.useAdaptiveColumns(context)) {
            int viewWidth = view.getWidth();
            int idealWidth = ScreenUtils.getReferenceWidth(context) / defaultSpanCount;

            int bestDiff = Integer.MAX_VALUE;
            int bestSpanCount = defaultSpanCount;
            int previousDiff = Integer.MAX_VALUE;
            // Try up to nine span counts and keep the one whose column width is closest to the ideal width
            for (int step = 0; step < 9; step++) {
                int i = defaultSpanCount + step;
                int diff = Math.abs(viewWidth / i - idealWidth);
                if (diff < bestDiff) {
                    bestSpanCount = i;
                    bestDiff = diff;
                } else if (diff > previousDiff) {
                    return bestSpanCount;
                }
                previousDiff = diff;
            }
            return bestSpanCount;
        }
        return defaultSpanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
			RecyclerView view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first, so it runs only once; below Jelly Bean only
                // the deprecated remove method exists.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            int spanCount = computeSpanCount(ColumnGridLayoutManager.this.spanCount);
            ColumnGridLayoutManager.super.setSpanCount(spanCount);
        }
    }

}
