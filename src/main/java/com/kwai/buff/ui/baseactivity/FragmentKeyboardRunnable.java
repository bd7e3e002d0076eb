/*
 * A Runnable holding one BaseEditText. When run, it focuses the field and opens the soft keyboard
 * through BaseFragmentActivity.showKeyboard. showInputDialog posts it with a 200 ms delay.
 */
package com.kwai.buff.ui.baseactivity;

import com.kwai.chat.commonview.baseview.BaseEditText;

final class FragmentKeyboardRunnable implements Runnable {

    private final BaseEditText editText;

    private FragmentKeyboardRunnable(BaseEditText editText) {
        this.editText = editText;
    }

    public static Runnable create(BaseEditText editText) {
        return new FragmentKeyboardRunnable(editText);
    }

    @Override
    public void run() {
        BaseFragmentActivity.showKeyboard(editText);
    }
}
