/*
 * Hosts a web verification page whose URL is built from the app's danalURL, the buyer code and
 * login_page.php. Non-network links are handed to other apps. The page reports back through a
 * JavaScript bridge named "TeleditApp". Result decrypts the payload with the app key, reads
 * user_code, user_name and birth, and returns them to the caller as result code 3001. A failure
 * returns 3002 and shows a toast. BestClose simply closes the screen. Back steps through the page
 * history before leaving the activity.
 */
package com.teltevex.necon.login;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.util.AES256Cipher;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.MToast;

import org.json.JSONObject;

public class danalWebView extends AbstractActivity {
	WebView mWebView = null;

	/**
	 * The caller tells success from failure by these two result codes.
	 */
	private int RESULT_DANAL_OK = 3001;
	private int RESULT_DANAL_ERROR = 3002;

	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.danal_web_view);	
		
		mWebView = (WebView)findViewById(R.id.danalwebview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);	
			}
			
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				
				// http and https URLs return false, so the WebView loads them itself. Other
				// schemes go to an ACTION_VIEW intent. If no app can handle the intent, the
				// exception is only printed and true still keeps the page in place.
				String sUrl = request.getUrl().toString();
				
				if (URLUtil.isNetworkUrl(sUrl)) {
					return false;
				}
							
				try {
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.setData(Uri.parse(sUrl));
					startActivity(it);
					
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				MLog.d("response URL : " + url);

				// Runs after every finished page and registers the bridge under the name the page
				// script calls.
				mWebView.addJavascriptInterface(new TeleditBridge(), "TeleditApp");
			}

		});
		
		String strURL = app().danalURL() + app().buyerCode(getString(R.string.buyer_code)) + "login_page.php";
		MLog.d("danal url : " + strURL);

		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.loadUrl(strURL);
		
		// Only on SDK levels above JELLY_BEAN_MR2 is the WebView told to skip its cache.
		if(Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT){
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back goes to the previous page while there is web history. Otherwise the default back
		// handling runs.
		if(keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()){

			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public final class TeleditBridge {

		@JavascriptInterface
		public void Result(String result) {
			MLog.d("인증 결과 회신 : " + result);

			try {

				// A failure while decrypting, parsing or reading any of the three keys lands in
				// the catch block, which returns RESULT_DANAL_ERROR.
				result = AES256Cipher.AES_Decode(result, ApplicationClass.getInstance().encryptKey());
				MLog.d("복호화 결과 : " + result);


				JSONObject jsonData = new JSONObject(result);

                String user_code = jsonData.getString("user_code");
                String user_name = jsonData.getString("user_name");
                String birth = jsonData.getString("birth");

				MLog.d("usercode : " + user_code + ", username : " + ", birth : " + birth);
				Intent intent = new Intent();
				intent.putExtra("usercode", user_code);
				intent.putExtra("username", user_name);
				intent.putExtra("birth", birth);
				setResult(RESULT_DANAL_OK, intent);
				finish();

			} catch (Exception e) {
				e.printStackTrace();
				setResult(RESULT_DANAL_ERROR);
				MToast.show(danalWebView.this, "인증 실패");

				finish();
			}
		}

		@JavascriptInterface
		public void BestClose(){
			finish();
		}
	}
}
