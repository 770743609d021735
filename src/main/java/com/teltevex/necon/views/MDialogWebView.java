/*
 * Shows a full-screen dialog that loads a web page, with a title, a "don't show again" check box
 * and an OK button. OK reports the check box state to the optional callback and then dismisses.
 * Links clicked on the page open inside the same WebView.
 */
package com.teltevex.necon.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.teltevex.necon.R;

/*
 * Custom
 * OK
 */
public class MDialogWebView extends Dialog implements View.OnClickListener {
    public interface IMDialogWebviewListener {
        void onClickOk(boolean isChecked);
    }

    /**
     * Optional. When it is null, OK only dismisses.
     */
    private IMDialogWebviewListener mOkCallback = null;

    private TextView mTitle;
    private WebView mWebview;
    private CheckBox mCheckbox;
    private Button mOK;

    public MDialogWebView(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common_webview);

        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wmlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(wmlp);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mTitle = (TextView) findViewById(R.id.dialog_common_title);
        mWebview = (WebView) findViewById(R.id.dialog_common_webview);

        WebSettings webSettings = mWebview.getSettings();
        // JavaScript is enabled so the loaded page can run scripts.
        webSettings.setJavaScriptEnabled(true);
        // Keeps navigation inside this WebView, see WebViewClientClass.
        mWebview.setWebViewClient(new WebViewClientClass());

        mCheckbox = (CheckBox) findViewById(R.id.dialog_common_webview_dont_show_again);
        mOK = (Button) findViewById(R.id.dialog_common_ok);
        mOK.setOnClickListener(this);
    }

    public MDialogWebView setOnClickOk(MDialogWebView.IMDialogWebviewListener callback) {
        mOkCallback = callback;

        return this;
    }

    public MDialogWebView setTitle(String title) {
        mTitle.setText(title);

        return this;
    }

    /**
     * Loading starts at once. The page shows when the dialog is shown.
     */
    public MDialogWebView setURL(String url) {
        mWebview.loadUrl(url);

        return this;
    }

    @Override
    public boolean isShowing() {
        return super.isShowing();
    }

    @Override
    public void onClick(View v) {
        // The check box state is read when OK is pressed and passed as isChecked.
        if (v.getId() == R.id.dialog_common_ok) {
            if (mOkCallback != null)
                mOkCallback.onClickOk(mCheckbox.isChecked());

            dismiss();
        }
    }

    /*
     *  Custom WebViewClient of the WebView
     *
     *  Do NOT open URL using the default browser.
     */
    private class WebViewClientClass extends WebViewClient {
        /**
         * Returning true after loadUrl keeps the link in this view instead of handing it to
         * another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);

            return true;
        }
    }
}
