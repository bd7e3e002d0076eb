/*
 * Takes all its behaviour from BaseWxEntryActivity and adds nothing.
 */
package com.kwai.buff.wxapi;

import com.kwai.chat.components.login.wechat.BaseWxEntryActivity;

public class WXEntryActivity extends BaseWxEntryActivity {
}
