/*
 * Takes a key or url string with a Callback2; LoadableItem calls it from both load and clear.
 */
package com.bralalin.android.loader;

public interface   Fetcher {
    void fetch(String url, Callback2 callback2);
}
