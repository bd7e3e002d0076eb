/*
 * Stand-in for the Tencent IM SDK's text element: the element ILiveTextMessage builds and reads.
 */
package com.tencent;

public class TIMTextElem extends TIMElem {
    private final String text;

    public TIMTextElem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Text;
    }
}
