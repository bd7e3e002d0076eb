/*
 * Makes a ListView that is always created with over-scroll mode 0, View.OVER_SCROLL_ALWAYS. It has
 * only the constructors that take an AttributeSet, so it is built from layout XML or given an
 * attrs argument.
 */
package com.kwai.chat.commonview.baseview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class BaseListView
  extends ListView
{
  public BaseListView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    initOverScrollMode();
  }
  
  public BaseListView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    initOverScrollMode();
  }
  
  private void initOverScrollMode()
  {
    setOverScrollMode(0);
  }
}
