/*
 * Shows a web page in a portrait-only screen whose action bar is titled from the "TITLE" extra.
 * The "URL" extra is loaded with GET by default. When the "Method" extra is anything other than
 * GET, the page is posted instead, with the "Params" extra encrypted using the app's key and
 * URL-encoded. Links tapped inside the page load in the same WebView through the inner client
 * class.
 */
package com.teltevex.necon.setting;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;

import java.net.URLEncoder;

public class SettingWebViewActivity extends AbstractActivity{
	public static final String GET = "GET";
	public static final String POST = "POST";
	
	private WebView mWebview;
	
 @Override
 protected void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
     setContentView(R.layout.setting_webview);
     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
     
     String title = getIntent().getExtras().getString("TITLE");
     String url = getIntent().getExtras().getString("URL");
     String method;
		// A missing "Method" extra, or any exception while reading it, falls back to GET.
		try {
			method = getIntent().getExtras().getString("Method");
			if (method == null) {
	    		method = GET;
			}
		} 
		catch(Exception e) {
			method = GET;
		}
     
     getActionBar().setTitle(title);
     getActionBar().setDisplayHomeAsUpEnabled(true);
     getActionBar().setIcon(android.R.color.transparent);
     
     mWebview = (WebView) findViewById(R.id.setting_webview);
     mWebview.getSettings().setJavaScriptEnabled(true);
     mWebview.setWebViewClient(new WebViewClientClass());
     MLog.d("title:" + title,"post:" + method,"URL:" + url);
     
     // The check is exact, so any other value, even "get" in lower case, takes the POST branch.
     if (method.equals(GET)) {
    	 mWebview.loadUrl(url);
     } else {
    	 // POST sends the encrypted parameters as form field "p"
    	 String params = getIntent().getExtras().getString("Params");
    	 String p = "";
			// If encryption or encoding throws, p stays empty and the POST goes out with an empty
			// body.
			try {
				p = "p=" + URLEncoder.encode(Utils.encrypt(params, app().encryptKey()), "UTF-8");
			} catch (Exception e) {
			}

			mWebview.postUrl(url, p.getBytes());
     }
	}
 
 @Override
 public boolean onOptionsItemSelected(MenuItem item) {

     int id = item.getItemId();
     // The home (up) arrow simply closes this screen.
     if (id == android.R.id.home) {
            finish();
     }
     return super.onOptionsItemSelected(item);
 }
 
 private class WebViewClientClass extends WebViewClient {

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
   // Returning true after loading the link keeps navigation inside this WebView instead of handing
   // the link to another app.
   view.loadUrl(url);
   return true;
  }
 }
}
