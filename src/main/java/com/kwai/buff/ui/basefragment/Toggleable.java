/*
 * Lets a component report whether it is currently enabled.
 */
package com.kwai.buff.ui.basefragment;

public interface Toggleable {
  boolean isEnabled();
}
