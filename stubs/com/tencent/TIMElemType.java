/*
 * Stand-in for the Tencent IM SDK's element types (com.tencent.TIMElemType): the app sends and reads
 * text elements only.
 */
package com.tencent;

public enum TIMElemType {
    Text
}
