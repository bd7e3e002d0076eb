package com.bralalin.android.service.image;

/**
 * 图片加载流程策略
 * <p>
 * 定义图片请求数据的策略
 * {@link #USE_CACHE_WHILE_HAVE}      优先使用缓存。如果没有缓存，再使用网络请求
 * {@link #USE_FOCUS_NET}             强制使用网络
 */
public enum CacheStrategy {
        /* 先读内存，内存没有再拉网络 */
        USE_CACHE_WHILE_HAVE,
        /* 忽略内存，只拉网络 */
        USE_FOCUS_NET
}
