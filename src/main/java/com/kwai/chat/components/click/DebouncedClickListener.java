/*
 * Passes a click to the subclass's onSafeClick only when ClickUtils.isFastClick does not flag it,
 * so rapid repeat taps are dropped.
 */
package com.kwai.chat.components.click;

import android.view.View;

import com.kwai.chat.components.core.utils.ClickUtils;

/**
 * 防抖动点击处理工具类
 */
public abstract class DebouncedClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        if (!ClickUtils.isFastClick()) {
            onSafeClick(v);
        }
    }

    public abstract void onSafeClick(View v);
}
