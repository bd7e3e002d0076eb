/*
 * A composite view that inflates a pull-to-refresh layout containing a RecyclerView, installs a
 * vertical BaseLinearLayoutManager and binds that manager's LoadMoreController to the
 * RecyclerView. The other methods forward to the refresh layout or the layout manager: the refresh
 * state and listener go to the former, the edge callback to the latter. Every constructor runs
 * initView, so the child views and the manager exist before any setter is called.
 */
package com.kwai.chat.myswiperefresh.base;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.kwai.chat.myswiperefresh.LoadMoreController;
import com.kwai.chat.myswiperefresh.ResourceIds;
import com.kwai.chat.myswiperefresh.adapter.SwipeRefreshListViewAdapter;
import com.kwai.chat.myswiperefresh.view.MySwipeRefreshLayout;

public class BaseSwipeRefreshListView extends RelativeLayout {

    protected MySwipeRefreshLayout refreshLayout;
    protected RecyclerView recyclerView;
    protected BaseLinearLayoutManager layoutManager;
    protected SwipeRefreshListViewAdapter adapter;

    public BaseSwipeRefreshListView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public BaseSwipeRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public BaseSwipeRefreshListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    protected void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Inflates with this view as the parent; the two casts below need the layout to contain
        // those ids with those view types.
        inflate(context, ResourceIds.LayoutIds.swipe_refresh_list_view, this);

        refreshLayout = (MySwipeRefreshLayout) findViewById(ResourceIds.ViewIds.swipe_refresh_layout);
        recyclerView = (RecyclerView) findViewById(ResourceIds.ViewIds.recycler_view);

        layoutManager = new BaseLinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // some default setting
        recyclerView.setLayoutManager(layoutManager);
        // A fixed size tells the RecyclerView that adapter content changes do not alter its own
        // size, so it can skip a full relayout of itself for them.
        recyclerView.setHasFixedSize(true);

        layoutManager.getLoadMoreController().bindRecyclerView(recyclerView);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public MySwipeRefreshLayout getSwipeRefreshLayout() {
        return refreshLayout;
    }

    public void setRefreshing(boolean refreshing) {
        refreshLayout.setRefreshing(refreshing);
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener onRefreshListener) {
        refreshLayout.setOnRefreshListener(onRefreshListener);
    }

    public void setAdapter(SwipeRefreshListViewAdapter adapter) {
        this.adapter = adapter;
        recyclerView.setAdapter(this.adapter);
        this.adapter.attachListView(this);
    }

    // when the recycler at the location top or bottom, will callback
    public void setOnScrollLocationChangeListener(LoadMoreController.LoadMoreCallback loadMoreCallback) {
        layoutManager.setLoadMoreCallback(loadMoreCallback);
    }

    public void setEnableRefresh(boolean enable) {
        // Disabling the refresh layout stops the pull-to-refresh gesture but leaves the load-more
        // edge callbacks active, since those come from scroll events.
        refreshLayout.setEnabled(enable);
    }

}
