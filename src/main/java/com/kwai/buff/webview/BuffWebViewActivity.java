/*
 * Opens a titled in-app browser page: the static start method puts a title and a URL into an
 * Intent, and onCreate reads both back to fill the title bar and load the page. The two extra keys
 * must match exactly between start and onCreate. The back button finishes the activity, and the
 * web view is set up with JavaScript, zoom and wide-viewport layout before the URL loads.
 */
package com.kwai.buff.webview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import butterknife.BindView;

import com.kwai.buff.R;
import com.kwai.buff.ui.baseactivity.BaseActivity;
import com.kwai.buff.ui.view.TitleBarStyleA;
import com.kwai.chat.commonview.baseview.BaseWebView;
import com.kwai.chat.components.click.DebouncedClickListener;
import com.kwai.chat.components.utils.statusbar.StatusBarUtils;

public class BuffWebViewActivity extends BaseActivity {
    @BindView(R.id.title_bar)
    TitleBarStyleA titleBar;
    @BindView(R.id.web_view)
    BaseWebView webView;

    /**
     * Any Context can call this; a missing title or URL simply reaches onCreate as a null extra.
     */
    public static void start(Context context, String title, String url){
        Intent intent = new Intent(context,BuffWebViewActivity.class);
        intent.putExtra("EXTRA_TITLE",title);
        intent.putExtra("EXTRA_WEBVIEW_URL",url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, R.color.common_item_background);
        inflateLayout(R.layout.activity_webview);
        // If the title extra is absent, getStringExtra returns null and TextView shows empty text.
        titleBar.getTitleView().setText(getIntent().getStringExtra("EXTRA_TITLE"));
        titleBar.getLeftBtnView().setImageResource(R.drawable.navi_back_white);
        // The debounced listener keeps a quick double tap from calling finish twice.
        titleBar.getLeftBtnView().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setSupportZoom(true);
        /* 设置缩放工具 */
        webView.getSettings().setBuiltInZoomControls(false);
        // 自适应屏幕
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // A plain WebViewClient keeps link navigation inside this web view instead of passing it
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("EXTRA_WEBVIEW_URL"));
    }
}
