/*
 * Keeps a grid's requested span count in portrait, and in landscape raises it so each column stays
 * close to a reference column width. The requested count lives in columnCount and is recomputed
 * when the manager attaches to a RecyclerView. If the view has no width yet, a one-shot layout
 * listener recomputes it after layout. The view is held through a weak reference that is cleared
 * on detach.
 */
package com.braviren.AlhudafiAlbaqara;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int columnCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Goes to super.setSpanCount, bypassing the override, so columnCount keeps the
            // caller's value.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recompute once the width is known.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (DeviceUtils.isLandscape(context)) {
            int width = recyclerView.getWidth();
            // Example: a reference width of 1080 and a spanCount of 2 give a target of 540. On a
            // 1920-wide view, 2 columns of 960 miss by 420, 3 of 640 by 100 and 4 of 480 by 60.
            // Then 5 of 384 miss by 156, worse than the previous 60, so 4 is returned.
            int targetColumnWidth = DeviceUtils.getReferenceWidth(context) / spanCount;
            int bestDifference = Integer.MAX_VALUE;
            int bestCount = spanCount;
            int previousDifference = Integer.MAX_VALUE;
            // Try up to nine larger counts and stop once the fit starts getting worse.
            for (int extra = 0; extra < 9; extra++) {
                int candidate = spanCount + extra;
                int columnWidth = width / candidate;
                int difference = Math.abs(columnWidth - targetColumnWidth);
                if (difference < bestDifference) {
                    bestDifference = difference;
                    bestCount = candidate;
                } else if (difference > previousDifference) {
                    return bestCount;
                }
                previousDifference = difference;
            }
            return bestCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // Recomputed here because only now is the view known; computeSpanCount may defer the real
        // count until after layout.
        super.setSpanCount(computeSpanCount(this.columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Cleared so a detached view is not held, and later computations return the requested
        // count unchanged.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // columnCount keeps the count that callers set; the computed counts go to super directly,
        // so each computation starts from it.
        this.columnCount = spanCount;
    }
}
