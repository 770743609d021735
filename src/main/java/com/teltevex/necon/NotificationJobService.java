/*
 * Receives push intents, picks a route from the stored "push_mode" preference, and turns each
 * message into a broadcast, an in-app toast, a system notification or a full-screen alert
 * activity. Callers hand intents to enqueueWork, which tags each one with an id and holds a
 * partial wake lock under that id. Work then runs in onHandleWork, either through googleMessage
 * for message-type filtering or straight to messageProcessing. completeWakefulIntent releases the
 * lock afterwards. The static sAppContext, guarded by CURRENT_ACTIVIY_LOCK, decides whether a
 * message becomes a toast in that context or a notification and alert activity.
 */
package com.teltevex.necon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;
import android.util.Log;
import android.util.SparseArray;

import com.teltevex.necon.sensor.Sensor;
import com.teltevex.necon.sensor.SensorAlertActivity;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.NotiManager;
import com.teltevex.necon.util.Prefs;
import com.teltevex.necon.views.ToastPush;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class NotificationJobService extends JobIntentService {

    /**
     * Job id shared by every JobIntentService fallback enqueue, so all of them land in the same
     * job queue.
     */
    static final int JOB_ID = 1000;
    public static Context sAppContext;

    private static final String EXTRA_WAKE_LOCK_ID = "android.support.content.wakelockid";
    /**
     * Maps the id stored on each intent to its wake lock; every access is synchronized on this
     * map.
     */
    private static final SparseArray<PowerManager.WakeLock> sActiveWakeLocks = new SparseArray<>();
    /**
     * Next wake-lock id to hand out; it starts at 1 because 0 means the intent carries no id.
     */
    private static int mNextId = 1;
    final public static String PROJECT_ID = "necon-teltevex";
    public static final Object CURRENT_ACTIVIY_LOCK = new Object();
    /**
     * Reset on every start command and again in onHandleWork before it is read.
     */
    private boolean GCM_PUSH = true;

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // Modes "2" and "4" both clear GCM_PUSH, and any other mode sets it; onHandleWork derives
        // the same flag again from a fresh preference read.
        if(Prefs.getInstance(this).get("push_mode").equals("2")){
            GCM_PUSH = false;
        }else{
            GCM_PUSH = !Prefs.getInstance(this).get("push_mode").equals("4");
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        Bundle bundle = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        logExtras(bundle);
        String messageType = gcm.getMessageType(intent);
        String pushMode = Prefs.getInstance(this).get("push_mode");
        // Example: push_mode "2" or "4" sends the intent straight to messageProcessing, while "1"
        // goes through googleMessage, which first checks the message type.
        GCM_PUSH = !pushMode.equals("2") && !pushMode.equals("4");
        if(GCM_PUSH) {
            googleMessage(intent);
        }else{
            messageProcessing(intent);
        }
        // Release the wake lock acquired in enqueueWork.
        completeWakefulIntent(intent);
    }


    public static ComponentName enqueueWork(Context context, Intent intent) {
        synchronized(sActiveWakeLocks) {
            // Takes the current id and advances the counter inside the lock, so two callers never
            // get the same id.
            int id = mNextId;
            mNextId++;
            // When the counter overflows past Integer.MAX_VALUE it turns negative and is reset to
            // 1, so 0 and negatives are never handed out.
            if (mNextId <= 0) {
                mNextId = 1;
            }

            // The id must be on the intent before it is started or queued, so the copy carries it.
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName comp;
            try {
                comp = context.startService(intent);
            } catch (IllegalStateException e) {
                // Android 8+ refuses a start from the background: the job runs the push instead.
                enqueueWork(context, NotificationJobService.class, JOB_ID, intent);
                // The job path returns no component, so one is built here; that keeps the
                // wake-lock steps below running for queued jobs too.
                comp = new ComponentName(context, NotificationJobService.class);
            }
            // A null from startService means the service could not be found, so no lock is taken
            // for that intent.
            if (comp == null) {
                return null;
            }

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "wake:" + comp.flattenToShortString());
            // Non-counted, so the single release in completeWakefulIntent frees it even if acquire
            // ran more than once.
            wl.setReferenceCounted(false);
            // The 60 000 ms timeout (one minute) lets the lock expire on its own if the intent is
            // never completed.
            wl.acquire(60*1000);
            sActiveWakeLocks.put(id, wl);
            return comp;
        }
    }

    private void googleMessage(@NonNull Intent intent){
        Bundle bundle = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        logExtras(bundle);
        String messageType = gcm.getMessageType(intent);
        // Only a non-empty bundle is examined; send-error and deleted types are logged, and only a
        // regular message reaches messageProcessing.
        if (!bundle.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                MLog.w("Send error: " + bundle.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                MLog.w("Deleted messages on server: " + bundle.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                logExtras(bundle);
                messageProcessing(intent);
            }
        }
        // Release the wake lock acquired in enqueueWork.
        completeWakefulIntent(intent);
    }

    public static boolean completeWakefulIntent(Intent intent) {
        // Intents that did not come through enqueueWork have no id, read as 0, and return false
        // without touching the map.
        final int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized(sActiveWakeLocks) {
            PowerManager.WakeLock wl = sActiveWakeLocks.get(id);
            if (wl != null) {
                wl.release();
                // The entry is removed after release, so a later call with the same intent finds
                // nothing and takes the warning path below.
                sActiveWakeLocks.remove(id);
                return true;
            }

            // We return true whether or not we actually found the wake lock
            // the return code is defined to indicate whether the Intent contained
            // an identifier for a wake lock that it was supposed to match.
            // We just log a warning here if there is no wake lock found, which could
            // happen for example if this function is called twice on the same
            // intent or the process is killed and restarted before processing the intent.
            Log.w("WakefulBroadcastReceiv.", "No active wake lock id #" + id);
            return true;
        }
    }



    /**
     * Prints every extra only in debug builds; each value is converted with toString.
     */
    public void logExtras(@NonNull Bundle bundle){
        if (ApplicationClass.DEBUG) {
            MLog.i("\n\nPUSH MSG-----------------------------------------------------------------------------------");
            for (String key : bundle.keySet()) {
                MLog.i(key + " = " + bundle.get(key).toString());
            }
            MLog.i("-----------------------------------------------------");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Nothing is shown or broadcast until a "uid" preference is set, and an intent without an
     * "action" extra is dropped.
     */
    private void messageProcessing(@NonNull Intent intent) {

        String uid= Prefs.getInstance(this).get("uid");
        if(uid.isEmpty()){
            return;
        }

        try {
            String action = intent.getStringExtra("action");
            MLog.w("==> action : " +action);
            if(action== null || action.isEmpty()){
                return;
            }
            // Missing extras fall back to defaults: "0" for the id-like fields and the value, ""
            // for the texts.
            String sid = getStringExtra(intent,"sid", "0");
            String title = getStringExtra(intent,"title", "");
            String type = getStringExtra(intent, "type", "0");
            String alert = getStringExtra(intent,"alert", "");
            String value = getStringExtra(intent, "value", "0");
            String seid = getStringExtra(intent, "seid", "0");
            MLog.d("sid:" + sid + " seid:" + seid + " title:" + title + " type:" + type + " value:" + value + " msg:" + alert);

            MLog.d("NotificationJobService a = "+action);

            // The action code selects the output: "0", "3" and "5" show only a toast or
            // notification; "6" and "7" add a firmware-update broadcast.
            if (action.equals("0")) {
                setToastNoti(action, type, title, alert,"0","0");
            } else if (action.equals("1")) {
                setBroadcast("com.teltevex.necon.ACTION_SENSOR_PUSH", sid, type, title, alert, value, seid);
                // Type "7" gets the broadcast and toast but no full-screen alert.
                if (!type.equals("7"))
                    sensorAlert(sid, type, title, alert, value, seid);

                setToastNoti(action, type, title, alert,sid,seid);
            } else if (action.equals("2") || action.equals("12")) {
                MLog.w("==>보안모드 ON / OFF");
                // secuMode
                setToastNoti(action, type, title, alert,"0","0");
                // Example: sid "5" with type "on" stores "on" under the key "secuMode5", then
                // tells listeners through the station-security broadcast.
                Prefs.getInstance(getApplicationContext()).put("secuMode" + sid, type);
                setBroadcast(getPackageName() + ".ACTION_STATION_SECURITY", sid, type, title, alert, value, seid);

            } else if (action.equals("3")) {
                setToastNoti(action, type, title, alert, "0","0");
            } else if (action.equals("4")) {
                setBroadcast("com.teltevex.necon.ACTION_CHANGE_SENSOR_ALERT", sid, type, title, alert, value, seid);
                sensorAlert(sid, type, title, alert, value, seid);
                setToastNoti(action, type, title, alert,sid,seid);
            } else if (action.equals("5")) {
                setToastNoti(action, type, title, alert,"0","0");
            } else if (action.equals("6")) {
                setToastNoti(action, type, title, alert, "0","0");
                setBroadcast("com.teltevex.necon.ACTION_NECON_FW_UPDATE", sid, type, title, alert, value, seid);
            } else if (action.equals("7")) {
                setToastNoti(action, type, title, alert, "0","0");
                setBroadcast("com.teltevex.necon.ACTION_IPCAM_FW_UPDATE", sid, type, title, alert, value, seid);
            } else if (action.equals("10")) {
                // Action "10" starts the alert activity whether or not a context is held in
                // sAppContext, unlike the sensorAlert path.
                sensorAlertDirect("10", sid, type, title, alert, value, seid);
            }
        } catch (Exception e) {
            MLog.w(Log.getStackTraceString(e));
        }
    }

    /**
     * Opens the full-screen alert only when sAppContext is null; otherwise the toast from
     * setToastNoti is the only in-app feedback.
     */
    protected void sensorAlert(String sid,String type, String title, String alert,String value, String seid){
        synchronized(CURRENT_ACTIVIY_LOCK) {
            if (sAppContext==null) {
                sensorAlertDirect("1", sid, type, title, alert, value, seid);
            }
        }
    }
    private void sensorAlertDirect(String action, @NonNull String sid,@NonNull String type,@NonNull String title,@NonNull String alert,@NonNull String value, @NonNull String seid) {
        Intent intent = new Intent(getBaseContext(), SensorAlertActivity.class);
        intent.putExtra("ACTION",action);
        intent.putExtra("SID", sid);
        intent.putExtra("SEID", seid);
        intent.putExtra("TYPE", type);
        intent.putExtra("TITLE", title);
        intent.putExtra("ALERT", alert);
        intent.putExtra("VALUE", value);

        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK with
        // CLEAR_TOP replaces any alert already on screen with this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(intent);
    }

    /**
     * Sends an implicit broadcast with the same extra keys the alert activity gets, so receivers
     * can read SID, SEID, TYPE, TITLE, ALERT and VALUE.
     */
    private void setBroadcast(String action, @NonNull String sid,
                              @NonNull String type,
                              @NonNull String title,
                              @NonNull String alert,
                              @NonNull String value, @NonNull String seid) {
        Intent intent = new Intent(action);
        intent.putExtra("SID", sid);
        intent.putExtra("SEID", seid);
        intent.putExtra("TYPE", type);
        intent.putExtra("TITLE", title);
        intent.putExtra("ALERT", alert);
        intent.putExtra("VALUE", value);
        sendBroadcast(intent);
    }

    /**
     * Returns the default both when the extra is absent and when the lookup throws.
     */
    public String getStringExtra(@NonNull Intent intent,String s, String def) {
        try{
            String extra = intent.getStringExtra(s);
            return extra != null ? extra : def;
        }catch(Exception e){
            return def;
        }
    }


    private void setToastNoti(String action, String type, String title, String msg, String sid, String seid){
        // The lock keeps sAppContext from changing between the null check and its use in setToast.
        synchronized(CURRENT_ACTIVIY_LOCK) {
            if (sAppContext != null) {
                setToast(sAppContext, action, type, title, msg,sid,seid);
            } else {
                setNotification(title, msg, type);
            }
        }
    }


    protected void setToast(Context context,String action, String type, String subTitle, String msg, String sid, String seid){


        // A null type, or any type not listed below, keeps the arrow icon.
        int image = R.drawable.c_icon_arrow;
        if(type != null) {
            if (type.equals(Sensor.VALUE_PUSH_ON)) {
                image = R.drawable.c_notice_security_on;
            } else if (type.equals(Sensor.VALUE_PUSH_OFF)) {
                image = R.drawable.c_notice_security_off;
            } else if (type.equals(Sensor.TYPE_MOTION) || type.equals(Sensor.TYPE_HASTECH_MOTION)) {
                image = R.drawable.c_notice_motion;
            } else if (type.equals(Sensor.TYPE_DOOR) || type.equals(Sensor.TYPE_HASTECH_DOOR)) {
                image = R.drawable.c_notice_door;
            } else if (type.equals(Sensor.TYPE_SMART_DOOR_LOCK)) {
                image = R.drawable.c_notice_doorlock;
            } else if (type.equals(Sensor.TYPE_FIRE)) {
                image = R.drawable.c_notice_fire;
            } else if (type.equals(Sensor.TYPE_TEMP)) {
                image = R.drawable.c_notice_temperature;
            } else if (type.equals(Sensor.TYPE_GAS_BREAKER)) {
                image = R.drawable.c_notice_gas_open;
            } else if (type.equals(Sensor.TYPE_SMART_PLUG)) {
                image = R.drawable.c_notice_plug_on;
            } else {
                image = R.drawable.c_icon_arrow;
            }
        }
        MLog.i("setToast, original");
        ToastPush.show(context,action,image, subTitle, msg,sid,seid);
    }

    protected void setNotification(String title, String message, String type) {

        // Each branch maps a type code to its icon; type "6" and any unlisted type, such as "0" or
        // "3", keep the station icon.
        int image = R.drawable.gnb_icon_station_on;
        if (type.equals("1") || type.equals(Sensor.TYPE_HASTECH_MOTION)) {
            image = R.drawable.se_icon_motion;
        } else if (type.equals("2") || type.equals(Sensor.TYPE_HASTECH_DOOR)) {
            image = R.drawable.se_icon_door;
        } else if (type.equals("4")) {
            image = R.drawable.se_his_t_icon;
        } else if (type.equals("5")) {
            image = R.drawable.se_his_d_icon;
        } else if (type.equals("6")) {
            image = R.drawable.gnb_icon_station_on;
        } else if (type.equals("7")) {
            image = R.drawable.se_icon_gas;
        } else if (type.equals("on")) {
            image = R.drawable.se_his_s_icon;
        } else if (type.equals("off")) {
            image = R.drawable.se_his_sc_icon;
        } else if (type.equals(Sensor.TYPE_SMART_DOOR_LOCK)) {
            image = R.drawable.se_his_doorlock_icon;
        }

        NotiManager.setNotification(this, title, message, image);
    }
}
