/*
 * Public abstract base that lets holders outside this package extend ItemViewHolder.
 */
package com.bralalin.android.widget.recycler;

import android.view.ViewGroup;

public abstract class BaseViewHolder extends ItemViewHolder {
    public BaseViewHolder(ViewGroup parent, int layoutId) {
        super(parent, layoutId);
    }

}
