/*
 * Empty callback type; LoadableItem passes anonymous instances of it to Fetcher.fetch.
 */
package com.bralalin.android.loader;

public interface Callback2{
}
