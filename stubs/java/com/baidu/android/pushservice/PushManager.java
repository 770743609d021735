/*
 * Stand-in for Baidu Cloud Push (com.baidu.android.pushservice.PushManager). startWork binds this
 * install: it derives a user id and a channel id from the API key, the package and the device's
 * ANDROID_ID, and reports them to the app's PushMessageReceiver subclass as a "bind" broadcast
 * (see PushMessageReceiver for the Intent format). An empty API key binds with error code 1.
 * The receiver must be declared in the manifest for action com.baidu.android.pushservice.action.RECEIVE.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PushManager {
    static BasicPushNotificationBuilder sDefaultBuilder;

    public static void startWork(Context context, int loginType, String apiKey) {
        Intent bind = new Intent(PushMessageReceiver.ACTION_RECEIVE).setPackage(context.getPackageName());
        bind.putExtra(PushMessageReceiver.EXTRA_METHOD, PushMessageReceiver.METHOD_BIND);
        bind.putExtra("request_id", Long.toHexString(System.nanoTime()));
        if (apiKey == null || apiKey.isEmpty()) {
            bind.putExtra("error_code", 1);
        } else {
            String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            byte[] d = sha256(apiKey + "|" + context.getPackageName() + "|" + device);
            long user = 0, channel = 0;
            for (int i = 0; i < 8; i++) {
                user = (user << 8) | (d[i] & 0xff);
                channel = (channel << 8) | (d[i + 8] & 0xff);
            }
            bind.putExtra("error_code", 0);
            bind.putExtra("app_id", apiKey);
            bind.putExtra("user_id", Long.toString(user & Long.MAX_VALUE));
            bind.putExtra("channel_id", Long.toString(channel & Long.MAX_VALUE));
        }
        context.sendBroadcast(bind);
    }

    public static void setDefaultNotificationBuilder(Context context, BasicPushNotificationBuilder builder) {
        sDefaultBuilder = builder;
    }

    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
