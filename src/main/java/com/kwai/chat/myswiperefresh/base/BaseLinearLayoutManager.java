/*
 * A linear layout manager that owns a LoadMoreController, acts as its EdgeChecker, hands it the
 * load-more callback and caps the duration of smooth scrolls. BaseSwipeRefreshListView binds this
 * controller to its RecyclerView, so edge checks run against the positions this manager has laid
 * out.
 */
package com.kwai.chat.myswiperefresh.base;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

import com.kwai.chat.myswiperefresh.LoadMoreController;

public class BaseLinearLayoutManager extends LinearLayoutManager implements LoadMoreController.EdgeChecker {

    private final LoadMoreController loadMoreController;
    private boolean smoothScrollEnabled;

    public BaseLinearLayoutManager(Context context) {
        super(context);
        this.smoothScrollEnabled = true;
        this.loadMoreController = new LoadMoreController();
        this.setEdgeChecker(this);
    }

    public BaseLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.smoothScrollEnabled = true;
        this.loadMoreController = new LoadMoreController();
        this.setEdgeChecker(this);
    }

    public LoadMoreController getLoadMoreController() {
        return this.loadMoreController;
    }

    /**
     * Passing another checker here means the controller no longer asks this manager about edges.
     */
    public void setEdgeChecker(LoadMoreController.EdgeChecker edgeChecker) {
        this.loadMoreController.setEdgeChecker(edgeChecker);
    }

    public void setLoadMoreCallback(LoadMoreController.LoadMoreCallback callback) {
        this.loadMoreController.setCallback(callback);
    }

    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        if (this.smoothScrollEnabled) {
            // Only the scroll timing is customized; the scroll vector comes from this manager, so
            // the scroller knows which way to move toward the target.
            LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    return BaseLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                }

                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    return super.calculateSpeedPerPixel(displayMetrics);
                }

                // 滚动距离超过1000时按1000计算滚动时间
                protected int calculateTimeForScrolling(int dx) {
                    // Example: a 5000 px jump is timed as 1000 px, so no smooth scroll takes
                    // longer than a 1000 px scroll; shorter distances pass through unchanged.
                    int maxDx = dx > 1000 ? 1000 : dx;
                    return super.calculateTimeForScrolling(maxDx);
                }
            };
            linearSmoothScroller.setTargetPosition(position);
            this.startSmoothScroll(linearSmoothScroller);
        } else {
            super.smoothScrollToPosition(recyclerView, state, position);
        }
    }

    @Override
    public boolean isAtTop(RecyclerView recyclerView) {
        int firstVisibleItemPosition = findFirstVisibleItemPosition();
        return firstVisibleItemPosition == 0;
    }

    @Override
    public boolean isNearBottom(RecyclerView recyclerView, int visibleRowCount) {
        int lastCompletelyVisibleItemPosition = findLastCompletelyVisibleItemPosition();
        // An empty adapter gives a bottomIndex of -1 minus the offset, and
        // findLastCompletelyVisibleItemPosition returns -1 when nothing is visible, so an empty
        // list counts as near the bottom (with offset 3: -1 >= -4).
        int bottomIndex = recyclerView.getAdapter().getItemCount() - 1 - visibleRowCount;
        return lastCompletelyVisibleItemPosition >= bottomIndex;
    }
}
