/*
 * Mutable int box, posted on the event bus as share results.
 */
package com.kwai.chat.share.holder;

public class IntHolder {

	public int value;

	public IntHolder(int value) {
		this.value = value;
	}

}
