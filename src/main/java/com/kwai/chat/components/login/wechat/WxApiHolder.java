package com.kwai.chat.components.login.wechat;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Static link between WxLogin (or WeChatShareHelper) and the entry activity. Each stores its api
 * here and, once a request is sent, sets itself as the handler.
 */
public class WxApiHolder {

    private static IWXAPI api;

    private static IWXAPIEventHandler eventHandler;

    public static IWXAPI getApi() {
        return api;
    }

    public static void setApi(IWXAPI api) {
        WxApiHolder.api = api;
    }

    public static void setEventHandler(IWXAPIEventHandler handler) {
        eventHandler = handler;
    }

    static void clearEventHandler() {
        eventHandler = null;
    }

    /**
     * A request that arrives while no handler is set is dropped, for example after cancelAuth.
     */
    static void dispatchReq(BaseReq baseReq) {
        if (eventHandler != null) {
            eventHandler.onReq(baseReq);
        }
    }

    /**
     * A response that arrives while no handler is set is dropped, so a cancelled login reports
     * nothing.
     */
    static void dispatchResp(BaseResp baseResp) {
        if (eventHandler != null) {
            eventHandler.onResp(baseResp);
        }
    }
}
