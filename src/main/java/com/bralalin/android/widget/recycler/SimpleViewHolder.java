/*
 * Holder that only inflates the given layout and binds nothing, used for static placeholder rows.
 */
package com.bralalin.android.widget.recycler;

import android.view.View;
import android.view.ViewGroup;

public class SimpleViewHolder extends BaseViewHolder {
    public SimpleViewHolder(ViewGroup parent, int layoutId) {
        super(parent, layoutId);
    }

    @Override
    public void initViews(View itemView) {

    }

    @Override
    public void bindItem(int position, Object item) {

    }
}
