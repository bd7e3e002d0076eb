/*
 * Receives the intent that the WeChat SDK sends back to the app and hands it to the shared api.
 * The api then calls onReq or onResp here, and each forwards through WxApiHolder to the registered
 * handler before closing. The activity also finishes at once when no api is stored or the intent
 * is not handled.
 */
package com.kwai.chat.components.login.wechat;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class BaseWxEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (WxApiHolder.getApi() != null) {
            if (!WxApiHolder.getApi().handleIntent(getIntent(), this)) {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        WxApiHolder.dispatchReq(baseReq);
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        WxApiHolder.dispatchResp(baseResp);
        finish();
    }
}
