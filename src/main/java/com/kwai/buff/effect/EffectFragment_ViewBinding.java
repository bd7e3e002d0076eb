/*
 * Connects the fragment's recycler_view to mRecyclerView when constructed and clears it again on
 * unbind. findRequiredViewAsType fails when the layout lacks that view or the view is not a
 * BaseRecyclerView. unbind may run once; a second call throws IllegalStateException because target
 * has already been cleared.
 */
package com.kwai.buff.effect;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.kwai.buff.R;
import com.kwai.chat.commonview.baseview.BaseRecyclerView;

public class EffectFragment_ViewBinding implements Unbinder {
  private EffectFragment target;

  @UiThread
  public EffectFragment_ViewBinding(EffectFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", BaseRecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EffectFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
  }
}
