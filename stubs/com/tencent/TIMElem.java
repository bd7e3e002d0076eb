/*
 * Stand-in for the Tencent IM SDK's message element (com.tencent.TIMElem): each element tells its
 * type.
 */
package com.tencent;

public abstract class TIMElem {
    public abstract TIMElemType getType();
}
