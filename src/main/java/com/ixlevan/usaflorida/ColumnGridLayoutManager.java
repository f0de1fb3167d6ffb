package com.ixlevan.usaflorida;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * In landscape, picks a column count that keeps each item's width close to screenWidth /
 * spanCount. In portrait, the count passed in is kept.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Held weakly so this manager does not keep a detached RecyclerView alive. It is cleared on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference(null);
    /**
     * Kept equal to the last value passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * The count passed to the constructor, used as the base for every recomputation.
     */
    private final int baseSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.baseSpanCount = spanCount;
    }

    /**
     * spanCount is the base count and a divisor, so it must be at least 1.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // Width 0 means the view is not laid out yet. The base count is used until a one-shot
        // layout listener recomputes it.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isLandscape(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            int screenWidth = ScreenUtils.getScreenWidth(context);
            int smallestDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            int closestColumnCount = spanCount;

            // Try up to nine column counts, keeping the one whose item width is closest to the target.
            int index = 0;
            while (index < 9) {
                int currentColumnCount = spanCount + index;
                // Example: spanCount 2, screenWidth 1200 gives a target of 600. With a view width
                // of 1900, 2 columns gives 950 (diff 350), 3 gives 633 (diff 33) and 4 gives 475
                // (diff 125), so the result is 3.
                int itemWidth = recyclerViewWidth / currentColumnCount;
                int currentDiff = Math.abs(itemWidth - screenWidth / spanCount);

                if (currentDiff < smallestDiff) {
                    smallestDiff = currentDiff;
                    closestColumnCount = currentColumnCount;
                }
                else if (currentDiff > previousDiff) {
                    break;
                }

                previousDiff = currentDiff;
                index++;
            }

            return closestColumnCount;
        }
        {
            recyclerView.getWidth();
            return spanCount;
        }
    }

    /**
     * Recomputes from the base count as soon as the view is known.
     */
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference(recyclerView);
        int spanCount = this.computeSpanCount(this.baseSpanCount);
        this.setSpanCount(spanCount);
    }

    /**
     * Called when this LayoutManager is detached from its RecyclerView.
     *
     * @param view     {@link RecyclerView} that is detaching from this LayoutManager
     * @param recycler The {@link RecyclerView.Recycler} with which the RecyclerView is detaching.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Until the next attach, computeSpanCount returns the count it is given.
        this.recyclerViewRef = new WeakReference(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // Keeps the field in step with the superclass.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * One-shot: it unregisters itself before recomputing, so each registration runs once.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        public final void onGlobalLayout() {
            RecyclerView view = this.recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16; older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutMgr = (GridLayoutManager)this.recyclerView.getLayoutManager();
            layoutMgr.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.baseSpanCount));
        }
    }

}
