/*
 * Adds two things to a plain EditText: limitLength trims text back to a maximum length around the
 * cursor, and setSelection clamps an over-long index to the text end. A caller uses limitLength
 * once after creation, and each call adds another watcher.
 */
package com.kwai.chat.commonview.baseview;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class BaseEditText
  extends EditText
{
  public BaseEditText(Context context)
  {
    super(context);
  }
  
  public BaseEditText(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public BaseEditText(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }
  
  /**
   * Installs a watcher that trims the text on every change once it passes maxLength, then notifies
   * the optional listener after each trim.
   */
  public void limitLength(final int maxLength, final MaxLengthListener listener)
  {
    addTextChangedListener(new TextWatcher()
    {
      @Override
      public void afterTextChanged(Editable editable) {}
      
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        Editable text = BaseEditText.this.getText();
        if (text == null) {
          return;
        }
        int length = text.length();
        // setText below triggers this callback again, but the text then has exactly maxLength
        // characters, so no second trim happens.
        if (length > maxLength)
        {
          int selectionEnd = Selection.getSelectionEnd(text);
          String str = text.toString();
          // Remove the overflowing characters right before the cursor
          int keepBefore;
          // Keeps maxLength characters in total by dropping the ones just before the cursor.
          // Example with maxLength 5 and "abcdefg" with the cursor at 4: keepBefore = 2 and
          // keepAfter = 3, giving "ab" + "efg". With the cursor at 1, keepBefore becomes 0 and
          // substring(1, 6) keeps "bcdef".
          if (maxLength + selectionEnd - length > 0) {
            keepBefore = maxLength + selectionEnd - length;
          } else {
            keepBefore = 0;
          }
          int keepAfter = maxLength - keepBefore;
          String result = str.substring(0, keepBefore);
          if (keepAfter != 0) {
            result = result + str.substring(selectionEnd, keepAfter + selectionEnd);
          }
          BaseEditText.this.setText(result);
          // Places the cursor where the removed characters were, at index keepBefore.
          Selection.setSelection(BaseEditText.this.getText(), keepBefore);
          if (listener != null) {
            listener.onLengthExceeded(BaseEditText.this, maxLength);
          }
        }
      }
    });
  }
  
  @Override
  public void setSelection(int index)
  {
    Editable text = getText();
    // Only an index past the end is pulled back to the length; a negative index is passed on
    // unchanged.
    if ((text != null) && (index > length())) {
      index = text.length();
    }
    super.setSelection(index);
  }
  
  /**
   * Called after each trim with the edit text and the limit that was applied.
   */
  public static abstract interface MaxLengthListener
  {
    public abstract void onLengthExceeded(BaseEditText editText, int maxLength);
  }
}
