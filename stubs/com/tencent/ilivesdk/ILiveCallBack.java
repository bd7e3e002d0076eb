/*
 * Stand-in for the Tencent iLive SDK's result callback (com.tencent.ilivesdk.ILiveCallBack). The
 * stand-in SDK answers on the main thread.
 */
package com.tencent.ilivesdk;

public interface ILiveCallBack {
    void onSuccess(Object data);

    void onError(String module, int errCode, String errMsg);
}
