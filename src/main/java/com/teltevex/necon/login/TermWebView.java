/*
 * Shows a terms page that the caller names through the TITLE and URL extras. The title goes on the
 * action bar with an up arrow. The URL loads in a JavaScript-enabled WebView that keeps link
 * navigation inside itself.
 */
package com.teltevex.necon.login;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;

public class TermWebView extends com.teltevex.necon.AbstractActivity{
	private WebView mWebview;

	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
	super.onCreate(savedInstanceState);
	setContentView(R.layout.setting_webview); 
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
	// Callers must start this activity with extras holding "TITLE" and "URL".
	String termtitle = getIntent().getExtras().getString("TITLE");
	String termurl = getIntent().getExtras().getString("URL");

	mWebview = (WebView)findViewById(R.id.setting_webview);
	  getActionBar().setTitle(termtitle);  
	  getActionBar().setDisplayHomeAsUpEnabled(true);
	  getActionBar().setIcon(android.R.color.transparent);


	mWebview.getSettings().setJavaScriptEnabled(true); 
	mWebview.setWebViewClient(new WebViewClientClass()); 
	mWebview.loadUrl(termurl); 
	}
	
	/**
	 * Loading the URL here and returning true keeps followed links inside this WebView.
	 */
	private class WebViewClientClass extends WebViewClient { 
		@Override 
		public boolean shouldOverrideUrlLoading(WebView view, String url) { 
		view.loadUrl(url); 
		return true; 
		} 
		} 

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  switch (item.getItemId()) 
	  {     
	  // Without a break, the home case finishes the activity and then still falls through to
	  // super.
	  case android.R.id.home: finish();     
	  }
	  return super.onOptionsItemSelected(item);
	}
	

}
