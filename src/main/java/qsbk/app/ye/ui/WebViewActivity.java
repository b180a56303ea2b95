package qsbk.app.ye.ui;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import qsbk.app.ye.R;
import qsbk.app.ye.ui.base.BaseActivity;

/**
 * Shows the page given by the "url" extra, titled by the "title" extra. Back steps through the
 * page history before it leaves.
 */
public class WebViewActivity extends BaseActivity {
    private WebView mWebView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_webview;
    }

    @Override
    protected void initView() {
        setUp();
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this view instead of the browser.
        mWebView.setWebViewClient(new WebViewClient());
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        String url = intent.getStringExtra("url");
        if (url != null) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
