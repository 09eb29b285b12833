/*
 * Activity that shows the URL from its "param_url" extra in a WebView with JavaScript enabled. Its
 * nested client loads every link inside the same WebView, because shouldOverrideUrlLoading loads
 * the URL itself and returns true.
 */
package com.dorralio.mynba2k21;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CDWebViewActivity extends Activity   {
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        webView = this.findViewById(R.id.webview);
        if(webView != null) {
            // The launching intent must carry extras, since getExtras() is dereferenced directly.
            String url = getIntent().getExtras().getString("param_url");
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new CDWebViewClient());
            webView.loadUrl(url);
        }
        else
        {
            Log.e("DorraLio", "DID NOT find webView");
        }
    }

    public class CDWebViewClient extends WebViewClient {
        private CDWebViewClient() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload turns the request into its URL string and calls the
            // string overload, so both paths act the same way.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }


}
