/*
 * Receives the app's own ALARM broadcast, stores the UID, SID and type extras in fields, and for
 * the remote-control type sends one fixed IR key through the connection held by ApplicationClass.
 * When there is no connection, it starts one and sends five seconds later; otherwise it sends at
 * once.
 */
package com.teltevex.necon.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.schedule.Schedule;
import com.teltevex.necon.util.MLog;

public class AlarmReceiver extends WakefulBroadcastReceiver {

    private ApplicationClass mApp;
    private boolean mEntering;
    private String mUID;
    private String mSID;
    private int mType;
    private String mSecuMode;

    @Override
    public void onReceive(final Context context, Intent intent) {
        MLog.i(intent.getAction());
        // Broadcasts with any other action are ignored.
        if (!intent.getAction().equals(context.getPackageName() + ".ALARM")) {
            return;
        }

        mApp = (ApplicationClass) context.getApplicationContext();

        mEntering = intent.getBooleanExtra("entering", false);
        mUID = intent.getStringExtra("UID");
        mSID = intent.getStringExtra("SID");
        mType = intent.getIntExtra("TYPE", 0);

        MLog.i("necon isConnected : " + mApp.isConnected());
        if (!mApp.isConnected()) {
            mApp.connectNecon(context);
            // the broadcast, and with it the alarm's wake lock, is held until the delayed send
            final PendingResult alarm = goAsync();
            // give the connection time to come up before sending
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendType(mType);
                    alarm.finish();
                }
            }, 5000);
        } else {
            sendType(mType);
        }

    }

    /**
     * Only Schedule.TYPE_REMOCON sends anything; any other type is read but does nothing.
     */
    private void sendType(int t) {
        if (t == Schedule.TYPE_REMOCON) {
            sendIR("선풍기", "FAN_POWER");
        }
    }

    /**
     * Reads mUID and mSID, so it must run after onReceive has set them; the looked-up code is
     * wrapped, encoded by neconJNI and passed to ApplicationClass.send.
     */
    private void sendIR(String code, String key) {
        String data = mApp.remoconManager().getIrCode(mUID, mSID, code, key);
        mApp.send(mApp.neconJNI().iR(wrapIR(data)));
    }

    /**
     * Removes commas, then replaces a leading A with 410 or a leading B with 420, e.g. "A1,F"
     * becomes "A1F" and then "4101F"; other first characters are kept, and an empty code makes
     * substring throw, which yields an empty result.
     */
    protected String wrapIR(String code) {
        String w_code = code.replace(",", "");
        try {
            if (w_code.substring(0, 1).equals("A")) {
                w_code = "410" + w_code.substring(1);
            } else if (w_code.substring(0, 1).equals("B")) {

                w_code = "420" + w_code.substring(1);
            }
        } catch (Exception e) {
            w_code = "";
        }
        return w_code;
    }

}
