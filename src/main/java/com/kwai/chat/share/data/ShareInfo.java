/*
 * Serializable share payload whose type tag defaults to WEB; subclasses such as PicInfo overwrite
 * it.
 */
package com.kwai.chat.share.data;

import java.io.Serializable;

public class ShareInfo implements Serializable {

	public enum Type {
		WEB,
		PIC,
	}

	protected Type type;

	public ShareInfo() {
		type = Type.WEB;
	}

	public boolean isWebType() { return type == Type.WEB; }

	public boolean isPicType() { return type == Type.PIC; }
}
