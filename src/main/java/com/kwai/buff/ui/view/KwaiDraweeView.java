/*
 * Fresco SimpleDraweeView subclass that adds no behavior of its own; each of its five constructors
 * forwards its arguments unchanged to the matching superclass constructor, so it can be built from
 * layout XML or from code.
 */
package com.kwai.buff.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

public class KwaiDraweeView extends SimpleDraweeView {
  public KwaiDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
    super(context, hierarchy);
  }

  public KwaiDraweeView(Context context) {
    super(context);
  }

  public KwaiDraweeView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public KwaiDraweeView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public KwaiDraweeView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
  }
}
