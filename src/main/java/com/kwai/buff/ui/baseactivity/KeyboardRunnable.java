/*
 * A Runnable holding one BaseEditText. When run, it focuses the field and opens the soft keyboard
 * through BaseActivity.showKeyboard. showInputDialog posts it after 200 ms.
 */
package com.kwai.buff.ui.baseactivity;

import com.kwai.chat.commonview.baseview.BaseEditText;

final class KeyboardRunnable implements Runnable {

    private final BaseEditText editText;

    private KeyboardRunnable(BaseEditText editText) {
        this.editText = editText;
    }

    public static Runnable create(BaseEditText editText) {
        return new KeyboardRunnable(editText);
    }

    @Override
    public void run() {
        BaseActivity.showKeyboard(editText);
    }
}
