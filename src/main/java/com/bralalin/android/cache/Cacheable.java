/*
 * Empty marker interface, implemented here by DiskLruCache.
 */
package com.bralalin.android.cache;

public interface  Cacheable {

}
