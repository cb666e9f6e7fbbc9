package com.brivoro.OldLoveSongsAlbumCollection;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Layout manager that extends GridLayoutManager with support for automatic adjustment of the number of
 * columns in grid layout on large devices, based on the width of the RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Must stay without an initializer: the GridLayoutManager constructor calls the overridden
     * setSpanCount, and an initializer would run after it and reset the stored count to 0.
     * It holds the requested count, the base of each computed one, which goes to the superclass
     * alone so that a re-attach starts from the same base.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Picks the span count from initialSpanCount to initialSpanCount + 8 whose column width is
     * closest to screen width / initialSpanCount, stopping once the difference grows. Example:
     * screen 1200, initial 2 gives a reference of 600; a 1800-wide RecyclerView gives 2 → 900 (off
     * 300), 3 → 600 (off 0), 4 → 450 (off 150, stop), so the result is 3.
     */
    protected final int computeSpanCount(int initialSpanCount) {
        int resultSpanCount = initialSpanCount;  // By default, maintain initial span count

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            // With no width yet, the count stays unchanged and is computed again from the listener
            // after the next layout.
            if (recyclerView.getWidth() == 0) {
                // At this point, the RecyclerView width is not yet known: wait until it has been laid out
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
                return initialSpanCount;
            }

            Context context = recyclerView.getContext();

            if (DisplayUtils.isLargeScreen(context)) {
                // Large device: choose the span count whose column width is closest to the reference column width
                int recyclerViewWidth = recyclerView.getWidth();
                int deviceWidth = DisplayUtils.getScreenWidth(context);
                int columnWidth = deviceWidth / initialSpanCount;   // Reference column width
                int minDifference = Integer.MAX_VALUE;
                int previousDifference = minDifference;
                for (int spanCount = initialSpanCount; spanCount < initialSpanCount + 9; spanCount++) {
                    int recyclerViewColumnWidth = recyclerViewWidth / spanCount;

                    int difference = Math.abs(recyclerViewColumnWidth - columnWidth);
                    if (difference < minDifference) {
                        minDifference = difference;
                        resultSpanCount = spanCount;
                    }
                    else if (difference > previousDifference) {
                        break;
                    }

                    previousDifference = difference;
                }
            }
        }

        return resultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);

        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    /**
     * Class used to update span count once RecyclerView width is known.
     */
    protected final class SpanUpdateListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Update span count
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
