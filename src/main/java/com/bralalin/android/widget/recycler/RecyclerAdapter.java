/*
 * Adapter that maps a LoadableItem data source onto RecyclerView rows. It adds placeholder rows
 * for empty, loading, failed and error states, plus a footer row when the source is loaded. It
 * also tracks selected positions and triggers further loading when the last row binds. View types
 * 0 to 3 are reserved for placeholders and item types are shifted by 4. getItemViewType,
 * getItemCount and createHolder must agree on this scheme. Holder creation and counts go through
 * typeProvider, which is this adapter unless a subclass replaces it.
 */
package com.bralalin.android.widget.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bralalin.android.loader.ItemListener;
import com.bralalin.android.loader.LoadableItem;

import java.util.HashSet;
import java.util.Set;

public abstract class RecyclerAdapter<T extends ItemViewHolder> extends RecyclerView.Adapter implements ItemListener, ViewTypeProvider {
    protected LoadableItem dataSource;
    protected boolean loading = false;
    private SelectionListener selectionListener;
    /**
     * Adapter positions, not data items, so the selection refers to row indexes.
     */
    private Set<Integer> selectedPositions = new HashSet<>();
    private int maxSelectCount = 1;
    private boolean deselectable = false;

    /**
     * Swappable source of holders and placeholder counts. getItemViewType, getItemCount and
     * createHolder all consult it.
     */
    protected ViewTypeProvider<T> typeProvider = this;

    @Override
    public Object createEmptyHolder(ViewGroup parent) {
        return createEmptyHolder2(parent);
    }

    @Override
    public Object createLoadingHolder(ViewGroup parent) {
        return createLoadingHolder2(parent);
    }

    @Override
    public Object createFailedHolder(ViewGroup parent) {
        return createFailedHolder2(parent);
    }

    @Override
    public Object createErrorHolder(ViewGroup parent) {
        return createErrorHolder2(parent);
    }


    @Override
    public Object createItemHolder(ViewGroup parent, int viewType) {
        return newItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Unchecked cast: every holder comes from createHolder, which returns T.
        bindHolder((T) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public abstract T newItemHolder(ViewGroup parent, int viewType);

    public void bindHolder(final T holder, final int position) {
        holder.bindItem(position, dataSource.getItem(position));
        // Binding the final row of a loaded source while idle posts one load. Any earlier pending
        // post is removed first, so repeated binds of that row start a single load.
        if (dataSource.isLoaded() && position + 1 == getItemCount() && !loading) {
            holder.getParent().removeCallbacks(loadMoreRunnable);
            holder.getParent().post(loadMoreRunnable);
        }
        if (selectedPositions.contains(position)) {
            holder.showToggleViews();
            holder.itemView.setSelected(true);
        } else {
            holder.hideToggleViews();
            holder.itemView.setSelected(false);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection trace: with maxSelectCount 1 and deselectable false, clicking the
                // selected row clears the set and re-adds it, so it stays selected. With max 3 and
                // rows {1,2,3} selected, clicking 4 is ignored because the size check fails.
                if ((deselectable || maxSelectCount > 1) && selectedPositions.contains(position)) {
                    selectedPositions.remove(position);
                } else {
                    if (maxSelectCount == 1) {
                        selectedPositions.clear();
                    }
                    if (selectedPositions.size() < maxSelectCount) {
                        selectedPositions.add(position);
                    }

                }
                if (selectionListener != null) {
                    selectionListener.onSelectionChanged(selectedPositions.size());
                }
                holder.onItemClick(v, position);
                if (loading) {
                    if (dataSource.isLoaded() && position + 1 == getItemCount()) {
                        //continue to loads
                        dataSource.load();
                    } else if (hasLoadingView() && isDataEmpty()) {
                        dataSource.clear();
                    }
                }
                // Rebinding every row refreshes the toggle views and also replaces the click
                // listeners, whose captured position comes from bind time.
                notifyDataSetChanged();
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return holder.onItemLongClick(v, position);
            }
        });
    }

    public T createHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            // Reserved types: 0 empty, 1 error, 2 loading, 3 failed. Anything else is an item type
            // minus the offset of 4.
            return typeProvider.createEmptyHolder(parent);
        }
        if (viewType == 2) {
            return typeProvider.createLoadingHolder(parent);
        }
        if (viewType == 3) {
            return typeProvider.createFailedHolder(parent);
        }
        if (viewType == 1) {
            return typeProvider.createErrorHolder(parent);
        }
        // types 0-3 are reserved, item types are offset by 4
        return typeProvider.createItemHolder(parent, viewType - 4);
    }

    @Override
    public boolean hasEmptyView() {
        return false;
    }

    public T createEmptyHolder2(ViewGroup parent) {
        return null;
    }

    @Override
    public boolean hasLoadingView() {
        return false;
    }

    public T createLoadingHolder2(ViewGroup parent) {
        return null;
    }

    public T createFailedHolder2(ViewGroup parent) {
        return null;
    }

    public T createErrorHolder2(ViewGroup parent) {
        return null;
    }

    @Override
    public int getEmptyItemCount() {
        // With the empty view enabled, this many copies of the empty row fill the list.
        return 10;
    }

    @Override
    public int getLoadingItemCount() {
        return 1;
    }

    @Override
    public final int getItemViewType(int position) {
        // Checks run in the same order as in getItemCount, so the row count and the row types stay
        // consistent.
        if (typeProvider.hasEmptyView() && isDataEmpty() && dataSource.getState() == 1) {
            return 0;
        }
        if (typeProvider.hasLoadingView() && loading && isDataEmpty()) {
            return 2;
        }
        // The extra row that getItemCount adds for a loaded source is the footer. It shows the
        // failed placeholder (3) while loading is set and the loading placeholder (2) otherwise.
        if (dataSource.isLoaded() && position + 1 == getItemCount()) {
            if (loading) {
                return 3;
            }
            return 2;
        }
        return getItemType(position, dataSource.getItem(position)) + 4;
    }

    private boolean isDataEmpty() {
        return dataSource.getSize() == 0;
    }

    protected int getItemType(int position, Object item) {
        // The default item type is 0, which becomes view type 4.
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        if (typeProvider.hasEmptyView() && isDataEmpty() && dataSource.getState() == 1) {
            return typeProvider.getEmptyItemCount();
        }
        if (typeProvider.hasLoadingView() && loading && isDataEmpty()) {
            return typeProvider.getLoadingItemCount();
        }
        // A loaded source gets one extra footer row, so 5 items give 6 rows with the footer at
        // position 5.
        if (dataSource.isLoaded()) {
            return dataSource.getSize() + 1;
        }
        return dataSource.getSize();
    }

    private Runnable loadMoreRunnable = new Runnable() {
        @Override
        public void run() {
            dataSource.load();
        }
    };

    @Override
    public void onItemCleared(LoadableItem item) {
        // Clears the loading flag before refreshing so the footer and placeholders are recomputed
        // from the new state.
        loading = false;
        notifyDataSetChanged();
    }

    @Override
    public void onItemLoaded(LoadableItem item) {
        // Clears the flag and, like onItemCleared, refreshes the list.
        loading = false;
        notifyDataSetChanged();
    }

    interface SelectionListener {
        void onSelectionChanged(int selectSize);
    }
}
