/*
 * Adds optional header, footer and empty-state rows around a subclass's data rows. getItemCount,
 * getItemViewType and bindHolder decide a position's kind in the same order: empty, header,
 * footer, then data, whose index comes from toDataPosition. Header, footer and empty rows get
 * holders that wrap the stored views directly. Every other view type is created by
 * onCreateDataHolder and bound through prepareHolder followed by bindDataItem.
 */
package com.kwai.chat.myswiperefresh.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.kwai.chat.myswiperefresh.base.BaseRecyclerViewHolder;
import com.kwai.chat.myswiperefresh.base.BaseSwipeRefreshListView;

/**
 * 这个类，继承自 RecyclerView.Adapter ，也就是说在实际使用的时候
 * {@link BaseSwipeRefreshListView#setAdapter} 的时候，最终设置的 adapter 就是这个类。
 */
public abstract class SwipeRefreshListViewAdapter extends RecyclerView.Adapter {

    // header / footer / empty 的item类型
    private static final int VIEW_TYPE_HEADER = 2403;     // header
    private static final int VIEW_TYPE_FOOTER = 2404;     // footer
    private static final int VIEW_TYPE_EMPTY = 2405;      // empty

    protected Context context;

    private View headerView;
    private View footerView;
    private View emptyView;

    protected BaseSwipeRefreshListView listView;

    public SwipeRefreshListViewAdapter(Context context) {
        super();
        this.context = context;
    }

    public void attachListView(BaseSwipeRefreshListView listView) {
        this.listView = listView;
    }

    /**
     * 这个handler，是给数据层实现的一个方法。
     */
    public abstract BaseRecyclerViewHolder onCreateDataHolder(ViewGroup viewGroup, int dataItemType);

    public abstract void onBindHeader(BaseRecyclerViewHolder baseRecyclerViewHolder);

    public abstract void bindDataItem(BaseRecyclerViewHolder viewHolder, int dataPosition);

    public abstract void onBindFooter(BaseRecyclerViewHolder baseRecyclerViewHolder);

    public abstract void onBindEmpty(BaseRecyclerViewHolder baseRecyclerViewHolder);

    public abstract int getDataItemType(int dataPosition);

    // 在 bindDataItem 之前调用
    public abstract void prepareHolder(BaseRecyclerViewHolder holder);

    public abstract int getDataCount();

    public boolean hasHeader() {
        return headerView != null;
    }

    public boolean hasFooter() {
        return footerView != null;
    }

    public boolean hasEmptyView() {
        return emptyView != null;
    }

    /**
     * Data types from getDataItemType must avoid 2403 to 2405, because any of those values makes
     * this return the header, footer or empty holder instead of calling onCreateDataHolder.
     */
    public BaseRecyclerViewHolder createHolderForType(ViewGroup viewGroup, final int dataItemType) {
        switch (dataItemType) {
            case VIEW_TYPE_EMPTY:
                return new BaseRecyclerViewHolder(emptyView);
            case VIEW_TYPE_HEADER:
                return new BaseRecyclerViewHolder(headerView);
            case VIEW_TYPE_FOOTER:
                return new BaseRecyclerViewHolder(footerView);
            default:
                return onCreateDataHolder(viewGroup, dataItemType);
        }
    }

    public void bindHolder(BaseRecyclerViewHolder holder, int position) {
        // The empty row appears only when there is no data, header or footer; the position check
        // keeps it to the single row that getItemCount reports in that case.
        if (hasEmptyView() && getSlotCount() == 0 && position == 0) {
            // empty?
            onBindEmpty(holder);
        } else if (hasHeader() && position == 0) {
            // header?
            onBindHeader(holder);
        } else if (hasFooter() && getItemCount() - 1 == position) {
            // footer?
            onBindFooter(holder);
        } else {
            // data
            int dataPosition = toDataPosition(position);
            prepareHolder(holder);
            bindDataItem(holder, dataPosition);
        }
    }

    private int getSlotCount() {
        // 数据 + header + footer 的数量
        int dataCount = getDataCount();
        return dataCount + (hasHeader() ? 1 : 0) + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemCount() {
        // Example: a header, a footer and 3 data items give 5 rows. Position 0 is the header,
        // position 4 the footer, and positions 1 to 3 map to data positions 0 to 2.
        int slotCount = getSlotCount();
        if (slotCount == 0 && hasEmptyView()) {
            return 1;
        } else {
            return slotCount;
        }
    }

    @Override
    public int getItemViewType(int position) {

        int finalType;
        // This test ignores the position; in the empty state getItemCount reports a single row, so
        // only position 0 reaches it.
        if (hasEmptyView() && getSlotCount() == 0) {        // empty?
            finalType = VIEW_TYPE_EMPTY;
        } else if (hasHeader() && position == 0) {          // header?
            finalType = VIEW_TYPE_HEADER;
        } else if (hasFooter() && getItemCount() - 1 == position) {    // footer?
            finalType = VIEW_TYPE_FOOTER;
        } else {                                            // data
            int dataPosition = toDataPosition(position);
            finalType = getDataItemType(dataPosition);
        }
        return finalType;
    }

    public int toDataPosition(int position) {
        // Without a header, adapter and data positions coincide; a footer needs no adjustment
        // because it sits after all data.
        return hasHeader() ? position - 1 : position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseRecyclerViewHolder viewHolder = createHolderForType(parent, viewType);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast relies on every holder coming from createHolderForType, which builds a
        // BaseRecyclerViewHolder or returns what onCreateDataHolder gives.
        BaseRecyclerViewHolder viewHolder = (BaseRecyclerViewHolder) holder;
        bindHolder(viewHolder, position);
    }
}
