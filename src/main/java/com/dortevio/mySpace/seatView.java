/*
 * Shows the seat server's web page in a WebView and signs the user in by POSTing the stored user
 * id and password hash as a form body to the login endpoint. JavaScript and DOM storage are
 * enabled, caching is off, and scripts cannot open new windows. The back key steps through the
 * WebView's history before leaving the screen. Session cookies are cleared on destroy, so the
 * login does not outlive the screen.
 */
package com.dortevio.mySpace;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class seatView extends AppCompatActivity {

    WebView webView;
    WebSettings webSettings;
    ImageView backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_seat);

        backButton = (ImageView)findViewById(R.id.back);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                finish();
            }
        });

        //웹설정
        webView = (WebView)findViewById(R.id.web);
        // A plain WebViewClient keeps navigation inside this view instead of handing links to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Always fetches from the network, so the page reflects the current seat state.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());

        String postData = null;

        try {
            // Both values are URL-encoded as UTF-8 for an application/x-www-form-urlencoded body;
            // for example "a b&c" becomes "a+b%26c".
            postData = "user_id=" + URLEncoder.encode(AppState.userId, "UTF-8") + "&pw=" + URLEncoder.encode(AppState.passwordHash, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "error..", Toast.LENGTH_SHORT).show();
        }
            webView.postUrl("http://" + AppState.seatServerHost + "/front/userLoginAPI.json", postData.getBytes());

        // The caller always receives RESULT_OK, whatever the page load does.
        setResult(RESULT_OK);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history; only when no earlier page exists does the key
        // close the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void clearSessionCookies() {
        CookieManager manager = CookieManager.getInstance();

        // API 21 and later clear session cookies asynchronously with a callback; older versions
        // use the synchronous removeSessionCookie call.
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ) {
            // 롤리팝 이상 버전
            manager.removeSessionCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    Log.d("", "## 롤리팝 이상 버전의 removeSessionCookie() 호출 후");
                }
            });
        } else {
            manager.removeSessionCookie();
            Log.d("", "## 롤리팝 미만 버전의 removeSessionCookie() 호출 후");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearSessionCookies();
    }

}
