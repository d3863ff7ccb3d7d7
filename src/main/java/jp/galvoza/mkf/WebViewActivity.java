/*
 * Shows the page named by the intent's "url" extra in a WebView that fills the whole activity.
 */
package jp.galvoza.mkf;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * アプリ内WebView画面<br />
 * SystemService.openWebViewから起動され、extra "url" のページを表示します<br />
 * 戻ると呼び出し元のonActivityResultに結果が返ります<br />
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is built in code instead of from a layout, so this WebView is the activity's
        // only content.
        WebView webView = new WebView(this);
        // リンク先もこのWebViewで開く
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
