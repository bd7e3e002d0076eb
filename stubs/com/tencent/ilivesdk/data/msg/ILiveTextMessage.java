/*
 * Stand-in for the Tencent iLive SDK's text message (com.tencent.ilivesdk.data.msg.ILiveTextMessage):
 * wraps a text element, built from a string to send or from a received element to read.
 */
package com.tencent.ilivesdk.data.msg;

import com.tencent.TIMElem;
import com.tencent.TIMTextElem;

public class ILiveTextMessage {
    private final TIMTextElem elem;

    public ILiveTextMessage(String text) {
        elem = new TIMTextElem(text);
    }

    /**
     * elem must be a text element (its type is TIMElemType.Text).
     */
    public ILiveTextMessage(TIMElem elem) {
        this.elem = (TIMTextElem) elem;
    }

    public String getText() {
        return elem.getText();
    }

    public TIMElem getTIMElem() {
        return elem;
    }
}
