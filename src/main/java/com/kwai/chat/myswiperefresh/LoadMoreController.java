/*
 * Turns RecyclerView scroll events into edge callbacks. One dispatcher listener on the
 * RecyclerView fans each event out to the listeners kept in a list. The internal listener added by
 * bindRecyclerView asks the EdgeChecker, once scrolling stops, whether the list is near the bottom
 * or at the top, and calls the matching LoadMoreCallback method. When a drag starts, it also
 * schedules a task that calls onRefresh 100 ms later if the list is still near the bottom. Nothing
 * is reported until both an EdgeChecker and a callback are set.
 */
package com.kwai.chat.myswiperefresh;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.OnScrollListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LoadMoreController {

    /**
     * 这是一个自定义interface，不是Android系统的标准interface。
     * 通过这个interface，底层View无需关心业务层的具体约束，而可以推导出
     * 相关边缘信息。
     */
    public interface EdgeChecker {
        boolean isAtTop(RecyclerView recyclerView);

        boolean isNearBottom(RecyclerView recyclerView, int visibleRowCount);
    }

    /**
     * 这个callback 是在滚动的位置，在顶部或者接近底部时的回调方式。
     */
    public interface LoadMoreCallback {
        int getPreloadOffset();

        void onReachTop(RecyclerView recyclerView);

        void onReachBottom(RecyclerView recyclerView);

        /**
         * 开始拖动100ms后，若仍接近底部则回调。
         */
        void onRefresh(RecyclerView recyclerView);

    }

    private LoadMoreController.EdgeChecker edgeChecker;
    private LoadMoreController.LoadMoreCallback callback;
    private RecyclerView recyclerView;

    /**
     * scroll 监听事件的list。
     */
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    /**
     * Keeps the dispatcher to one instance: only the first addScrollListener call registers it, on
     * the RecyclerView given in that call, and later calls just append to scrollListeners.
     */
    private boolean listenerAttached = false;
    private boolean scrolling = false;

    /**
     * Reads the recyclerView field when it runs, so it uses the view last passed to
     * bindRecyclerView.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            triggerRefresh(recyclerView);
        }
    };

    public void setEdgeChecker(LoadMoreController.EdgeChecker edgeChecker) {
        this.edgeChecker = edgeChecker;
    }

    public void setCallback(LoadMoreController.LoadMoreCallback callback) {
        this.callback = callback;
    }

    private void attachScrollDispatcher(RecyclerView recyclerView) {
        if (!listenerAttached) {
            recyclerView.addOnScrollListener(new OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
                    super.onScrollStateChanged(recyclerView, scrollState);
                    // Listeners are called in the order they were added; adding one from inside a
                    // callback would make the ArrayList iterator throw
                    // ConcurrentModificationException.
                    Iterator iterator = scrollListeners.iterator();

                    while(iterator.hasNext()) {
                        OnScrollListener onScrollListener = (OnScrollListener)iterator.next();
                        onScrollListener.onScrollStateChanged(recyclerView, scrollState);
                    }

                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    Iterator iterator = scrollListeners.iterator();

                    while(iterator.hasNext()) {
                        OnScrollListener onScrollListener = (OnScrollListener)iterator.next();
                        onScrollListener.onScrolled(recyclerView, dx, dy);
                    }

                }
            });
            listenerAttached = true;
        }
    }

    public void addScrollListener(RecyclerView recyclerView, OnScrollListener onScrollListener) {
        // A null listener is skipped, and the dispatcher is then not attached either.
        if (onScrollListener != null) {
            this.scrollListeners.add(onScrollListener);
            this.attachScrollDispatcher(recyclerView);
        }
    }

    public void bindRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.addScrollListener(recyclerView, new OnScrollListener() {

            private boolean dragging = false;

            public void onScrollStateChanged(RecyclerView view, int newState) {

                /*
                RecyclerView.SCROLL_STATE_IDLE：滑动停止，即手指从移动到抬起之后，并且RecyclerView也停在某一位置
                RecyclerView.SCROLL_STATE_DRAGGING：正在被拖动，即手指触屏并移动
                RecyclerView.SCROLL_STATE_SETTLING：自动滚动，用户抬起手后，列表因惯性发生滚动直到停止有一段时间
                 */

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrolling = false;
                    // Edges are checked only once motion has fully stopped, so a fling is reported
                    // at its resting position rather than on every frame.
                    this.checkEdges(view);
                } else {
                    scrolling = true;
                }

                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    /*
                    开始拖动时，100ms后执行refreshTask；期间若向顶部滚动（dy < 0），则移除refreshTask回调。
                     */
                    view.postDelayed(refreshTask, 100L);
                    this.dragging = true;
                } else {
                    // The pending task is not removed here, so lifting the finger before 100 ms
                    // still lets it run unless an upward scroll cancelled it.
                    this.dragging = false;
                }

            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (this.dragging && dy < 0) {
                    // removeCallbacks drops every pending post of refreshTask, so one upward
                    // movement during the drag cancels the refresh for that drag.
                    view.removeCallbacks(refreshTask);
                }

            }

            private void checkEdges(RecyclerView view) {
                if (edgeChecker != null && callback != null) {
                    // Bottom wins over top. With 20 items and a preload offset of 3, a last fully
                    // visible position of 16 or more reports onReachBottom, and a short list that
                    // is at both ends reports only the bottom.
                    if (edgeChecker.isNearBottom(view, callback.getPreloadOffset())) {
                        callback.onReachBottom(view);
                    } else if (edgeChecker.isAtTop(view)) {
                        callback.onReachTop(view);
                    }

                }
            }
        });
    }

    private void triggerRefresh(RecyclerView recyclerView) {
        // Rechecks the bottom at run time, so the refresh fires only if the list is still near the
        // bottom 100 ms after the drag began.
        if (this.edgeChecker != null && this.callback != null && this.edgeChecker.isNearBottom(recyclerView, this.callback.getPreloadOffset())) {
            this.callback.onRefresh(recyclerView);
        }

    }
}
