/*
 * Stand-in for Baidu Cloud Push (com.baidu.android.pushservice.PushMessageReceiver): a
 * BroadcastReceiver that turns push-service broadcasts into the callbacks below.
 * Intent format: action "com.baidu.android.pushservice.action.RECEIVE", String extra "method":
 *   "bind"                  int error_code, app_id, user_id, channel_id, request_id -> onBind
 *   "unbind"                int error_code, request_id                             -> onUnbind
 *   "message"               message, custom_content                                -> onMessage
 *   "notification_arrived"  title, description, custom_content                     -> onNotificationArrived
 *   "notification_clicked"  title, description, custom_content                     -> onNotificationClicked
 * PushManager.startWork sends "bind"; a stand-in push server (or a test) sends the others.
 */
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    static final String EXTRA_METHOD = "method";
    static final String METHOD_BIND = "bind";

    public abstract void onBind(Context context, int errorCode, String appid,
            String userId, String channelId, String requestId);

    public abstract void onMessage(Context context, String message, String customContentString);

    public abstract void onNotificationArrived(Context context, String title,
            String description, String customContentString);

    public abstract void onNotificationClicked(Context context, String title,
            String description, String customContentString);

    public abstract void onSetTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId);

    public abstract void onDelTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags,
            String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        String method = intent.getStringExtra(EXTRA_METHOD);
        int errorCode = intent.getIntExtra("error_code", 0);
        String requestId = intent.getStringExtra("request_id");
        String title = intent.getStringExtra("title");
        String description = intent.getStringExtra("description");
        String custom = intent.getStringExtra("custom_content");
        // Only these five methods are dispatched, and any other method value is ignored. As a
        // result, onSetTags, onDelTags and onListTags are never called in this stub, unlike the
        // Baidu SDK, which reports the results of tag requests through them.
        if (METHOD_BIND.equals(method)) {
            onBind(context, errorCode, intent.getStringExtra("app_id"), intent.getStringExtra("user_id"),
                    intent.getStringExtra("channel_id"), requestId);
        } else if ("unbind".equals(method)) {
            onUnbind(context, errorCode, requestId);
        } else if ("message".equals(method)) {
            onMessage(context, intent.getStringExtra("message"), custom);
        } else if ("notification_arrived".equals(method)) {
            onNotificationArrived(context, title, description, custom);
        } else if ("notification_clicked".equals(method)) {
            onNotificationClicked(context, title, description, custom);
        }
    }
}
