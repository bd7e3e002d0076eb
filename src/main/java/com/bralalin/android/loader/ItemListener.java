/*
 * LoadableItem calls this after a fetch begins in load or clear.
 */
package com.bralalin.android.loader;

public interface ItemListener {
    void onItemLoaded(LoadableItem loadableItem);
    void onItemCleared(LoadableItem loadableItem);
}
