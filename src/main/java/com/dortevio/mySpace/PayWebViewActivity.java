/*
 * Shows a payment page in a WebView. The URL comes from the launching intent's "payUrl" extra, and
 * JavaScript is enabled so page script can call the JsBridge methods exposed as "mLockerApp".
 * Links stay inside the WebView, and the back key walks back through its history before it leaves
 * the activity.
 */
package com.dortevio.mySpace;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PayWebViewActivity extends Activity {
    WebView webView = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_web_view);

        webView = (WebView)findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page script calls mLockerApp.Result(...) or mLockerApp.BestClose(), and either call
        // closes this activity.
        webView.addJavascriptInterface(new JsBridge(), "mLockerApp");

        // 스크롤바 제거
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        // 페이지를 화면 폭에 맞춰 보이기
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // 웹뷰 내에서의 반응 설정
        webView.setWebChromeClient(new WebChromeClient());
        // 페이지를 읽어 들인다.
        webView.loadUrl(getIntent().getStringExtra("payUrl"));

        // Loading the URL in the same view and returning true keeps every link the page follows
        // inside this WebView rather than handing it to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 웹뷰에 뒤로 갈 페이지가 있으면 웹뷰 안에서 뒤로 간다.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * js interface method
     */
    public final class JsBridge {
        @JavascriptInterface
        public void Result(String val) {
            // The val argument is not read; the call only finishes the activity.
            finish();
        }

        @JavascriptInterface
        public void BestClose() {
            finish();
        }
    }
}
