/*
 * Base RecyclerView holder that inflates its layout, lets subclasses find child views in initViews
 * and fill them in bindItem, and shows or hides "toggle" views by selection state.
 */
package com.bralalin.android.widget.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

abstract class ItemViewHolder extends RecyclerView.ViewHolder {
    private int[] toggleIds;
    private ViewGroup parent;

    public ViewGroup getParent() {
        return parent;
    }

    public ItemViewHolder(ViewGroup parent, int layoutId) {
        // Inflates without attaching because RecyclerView attaches the item itself. initViews runs
        // inside this call, before parent and toggleIds are set, so subclasses must not use
        // getParent or their own fields there.
        this(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
        this.parent = parent;
        toggleIds = getToggleIds();
    }

    public ItemViewHolder(View itemView) {
        super(itemView);
        initViews(itemView);
    }

    /**
     * Ids of child views shown only while the row is selected. Each id must exist in the item
     * layout, or the lookups in show and hide fail.
     */
    protected int[] getToggleIds() {
        return new int[0];
    }

    public abstract void initViews(View itemView);

    public abstract void bindItem(int position, Object item);

    public void showToggleViews() {
        for (int toggleId : toggleIds) {
            itemView.findViewById(toggleId).setVisibility(View.VISIBLE);
        }
    }
    public void hideToggleViews() {
        for (int toggleId : toggleIds) {
            itemView.findViewById(toggleId).setVisibility(View.INVISIBLE);
        }
    }

    public void onItemClick(View v, int position){

    }

    public boolean onItemLongClick(View v, int position){
        return false;
    }

}
