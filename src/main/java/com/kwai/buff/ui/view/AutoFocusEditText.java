/*
 * Edit text that asks the input method to show the soft keyboard for itself after each layout
 * pass, unless keyboard suppression is on.
 */
package com.kwai.buff.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

import com.kwai.chat.commonview.baseview.BaseEditText;

public class AutoFocusEditText extends BaseEditText {

  // 为 true 时输入框可取得焦点但不显示键盘
  private boolean keyboardSuppressed = false;

  public AutoFocusEditText(Context context) {
    super(context);
  }

  public AutoFocusEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AutoFocusEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // This runs on every layout pass, not only the first, so the keyboard request repeats whenever
    // the view is laid out again. The suppression flag is read only here.
    if (!keyboardSuppressed) {
      InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(this, 0);
    }
  }

}
