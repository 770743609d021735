package com.teltevex.necon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.teltevex.necon.util.MLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives Baidu push callbacks and forwards their custom content as an Intent to the app's
 * GCMIntentService.
 */
public class BaiduPushMessageReceiver extends PushMessageReceiver {
	/** TAG to be used for debugging. */
	public static final String TAG = BaiduPushMessageReceiver.class.getSimpleName();

	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		// Precondition: setOnBaiduPushListener must be called before binding, or this throws
		// NullPointerException.
		mBaiduPushListener.onBaind(errorCode,appid,userId,channelId,requestId);
	}

	/**
	 * 接收透传消息的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param message
	 *            推送的消息
	 * @param customContentString
	 *            自定义内容,为空或者json字符串
	 */
	@Override
	public void onMessage(Context context, String message,
			String customContentString) {
		MLog.i(TAG, "==> onMessage " + " message=\"" + message + "\" "
				+ "customContent=" + customContentString);

		try {
			// If message is not JSON, the exception is logged and the original customContentString
			// is still forwarded.
			JSONObject jsonObject = new JSONObject(message);

			// Fall back to the custom content embedded in the message
			if (customContentString == null && !jsonObject.isNull("custom_content")) {
				customContentString = jsonObject.getString("custom_content");
			}

			MLog.i(TAG,"re==>"+ "   message=\"" + message + "\" "
					+ "customContent=" + customContentString);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		setCustomContent(context, customContentString);

	}

	/**
	 * 接收通知到达的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param title
	 *            推送的通知的标题
	 * @param description
	 *            推送的通知的描述
	 * @param customContentString
	 *            自定义内容，为空或者json字符串
	 */
	@Override
	public void onNotificationArrived(Context context, String title,
			String description, String customContentString) {
		MLog.i(TAG, "==> onNotificationArrived "
				+ " title=\"" + title + "\" " + "description=\""
				+ description + "\" " + "customContent=" + customContentString);

		setCustomContent(context, customContentString);
	}

	private void setCustomContent(Context context, String customContentString) {
		// Null or empty content is ignored and nothing is forwarded.
		if(!TextUtils.isEmpty(customContentString)) {

			String NECON_SID, NECON_SEID, title, alert, type, value, action;

			NECON_SID = null;
			NECON_SEID = null;
			title = null;
			alert = null;
			type = null;
			value = null;
			action = null;

			try {

				JSONObject customJson = new JSONObject(customContentString);
				// A missing action throws JSONException and an empty one returns, so neither push
				// is forwarded.
				action = customJson.getString("action");
				if (action == null || action.isEmpty()) {
					return;
				}

				// The other fields are optional; missing or JSON-null ones stay null in the
				// extras.
				if (!customJson.isNull("sid")) {
					NECON_SID = customJson.getString("sid");
				}

				if (!customJson.isNull("title")) {
					title = customJson.getString("title");
				}

				if (!customJson.isNull("alert")) {
					alert = customJson.getString("alert");
				}

				if (!customJson.isNull("type")) {
					type = customJson.getString("type");
				}

				if (!customJson.isNull("value")) {
					value = customJson.getString("value");
				}

				if (!customJson.isNull("seid")) {
					NECON_SEID = customJson.getString("seid");
				}

				MLog.i("sid:" + NECON_SID
						+ " seid:" + NECON_SEID
						+ " title:" + title
						+ " type:" + type
						+ " value:" + value
						+ " msg:" + alert);

				// Forward the push to the app's GCMIntentService
				String packageName = context.getPackageName();

				// Resolved by name under the running package; if that class is absent, the
				// exception is logged and the push is dropped.
				Class<?> serviceClass = Class.forName(packageName+".GCMIntentService");

				Intent pushIntent = new Intent().setComponent(new ComponentName(packageName, serviceClass.getName()));
				pushIntent.putExtra("action", action);
				pushIntent.putExtra("sid", NECON_SID);
				pushIntent.putExtra("type", type);
				pushIntent.putExtra("title", title);
				pushIntent.putExtra("alert", alert);
				pushIntent.putExtra("value", value);
				pushIntent.putExtra("seid", NECON_SEID);

				context.startService(pushIntent);

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}



	/**
	 * 接收通知点击的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param title
	 *            推送的通知的标题
	 * @param description
	 *            推送的通知的描述
	 * @param customContentString
	 *            自定义内容，为空或者json字符串
	 */
	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		MLog.i(TAG, "==> onNotificationClicked "
				+ " title=\"" + title + "\" " + "description=\""
				+ description + "\" " + "customContent=" + customContentString);
	}

	/**
	 * setTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示某些tag已经设置成功；非0表示所有tag的设置均失败。
	 * @param sucessTags
	 *            设置成功的tag
	 * @param failTags
	 *            设置失败的tag
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onSetTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {

	}

	/**
	 * delTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示某些tag已经删除成功；非0表示所有tag均删除失败。
	 * @param sucessTags
	 *            成功删除的tag
	 * @param failTags
	 *            删除失败的tag
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onDelTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {

	}

	/**
	 * listTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示列举tag成功；非0表示失败。
	 * @param tags
	 *            当前应用设置的所有tag。
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {

	}

	/**
	 * PushManager.stopWork() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示从云推送解绑定成功；非0表示失败。
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {

	}

	/**
	 * Only bind results reach the listener; no other callback notifies it.
	 */
	public interface OnBaiduPushListener {
		public void onBaind(int errorCode, String appid,
							String userId, String channelId, String requestId);
	}

	/**
	 * A single static listener; each setOnBaiduPushListener call replaces the previous one.
	 */
	public static OnBaiduPushListener mBaiduPushListener;

	public static void setOnBaiduPushListener(OnBaiduPushListener listener) {
		mBaiduPushListener = listener;
	}

}
