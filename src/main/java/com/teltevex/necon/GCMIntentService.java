/*
 * Receives push messages as intents on a background worker thread and turns each one into feedback
 * for the user: an in-app toast, a system notification, a broadcast to other components, or a
 * full-screen alert activity. Before each start, onStartCommand reads the stored push mode. That
 * mode decides whether the intent is a Google Cloud Messaging message, which must first be
 * filtered by message type, or a locally delivered one that is handled directly. messageProcessing
 * then dispatches on the "action" code string and reads the other fields with string defaults. The
 * static sAppContext, guarded by CURRENT_ACTIVIY_LOCK, chooses between toast and notification and
 * decides whether sensor alerts open an activity.
 */
package com.teltevex.necon;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.teltevex.necon.sensor.Sensor;
import com.teltevex.necon.sensor.SensorAlertActivity;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.NotiManager;
import com.teltevex.necon.util.Prefs;
import com.teltevex.necon.views.ToastPush;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService {
    public static final String PROJECT_ID = "YOUR_PROJECT_ID";
    /**
     * Upper-case extra keys used on the broadcasts and alert-activity intents this service sends.
     * Incoming push intents are read with lower-case keys instead, in messageProcessing.
     */
    public static final String ACTION = "ACTION";
    public static final String SID = "SID";
    public static final String TITLE = "TITLE";
    public static final String TYPE = "TYPE";
    public static final String ALERT = "ALERT";
    public static final String VALUE = "VALUE";
    public static final String SEID = "SEID";
    /**
     * Action codes carried in the incoming "action" extra, compared as strings in
     * messageProcessing. ACTION_NOTIFICATION and ACT_NOTIFICATION share the value "0".
     */
    public static final String ACTION_NOTIFICATION = "0";
    public static final String ACT_NOTIFICATION = "0";
    public static final String ACT_SENSOR_PUSH = "1";
    public static final String ACT_STATION_SECURITY = "2";
    public static final String ACT_GROUP_MEMBER = "3";
    public static final String ACT_CHANGE_SENSOR_ALERT = "4";
    public static final String ACT_FIND_YOUR_PHONE = "5";
    public static final String ACT_NECON_FW_UPDATE = "6";
    public static final String ACT_IPCAM_FW_UPDATE = "7";
    public static final String ACT_DELETE_MEMBER = "8";
    public static final String ACT_NOTICE_PUSH = "9";
    public static final String ACT_AI_MESSAGE = "10";
    public static final String ACT_DOORLOCK_SUB_ALERT = "11";
    public static final String ACT_VIRTUAL_ALERT = "12";

    /**
     * Intent action names passed to setBroadcast, one per kind of push that other components can
     * listen for.
     */
    public static final String ACTION_SENSOR_PUSH = "com.teltevex.necon.ACTION_SENSOR_PUSH";
    public static final String ACTION_GROUP_MEMBER = "com.teltevex.necon.ACTION_GROUP_MEMBER";
    public static final String ACTION_CHANGE_SENSOR_ALERT = "com.teltevex.necon.ACTION_CHANGE_SENSOR_ALERT";
    public static final String ACTION_FIND_YOUR_PHONE = "com.teltevex.necon.ACTION_FIND_YOUR_PHONE";
    /**
     * Only a suffix: messageProcessing prefixes it with getPackageName(), so the broadcast name
     * follows the installed package.
     */
    public static final String ACTION_STATION_SECURITY = ".ACTION_STATION_SECURITY";
    public static final String ACTION_NECON_FW_UPDATE = "com.teltevex.necon.ACTION_NECON_FW_UPDATE";
    public static final String ACTION_IPCAM_FW_UPDATE = "com.teltevex.necon.ACTION_IPCAM_FW_UPDATE";

    /**
     * Sensor type codes as they arrive in the "type" extra. The gas breaker code "7" decides
     * whether a sensor push opens the alert activity.
     */
    public static final String ACT_TYPE_MOTION = "1";
    public static final String ACT_TYPE_DOOR = "2";
    public static final String ACT_TYPE_TEMP = "4";
    public static final String ACT_TYPE_FIRE = "3";
    public static final String ACT_TYPE_GCB = "7";
    public static final String ACT_TYPE_SMART_PLUG = "6";
    public static final String ACT_TYPE_SECURITY_ON = "on";
    public static final String ACT_TYPE_SECURITY_OFF = "off";
    public static final String ACT_TYPE_DOOR_LOCK = "5";

    public static final String ACT_TYPE_HASTECH_MOTION = "16";
    public static final String ACT_TYPE_HASTECH_DOOR = "17";

    /**
     * When non-null, messages appear as in-app toasts on this context and sensor pushes do not
     * launch the alert activity. When null, system notifications and the alert activity are used
     * instead.
     */
    public static Context sAppContext;
    /**
     * Held while sAppContext is read and used here, so the null check and the call it selects see
     * the same value for any code that also locks on this object.
     */
    public static final Object CURRENT_ACTIVIY_LOCK = new Object();

    /**
     * Instance state written on each start in onStartCommand and read later by onHandleIntent on
     * the IntentService worker thread.
     */
    private boolean GCM_PUSH = true;

    /**
     * The name passed to the superclass names the worker thread, and it is also logged.
     */
    public GCMIntentService(String name) {
        super(name);
        MLog.i("GCMIntentService ProjectID:" + name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Push modes "2" and "4" mean local delivery, which skips GCM type filtering. Any other
        // stored value selects the GCM path. For example, mode "4" leaves GCM_PUSH false, so
        // onHandleIntent calls messageProcessing directly.
        if (Prefs.getInstance(this).get("push_mode").equals("2")) {
            GCM_PUSH = false;
        } else if (Prefs.getInstance(this).get("push_mode").equals("4")) {
            GCM_PUSH = false;
        } else {
            GCM_PUSH = true;
        }
        // The superclass queues the intent for onHandleIntent on its worker thread and returns its
        // restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //GOOGLE Push
        if (GCM_PUSH) {
            googleMessage(intent);
        } else {
            //local push
            messageProcessing(intent);
        }
        // Release the wake lock NotificationJobService.enqueueWork took for this start.
        NotificationJobService.completeWakefulIntent(intent);
    }

    /**
     * Only MESSAGE_TYPE_MESSAGE payloads reach messageProcessing. Send errors and server-side
     * deletions are only logged, and any other message type, or an empty extras bundle, is dropped
     * without output.
     */
    private void googleMessage(Intent intent) {
        Bundle extras = intent.getExtras();
        logExtras(extras);
        // getMessageType reads the type that GCM placed on the intent, so it must be given the
        // intent exactly as received.
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(GCMIntentService.this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle

			/*
             * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                MLog.w("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                MLog.w("Deleted messages on server: " + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                logExtras(extras);

                messageProcessing(intent);
            }

        }

    }

    private void messageProcessing(Intent intent) {


        // Nothing is shown while the stored "uid" preference is empty; the push is discarded
        // before its action is even read.
        if (Prefs.getInstance(this).get("uid").isEmpty()) {
            return;
        }

        try {
            String action = intent.getStringExtra("action");
            MLog.w("==> action : " + action);
            if (action == null || action.isEmpty()) {
                return;
            }

            // Missing fields default to "0" or "", so the handlers below can compare and forward
            // values without null checks.
            String sid = getStringExtra(intent, "sid", "0");
            String title = getStringExtra(intent, "title", "");
            String type = getStringExtra(intent, "type", "0");
            String msg = getStringExtra(intent, "alert", "");
            String value = getStringExtra(intent, "value", "0");
            String seid = getStringExtra(intent, "seid", "0");

            MLog.d("sid:" + sid + " seid:" + seid + " title:" + title + " type:" + type + " value:" + value + " msg:" + msg);

            // First match wins. For example, action "1" with type "7" (gas breaker) sends the
            // sensor broadcast, skips sensorAlert, and still shows a toast or notification. Action
            // codes matching no branch produce no output.
            if (action.equals(ACT_NOTIFICATION)) {
                //일반 Notification
                setToastNoti(action, type, title, msg, "0", "0");
            } else if (action.equals(ACT_SENSOR_PUSH)) {
                //sensor push
                setBroadcast(ACTION_SENSOR_PUSH, sid, type, title, msg, value, seid);

                //gas breaker type skips the sensor alert
                if (!type.equals(ACT_TYPE_GCB)) {
                    // sensorAlert opens the alert activity only when sAppContext is null.
                    // Otherwise the toast shown next is the only visible feedback.
                    sensorAlert(sid, type, title, msg, value, seid);
                }

                setToastNoti(action, type, title, msg, sid, seid);
            } else if (action.equals(ACT_STATION_SECURITY) || action.equals(ACT_VIRTUAL_ALERT)) {

                //보안모드 on / off
                MLog.w("==>보안모드 ON / OFF");
                setToastNoti(action, type, title, msg, "0", "0");

                // Stores the type ("on" or "off") under "secuMode" plus sid, so sid "12" gives key
                // "secuMode12". It is written before the broadcast, so a receiver that reads the
                // preference already finds the new mode. Virtual alerts take this same path.
                Prefs.getInstance(getApplicationContext()).put("secuMode" + sid, type);
                setBroadcast(getPackageName() + ACTION_STATION_SECURITY, sid, type, title, msg, value, seid);
            } else if (action.equals(ACT_GROUP_MEMBER)) {

                setToastNoti(action, type, title, msg, "0", "0");
            } else if (action.equals(ACT_CHANGE_SENSOR_ALERT)) {
                //실시간 센서 요청
                setBroadcast(ACTION_CHANGE_SENSOR_ALERT, sid, type, title, msg, value, seid);
                // Unlike a sensor push, this path has no gas-breaker exception, so every type can
                // reach the alert activity.
                sensorAlert(sid, type, title, msg, value, seid);
                setToastNoti(action, type, title, msg, sid, seid);
            } else if (action.equals(ACT_FIND_YOUR_PHONE)) {
                setToastNoti(action, type, title, msg, "0", "0");
            } else if (action.equals(ACT_NECON_FW_UPDATE)) {
                setToastNoti(action, type, title, msg, "0", "0");
                setBroadcast(ACTION_NECON_FW_UPDATE, sid, type, title, msg, value, seid);
            } else if (action.equals(ACT_IPCAM_FW_UPDATE)) {
                setToastNoti(action, type, title, msg, "0", "0");
                setBroadcast(ACTION_IPCAM_FW_UPDATE, sid, type, title, msg, value, seid);
            } else if (action.equals(ACT_AI_MESSAGE)) {

                // AI messages open the alert activity whatever sAppContext holds, and send no
                // toast, notification or broadcast.
                sensorAlertDirect(ACT_AI_MESSAGE, sid, type, title, msg, value, seid);
            }

        } catch (Exception ex) {
            // Any failure while parsing or dispatching is logged, and that push is dropped.
            MLog.w(Log.getStackTraceString(ex));
        }
    }

    /**
     * Sends an implicit broadcast carrying all six push fields under the upper-case keys, for any
     * receiver registered for name.
     */
    private void setBroadcast(String name, String sid, String type, String title, String msg, String value, String seid) {
        Intent mIntent = new Intent(name);
        mIntent.putExtra(SID, sid);
        mIntent.putExtra(SEID, seid);
        mIntent.putExtra(TYPE, type);
        mIntent.putExtra(TITLE, title);
        mIntent.putExtra(ALERT, msg);
        mIntent.putExtra(VALUE, value);
        sendBroadcast(mIntent);
    }


    /**
     * Falls back to the activity only when no app context is registered; the check happens under
     * the shared lock.
     */
    protected void sensorAlert(String sid, String type, String title, String msg, String value, String seid) {
        synchronized (CURRENT_ACTIVIY_LOCK) {

            if (sAppContext == null) {
                sensorAlertDirect(ACT_SENSOR_PUSH, sid, type, title, msg, value, seid);
            }
        }
    }


    /**
     * NEW_TASK is needed to start an activity from a service context. Combined with CLEAR_TASK, it
     * clears the existing task so the alert becomes its root activity. ACT is passed on so the
     * activity can tell sensor pushes from AI messages.
     */
    private void sensorAlertDirect(String ACT, String sid, String type, String title, String msg, String value, String seid) {
        Intent intent = new Intent(getBaseContext(), SensorAlertActivity.class);
        intent.putExtra(ACTION, ACT);
        intent.putExtra(SID, sid);
        intent.putExtra(SEID, seid);
        intent.putExtra(TYPE, type);
        intent.putExtra(TITLE, title);
        intent.putExtra(ALERT, msg);
        intent.putExtra(VALUE, value);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(intent);
    }


    /**
     * The notification path keeps only title, msg and type; action, sid and seid reach the user
     * only through a toast.
     */
    private void setToastNoti(String action, String type, String title, String msg, String sid, String seid) {
        synchronized (CURRENT_ACTIVIY_LOCK) {
            if (sAppContext != null) {
                setToast(sAppContext, action, type, title, msg, sid, seid);
            } else {
                setNotification(title, msg, type);
            }
        }
    }

    /**
     * Picks the toast icon from the first matching Sensor constant. A null type or an unmatched
     * type keeps the arrow icon.
     */
    protected void setToast(Context context, String action, String type, String title, String msg, String sid, String seid) {
        int resID = R.drawable.c_icon_arrow;

        if (type == null) {
            resID = R.drawable.c_icon_arrow;
        } else if (type.equals(Sensor.VALUE_PUSH_ON)) {
            resID = R.drawable.c_notice_security_on;
        } else if (type.equals(Sensor.VALUE_PUSH_OFF)) {
            resID = R.drawable.c_notice_security_off;
        } else if (type.equals(Sensor.TYPE_MOTION) || type.equals(Sensor.TYPE_HASTECH_MOTION)) {
            resID = R.drawable.c_notice_motion;
        } else if (type.equals(Sensor.TYPE_DOOR)) {
            resID = R.drawable.c_notice_door;
        } else if (type.equals(Sensor.TYPE_SMART_DOOR_LOCK)) {
            resID = R.drawable.c_notice_doorlock;
        } else if (type.equals(Sensor.TYPE_FIRE)) {
            resID = R.drawable.c_notice_fire;
        } else if (type.equals(Sensor.TYPE_TEMP)) {
            resID = R.drawable.c_notice_temperature;
        } else if (type.equals(Sensor.TYPE_GAS_BREAKER)) {
            resID = R.drawable.c_notice_gas_open;
        } else if (type.equals(Sensor.TYPE_SMART_PLUG)) {
            resID = R.drawable.c_notice_plug_on;
        }

        ToastPush.show(context, action, resID, title, msg, sid, seid);
    }


    /**
     * type must be non-null; messageProcessing guarantees this with its defaults. Codes such as
     * "3" or "6" fall through to the station icon. The Sensor.TYPE_SMART_DOOR_LOCK test is reached
     * only when none of the literals before it matched.
     */
    protected void setNotification(String gwName, String strMsg, String type) {
        int resID = R.drawable.gnb_icon_station_on;

        if (type.equals("1")) {
            resID = R.drawable.se_icon_motion;
        } else if (type.equals("2")) {
            resID = R.drawable.se_icon_door;
        } else if (type.equals("4")) {
            resID = R.drawable.se_his_t_icon;
        } else if (type.equals("5")) {
            resID = R.drawable.se_his_d_icon;
        } else if (type.equals("6")) {
            resID = R.drawable.gnb_icon_station_on;
        } else if (type.equals("7")) {
            resID = R.drawable.se_icon_gas;
        } else if (type.equals("on")) {
            resID = R.drawable.se_his_s_icon;
        } else if (type.equals("off")) {
            resID = R.drawable.se_his_sc_icon;
        } else if (type.equals(Sensor.TYPE_SMART_DOOR_LOCK)) {
            resID = R.drawable.se_his_doorlock_icon;
        }


        NotiManager.setNotification(this, gwName, strMsg, resID);
    }


    /**
     * Any exception while reading also yields defaultValue. An empty string that is present is
     * returned as is, so a sent title of "" stays "" rather than the default.
     */
    public String getStringExtra(Intent intent, String key, String defaultValue) {
        try {
            String extra = intent.getStringExtra(key);
            // a missing extra falls back to the default
            return extra != null ? extra : defaultValue;
        } catch (Exception ex) {
            return defaultValue;
        }
    }


    /**
     * Logs every extra only in debug builds, printing each value through its toString.
     */
    public void logExtras(Bundle extras) {
        if (ApplicationClass.DEBUG) {

            MLog.i("\n\nPUSH MSG-----------------------------------------------------------------------------------");
            for (String key : extras.keySet()
            )
                MLog.i(key + " = " + extras.get(key).toString());

            MLog.i("-----------------------------------------------------");
        }
    }
}
