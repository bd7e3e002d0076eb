/*
 * Plain holder pairing an emoji's label and icon bitmap with a string key and a sort position.
 */
package com.velbeno.gifshow.magicemoji.model;

import android.graphics.Bitmap;

public class EmojiEntry {

  public CharSequence label;
  public Bitmap icon;
  public String key;
  public int sortIndex;

  public EmojiEntry() {

  }

}
