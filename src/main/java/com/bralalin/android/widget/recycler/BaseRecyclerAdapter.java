/*
 * Implements both the Object-typed ViewTypeProvider holder methods and RecyclerAdapter's typed *2
 * variants by routing them to the same new*Holder factories. A subclass can therefore change a
 * placeholder row by overriding one factory. By default, loading shows white text, empty uses
 * item_default, and error and failed share item_error.
 */
package com.bralalin.android.widget.recycler;

import android.graphics.Color;
import android.view.ViewGroup;

import com.bralalin.android.Resources2;

public abstract class BaseRecyclerAdapter extends RecyclerAdapter {

    @Override
    public ItemViewHolder createErrorHolder2(ViewGroup parent) {
        return newErrorHolder(parent);
    }

    @Override
    public ItemViewHolder createFailedHolder2(ViewGroup parent) {
        return newFailedHolder(parent);
    }

    @Override
    public ItemViewHolder createLoadingHolder2(ViewGroup parent) {
        return newLoadingHolder(parent);
    }

    @Override
    public ItemViewHolder createEmptyHolder2(ViewGroup parent) {
        return newEmptyHolder(parent);
    }

    @Override
    public Object createErrorHolder(ViewGroup parent) {
        return newErrorHolder(parent);
    }

    @Override
    public Object createFailedHolder(ViewGroup parent) {
        return newFailedHolder(parent);
    }

    @Override
    public Object createLoadingHolder(ViewGroup parent) {
        return newLoadingHolder(parent);
    }

    @Override
    public Object createEmptyHolder(ViewGroup parent) {
        return newEmptyHolder(parent);
    }

    public BaseViewHolder newLoadingHolder(ViewGroup parent) {
        return new DefaultLoadingViewHolder(parent, Color.WHITE);
    }

    public BaseViewHolder newEmptyHolder(ViewGroup parent) {
        return new SimpleViewHolder(parent, Resources2.Layout2.item_default);
    }

    public BaseViewHolder newErrorHolder(ViewGroup parent) {
        return new SimpleViewHolder(parent, Resources2.Layout2.item_error);
    }

    public BaseViewHolder newFailedHolder(ViewGroup parent) {
        return new SimpleViewHolder(parent, Resources2.Layout2.item_error);
    }
}
