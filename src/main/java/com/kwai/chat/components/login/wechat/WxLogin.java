/*
 * Runs WeChat authorization as a login provider. The constructor registers an api for the app id
 * and stores it in WxApiHolder. requestAuth sends an auth request tagged with the transaction
 * "login" and registers this object as handler only if sending succeeded. The entry activity later
 * routes the response here, and onResp maps its result code onto the base class's success, failure
 * or cancel callbacks.
 */
package com.kwai.chat.components.login.wechat;

import android.app.Activity;

import com.kwai.chat.components.login.LoginBase;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxLogin extends LoginBase implements IWXAPIEventHandler{

    public WxLogin(Activity activity, String wxAppId) {
        super(activity);
        IWXAPI api = WXAPIFactory.createWXAPI(activity.getApplicationContext(), wxAppId, true);
        api.registerApp(wxAppId);
        WxApiHolder.setApi(api);
    }

    @Override
    protected void requestAuth() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "buff_wechat_login";
        req.transaction = "login";
        if (WxApiHolder.getApi().sendReq(req)) {
            WxApiHolder.setEventHandler(this);
        }
    }

    @Override
    protected void cancelAuth() {
        WxApiHolder.clearEventHandler();
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp == null) {
            return;
        }
        // Responses whose transaction differs from the "login" set in requestAuth are ignored, so
        // results of other requests that pass through the same holder do not count as login
        // results.
        if (!"login".equals(baseResp.transaction)) {
            return;
        }
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                onLoginFailed(-1);
                break;
            case BaseResp.ErrCode.ERR_OK:
                onLoginSuccess(((SendAuth.Resp) baseResp).code, "wechat", null);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                onLoginCanceled();
                break;
            default:
        }
    }
}
