/*
 * Creates the cache directory when it is missing and sets up an in-memory LRU cache of CacheEntry
 * objects.
 */
package com.bralalin.android.cache;

import android.support.v4.util.LruCache;

import java.io.File;

public class DiskLruCache implements Cacheable {

    LruCache<String, CacheEntry> memoryCache;
    private File cacheDir;

    public DiskLruCache(String cacheDir){
        this.cacheDir = new File(cacheDir);
        if(!this.cacheDir.exists()){
            this.cacheDir.mkdir();
        }

        // 2 << 19 is 1,048,576, and sizeOf returns the length of the entry's toString text, so the
        // cap counts characters, not bytes; a null value weighs 0.
        memoryCache = new LruCache<String,CacheEntry>((2 << 19)){
            @Override
            protected int sizeOf(String key, CacheEntry value) {
                return entrySize(key,value);
            }

            protected int entrySize(String key, CacheEntry value){
                return (value == null) ? 0 : value.toString().length();
            }
        };

    }
}
