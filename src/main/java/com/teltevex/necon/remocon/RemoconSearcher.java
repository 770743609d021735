/*
 * Fetches remote-control catalogue data from the server with three kinds of query: brands, remocon
 * candidates and buttons. Each result goes to the caller's Handler as a Message. Its what is the
 * request code and its obj is a list of string lists, or null on failure. Each public entry point
 * first stores its ids in static fields. getData then builds the query string and names the two
 * JSON keys to read. downloadSearchRemocon posts the query encrypted through the application's
 * Volley queue.
 */
package com.teltevex.necon.remocon;

import android.content.Context;
import android.os.Handler;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoconSearcher {
	/**
	 * The request codes are also the Message.what values sent back, so the handler tells replies
	 * apart by them.
	 */
	public static final int REQUEST_BRAND = 1;
	public static final int REQUEST_REMOCON = 2;
	public static final int REQUEST_BUTTON = 3;

	private Context self;

	private ApplicationClass mApp;
	private Handler mCallbackHandler;

	/**
	 * These are static, so every instance shares them. Each entry point overwrites them before
	 * getData reads them, so the last call wins.
	 */
	private static String DID;
	private static String BID;
	private static String RID;
	private static String mStep;

	public RemoconSearcher(Context context, Handler callbackHandler) {
		mApp = (ApplicationClass) context.getApplicationContext();
		this.mCallbackHandler = callbackHandler;
	}

	public void getBrand(String DID) {
		this.DID = DID;
		getData(REQUEST_BRAND);
	}

	/**
	 * Returns false and sends nothing when DID or BID is null. A null RID or mStep is still sent,
	 * formatted by String.format as the text "null".
	 */
	public boolean getRemocon(String DID, String BID, String RID, String mStep) {
		if (DID != null && BID != null) {
			this.DID = DID;
			this.BID = BID;
			this.RID = RID;
			this.mStep = mStep;
			getData(REQUEST_REMOCON);
			return true;
		} else
			return false;
	}

	public void getButton(String RID) {
		this.RID = RID;
		getData(REQUEST_BUTTON);
	}

	private void getData(int rcode) {
		String id = mApp.prefs().get("uid");
		String subURL = "";
		String s = "";
		String node1 = "";
		String node2 = "";

		switch (rcode) {
		case REQUEST_BRAND:
			/** 브랜드 요청 **/
			subURL = "get_brand.php";
			node1 = "bid";
			node2 = "bname";
			// The uid is added only when pref "2" is "1" and DID is "5". DID must be set
			// beforehand, because it is dereferenced here.
			if (mApp.prefs().get("2").equals("1") && DID.equals("5"))
				s = String.format(Locale.US, "did=%s&uid=%s", DID, id);
			else
				s = String.format(Locale.US, "did=%s", DID);
			break;
		case REQUEST_REMOCON:
			/** 리모콘 요청 **/
			subURL = "search_remocon.php";
			node1 = "rid";
			node2 = "ir_code";
			s = String.format(Locale.US, "did=%s&bid=%s&rid=%s&step=%s", DID, BID, RID, mStep);
			break;
		case REQUEST_BUTTON:
			/** 버튼 요청 **/
			subURL = "get_button.php";
			node1 = "btn_tag";
			node2 = "ir_code";
			// The sid is the last stored one. The rid must stay first in the query, because the
			// response handler cuts it back out by position.
			String sid = mApp.prefs().get("latest_necon_sid");
			s = String.format(Locale.US, "rid=%s&uid=%s&sid=%s", RID, id, sid);
			break;
		}

		MLog.d("@@@@@" + subURL + "?" + s, "rcode:"+ rcode, "node1:"+ node1, "node2:" + node2);
		downloadSearchRemocon(subURL, s, rcode, node1, node2);
	}

	private void downloadSearchRemocon(final String url, final String param, final int rcode, final String node1,
                                       final String node2) {
		String sURL = mApp.serverURL() + url;
		StringRequest request = new StringRequest(Request.Method.POST, sURL, new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				MLog.i(url + ":" + response);
				JSONObject json;
				try {
					json = new JSONObject(response);
					// Only rcode "0" counts as success. Any other code, a missing key or bad JSON
					// falls through to the null message below.
					String resultCode = json.getString("rcode");
					if (resultCode.equals("0")) {
						JSONArray array = json.getJSONArray("data");
						ArrayList<Object> m = new ArrayList<>();
						int length = array.length();
						for (int i = 0; i < length; i++) {
							JSONObject o = array.getJSONObject(i);
							// Each row starts with the node1 and node2 values. Brand rows then add
							// a name, type, rid triple per model, and button rows add the
							// requested rid.
							ArrayList<String> value = new ArrayList<>();
							value.add(o.getString(node1));
							value.add(o.getString(node2));

							switch (rcode) {
							case REQUEST_BRAND:
								try {
									JSONArray subArray = o.getJSONArray("model");
									int subLength = subArray.length();
									for (int j = 0; j < subLength; j++) {
										JSONObject subObject = subArray.getJSONObject(j);
										value.add(subObject.getString("name"));
										value.add(subObject.getString("type"));
										value.add(subObject.getString("rid"));
									}
								} catch (Exception e) {
									MLog.e("Server Version ERROR!!");
									e.printStackTrace();
								}
								break;
							case REQUEST_BUTTON:
								// Recovers the rid from the query. For "rid=12&uid=a&sid=b" the
								// first & is at index 6, and substring(4, 6) gives "12".
								int indx = param.indexOf("&");
								String original = "";
								original = param.substring(4, indx);
								MLog.w("==> original_rid : " + indx);
								value.add(original);
								break;
							}
							m.add(value);
						}
						mCallbackHandler.sendMessage(mCallbackHandler.obtainMessage(rcode, m));
						return;
					}
				} catch (JSONException e) {
				}
				// on error code or parse failure
				mCallbackHandler.sendMessage(mCallbackHandler.obtainMessage(rcode, null));
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MLog.d("Error: " + error.getMessage());
				mCallbackHandler.sendMessage(mCallbackHandler.obtainMessage(rcode, null));
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				MLog.i(url + "?" + param);
				// The whole query is sent encrypted in one form field, p. Volley calls getParams
				// when it builds the request body.
				params.put("p", Utils.encrypt(param, mApp.encryptKey()));
				return params;
			};
		};
		// Adding request to request queue
		ApplicationClass.getInstance().addToRequestQueue(request, url);
	}
}
