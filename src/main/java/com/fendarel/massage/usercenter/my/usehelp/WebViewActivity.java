/*
 * Fills the MsgBaseActivity hooks: the layout, a title taken from the "name" extra, no right-side
 * button (null title, empty handler), a plain WebViewClient in initView, and loading of the "url"
 * extra in initData.
 */
package com.fendarel.massage.usercenter.my.usehelp;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fendarel.massage.R;
import com.fendarel.massage.massager.base.MsgBaseActivity;

/**
 * Shows the page at "url" under the title "name"; back leaves the screen.
 */
public class WebViewActivity extends MsgBaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_web_view;
    }

    @Override
    protected String setTitle() {
        return getIntent().getStringExtra("name");
    }

    @Override
    protected void onRightClick() {

    }

    @Override
    protected String setRightTitle() {
        return null;
    }

    @Override
    protected void initView() {
        WebView webView = findViewById(R.id.webview);
        // Links open inside this screen.
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    protected void initData() {
        // The view is looked up again here because initView keeps no field for it.
        WebView webView = findViewById(R.id.webview);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
