/*
 * Fills the titleBar and webView fields of BuffWebViewActivity from a root view, and unbind nulls
 * them again. Each instance binds one target, and unbind may run only once.
 */
package com.kwai.buff.webview;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.kwai.buff.R;
import com.kwai.buff.ui.view.TitleBarStyleA;
import com.kwai.chat.commonview.baseview.BaseWebView;

public class BuffWebViewActivity_ViewBinding implements Unbinder {
  private BuffWebViewActivity target;

  @UiThread
  public BuffWebViewActivity_ViewBinding(BuffWebViewActivity target, View source) {
    this.target = target;

    // Each lookup fails with an error naming the field if the id is missing or the view has the
    // wrong type.
    target.titleBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'titleBar'", TitleBarStyleA.class);
    target.webView = Utils.findRequiredViewAsType(source, R.id.web_view, "field 'webView'", BaseWebView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BuffWebViewActivity target = this.target;
    // A second unbind call lands here because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleBar = null;
    target.webView = null;
  }
}
