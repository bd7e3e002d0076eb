package com.bralalin.android.service.image;

/**
 * 网络请求的队列优先级设置
 * {@link #LOW}                      优先级 低
 * {@link #MID}                      优先级 中
 * {@link #HIGH}                     优先级 高
 * {@link #IMMEDIATE}                优先级 最高
 */
public enum RequestPriority {
    /**
     * Declared lowest to highest, so ordinal() rises with priority.
     */
    LOW, MID, HIGH, IMMEDIATE
}
