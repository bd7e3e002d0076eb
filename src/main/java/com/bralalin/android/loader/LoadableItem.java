/*
 * Holds a key, a list of items and a numeric state. Both load and clear pass the key to the
 * Fetcher and then notify an optional ItemListener.
 */
package com.bralalin.android.loader;

import android.text.TextUtils;

import java.util.List;

public class LoadableItem {
    private boolean loaded;
    String key;
    protected List<Object> items;
    private int state;
    private ItemListener listener;
    Fetcher loader;

    public void clear(){
        // When state is 1, clear returns before fetching; load makes the same check.
        if(state == 1){
            return;
        }
        state = 1;
        key = "";
        loader.fetch(key, new Callback2() {

        });
        if(listener != null){
            listener.onItemCleared(this);
        }
    }

    public void load() {
        if (state == 1) {
            return;
        }
        // A null or empty key skips the fetch and leaves state unchanged.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        state = 1;
        loader.fetch(key, new Callback2() {

        });
        if(listener != null){
            listener.onItemLoaded(this);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public int getState() {
        return state;
    }

    public Object getItem(int index) {
        return (items != null && index < items.size()) ? items.get(index) : null;
    }

    public int getSize() {
        return items == null ? 0 : items.size();
    }
}
