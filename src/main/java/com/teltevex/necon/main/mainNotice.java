/*
 * Notice screen fragment that shows the server's notice.php page in a WebView with JavaScript
 * enabled, passing the device language code as the lang parameter.
 */
package com.teltevex.necon.main;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;

import java.util.Locale;

public class mainNotice extends AbstractFragment {

    protected WebView webView;
    public static final String POST = "POST";
    public static final String GET = "GET";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webpage_notice, container, false);

        webView = (WebView) view.findViewById(R.id.webview_notice);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClientClass());

        // The language comes from the default locale each time the view is created; for example,
        // "ko" gives serverURL plus notice.php?lang=ko.
        String url = app().serverURL() + "notice.php?lang=" + Locale.getDefault().getLanguage();
        webView.loadUrl(url);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private class WebViewClientClass extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Loads every link inside this same WebView, and returning true tells the WebView the
            // navigation is already handled, so no outside browser opens.
            view.loadUrl(url);
            return true;
        }
    }
}
