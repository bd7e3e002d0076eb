/*
 * A grid layout manager that owns its own LoadMoreController and answers that controller's edge
 * questions itself, using the first visible and last fully visible adapter positions.
 */
package com.kwai.chat.myswiperefresh.base;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.kwai.chat.myswiperefresh.LoadMoreController;

public class BaseGridLayoutManager extends GridLayoutManager implements LoadMoreController.EdgeChecker {

    private final LoadMoreController loadMoreController;

    public BaseGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.loadMoreController = new LoadMoreController();
        this.setEdgeChecker(this);
    }

    public void setEdgeChecker(LoadMoreController.EdgeChecker edgeChecker) {
        this.loadMoreController.setEdgeChecker(edgeChecker);
    }

    @Override
    public boolean isAtTop(RecyclerView recyclerView) {
        int firstVisibleItemPosition = findFirstVisibleItemPosition();
        return firstVisibleItemPosition == 0;
    }

    @Override
    public boolean isNearBottom(RecyclerView recyclerView, int visibleRowCount) {
        int lastCompletelyVisibleItemPosition = findLastCompletelyVisibleItemPosition();
        // Counts in items, not rows. With 3 columns, 30 items and an offset of 3, bottomIndex is
        // 26, the last item of the second-to-last row.
        int bottomIndex = recyclerView.getAdapter().getItemCount() - 1 - visibleRowCount;
        return lastCompletelyVisibleItemPosition >= bottomIndex;
    }
}
