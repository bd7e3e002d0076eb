/*
 * Hooks RecyclerAdapter uses to count placeholder rows and build each kind of holder.
 * createItemHolder receives the view type with the reserved offset of 4 already removed.
 */
package com.bralalin.android.widget.recycler;

import android.view.ViewGroup;

public interface ViewTypeProvider<T> {
    boolean hasEmptyView();
    T createEmptyHolder(ViewGroup parent);

    boolean hasLoadingView();
    T createLoadingHolder(ViewGroup parent);

    T createFailedHolder(ViewGroup parent);

    T createErrorHolder(ViewGroup parent);

    T createItemHolder(ViewGroup parent, int viewType);

    int getEmptyItemCount();

    int getLoadingItemCount();
}
