/*
 * Binds and releases the activity's edit field: the constructor looks up edit_text in the given
 * view and stores it, and unbind clears it.
 */
package com.bralalin.setting;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.kwai.buff.R;

public class EditTextActivity_ViewBinding implements Unbinder {
  private EditTextActivity target;

  @UiThread
  public EditTextActivity_ViewBinding(EditTextActivity target, View source) {
    this.target = target;

    target.mEditText = Utils.findRequiredViewAsType(source, R.id.edit_text, "field 'mEditText'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EditTextActivity target = this.target;
    // A second unbind call throws, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEditText = null;
  }
}
