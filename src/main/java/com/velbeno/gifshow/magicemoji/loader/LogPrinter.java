/*
 * Declares a print method taking priority, tag and message, returning int.
 */
package com.velbeno.gifshow.magicemoji.loader;

public interface LogPrinter {
    int println(int priority, String tag, String msg);
}
