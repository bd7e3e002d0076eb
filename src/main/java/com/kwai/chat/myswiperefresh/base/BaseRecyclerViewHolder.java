/*
 * A view holder that caches findViewById results per id, so repeated lookups during binding skip
 * the view-tree search.
 */
package com.kwai.chat.myswiperefresh.base;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewStub;

public class BaseRecyclerViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> viewCache = new SparseArray<>();

    public BaseRecyclerViewHolder(View itemView) {
        super(itemView);
    }

    public <T extends View> T findView(int viewId) {
        View view = viewCache.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            if (view == null) {
                return null;
            }
            // 在下次findView的时候，从cache里面找，就能提前return了。
            if (!(view instanceof ViewStub)) {
                viewCache.put(viewId, view);
            }
        }
        return (T) view;
    }

    public <T> T findViewAs(int viewId, Class<T> clazz) {
        View v = findView(viewId);
        if (v == null)
            return null;
        return (T) v;
    }

}
