/*
 * Base activity that reads the launch intent and passes control to a subclass: onPrepare runs
 * first, then onLogin if login_op is true, otherwise onShareRequested when share_info is present.
 */
package com.kwai.chat.share.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.kwai.chat.share.data.ShareInfo;

/**
 * 做各个平台分享/授权的基类
 */
public abstract class ShareBaseActivity extends Activity {

	protected static String platformTypeKey = "platform_type";

	protected int platformType;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 去标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent it = getIntent();
		if (it != null) {
			boolean b = it.getBooleanExtra("login_op", false);
			ShareInfo info = (ShareInfo) it.getSerializableExtra("share_info");
			// platform_type defaults to 0 when absent; it is stored before onPrepare so subclasses
			// can read it there.
			platformType = getIntent().getIntExtra(platformTypeKey, 0);

			onPrepare(savedInstanceState);
			if (b) {
				onLogin();
			} else if (info != null) {
				onShareRequested(info);
			}
		}
	}

	protected abstract void onLogin();

	protected abstract void onPrepare(Bundle savedInstanceState);

	protected abstract void onShareRequested(ShareInfo data);

}
