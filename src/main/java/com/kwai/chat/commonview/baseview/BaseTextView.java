/*
 * Makes a TextView that drops font padding in every constructor. Index errors during drawing are
 * logged, and any exception from setText is swallowed, so a failing call leaves the earlier text
 * in place.
 */
package com.kwai.chat.commonview.baseview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.kwai.chat.logger.MyLog;

public class BaseTextView
  extends TextView
{
  public BaseTextView(Context context)
  {
    super(context);
    setIncludeFontPadding(false);
  }
  
  public BaseTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    setIncludeFontPadding(false);
  }
  
  public BaseTextView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    setIncludeFontPadding(false);
  }
  
  /**
   * ArrayIndexOutOfBoundsException is a subclass of IndexOutOfBoundsException, and both handlers
   * log the same way. A failed draw skips the rest of that frame's text drawing.
   */
  @Override
  protected void onDraw(Canvas canvas)
  {
    try
    {
      super.onDraw(canvas);
      return;
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      MyLog.e(e);
      return;
    }
    catch (IndexOutOfBoundsException e)
    {
      MyLog.e(e);
    }
  }
  
  /**
   * Every TextView setText overload funnels through this two-argument form.
   */
  @Override
  public void setText(CharSequence text, TextView.BufferType type)
  {
    try
    {
      super.setText(text, type);
      return;
    }
    catch (Exception e) {}
  }
}
