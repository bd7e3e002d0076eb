/*
 * Adds two switches to a ViewPager, both on by default. One turns off animated page changes, and
 * the other turns off finger swiping. setCurrentItem still changes pages when scrolling is off, so
 * code can move pages while the user cannot.
 */
package com.kwai.chat.commonview.baseview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class BaseViewPager
  extends ViewPager
{
  /**
   * When false, both setCurrentItem overloads jump straight to the page without smooth scrolling.
   */
  private boolean pageTransformEnabled = true;
  /**
   * When false, touch events are neither intercepted nor handled, so child views and parent views
   * get them.
   */
  private boolean scrollEnabled = true;
  
  public BaseViewPager(Context context)
  {
    super(context);
  }
  
  public BaseViewPager(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  @Override
  public void setCurrentItem(int item)
  {
    if (this.pageTransformEnabled)
    {
      super.setCurrentItem(item);
      return;
    }
    super.setCurrentItem(item, false);
  }
  
  @Override
  public void setCurrentItem(int item, boolean smoothScroll)
  {
    if (this.pageTransformEnabled)
    {
      super.setCurrentItem(item, smoothScroll);
      return;
    }
    // Any smoothScroll argument is overridden to false while transitions are disabled.
    super.setCurrentItem(item, false);
  }
  
  public void setEnablePageTransformAnimation(boolean enabled)
  {
    this.pageTransformEnabled = enabled;
  }
  
  @Override
  public boolean onInterceptTouchEvent(MotionEvent event)
  {
    if (this.scrollEnabled) {
      return super.onInterceptTouchEvent(event);
    }
    return false;
  }
  
  public void setScrollable(boolean scrollable)
  {
    this.scrollEnabled = scrollable;
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    if (!this.scrollEnabled) {
      return false;
    }
    return super.onTouchEvent(event);
  }
}
