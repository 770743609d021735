/*
 * Stand-in for the push services' delivery to this phone (Google Cloud Messaging through Play
 * services, and Baidu Cloud Push): a message the server pushes to the app arrives as the platform
 * hands it over, a broadcast to the receiver the app's manifest declares, carrying the message's
 * data as String extras (GCM) or as the custom content of a Baidu "message" (see the
 * com.baidu.android.pushservice.PushMessageReceiver stand-in for that Intent's format).
 */
package standin;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushService {
    private PushService() {
    }

    /** A GCM message with the data key/value pairs, to the app's c2dm RECEIVE receiver. */
    public static void gcm(Context context, String... data) {
        String pkg = context.getPackageName();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(pkg).setPackage(pkg);
        for (int i = 0; i + 1 < data.length; i += 2) {
            push.putExtra(data[i], data[i + 1]);
        }
        context.sendBroadcast(push);
    }

    /** A Baidu pass-through message whose custom content holds the data key/value pairs. */
    public static void baidu(Context context, String... data) throws JSONException {
        JSONObject custom = new JSONObject();
        for (int i = 0; i + 1 < data.length; i += 2) {
            custom.put(data[i], data[i + 1]);
        }
        Intent push = new Intent("com.baidu.android.pushservice.action.RECEIVE").setPackage(context.getPackageName());
        push.putExtra("method", "message");
        push.putExtra("message", new JSONObject().put("custom_content", custom).toString());
        push.putExtra("custom_content", custom.toString());
        context.sendBroadcast(push);
    }
}
