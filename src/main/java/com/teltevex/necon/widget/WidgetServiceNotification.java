/*
 * Keeps an ongoing notification that shows one NECON entry of the stored account: its name, a
 * security-mode toggle, a remote-control launcher, a next button and an optional camera thumbnail.
 * onStartCommand registers a receiver for several package-prefixed actions, and any of them
 * reaches setAction. setAction may advance the selection, arms a 10-second UPDATE alarm and
 * rebuilds the views through showNotification and updateNotification. The selected position is
 * shared between these methods only through the "noti_widget_widget1_index" preference. onDestroy
 * cancels the alarm, unregisters the receiver and removes the notification.
 */
package com.teltevex.necon.widget;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.IntroActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.necon.NECON;
import com.teltevex.necon.util.MLog;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * 알림영역 위젯.
 */
public class WidgetServiceNotification extends Service {

    /**
     * Used by both notify and cancel, so each rebuild replaces the same notification rather than
     * adding one.
     */
    public final static int ID_WIDGET1 = 1;
    /**
     * Filled lazily by app() and cleared in onDestroy.
     */
    ApplicationClass mApp;

    /**
     * Forwards every matched action to setAction, so UPDATE, LOADING, THUMBNAIL and the others all
     * cause a full rebuild, not only NEXT_NECON.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setAction(context, intent);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MLog.d("onStartCommand");
        try {
            // onStartCommand can run many times on one instance, so any earlier registration is
            // dropped before registering again; on the first start the receiver is not registered
            // and the thrown exception is ignored.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
        String packageName = getPackageName();
        IntentFilter filter = new IntentFilter();
        filter.addAction(packageName + ".widget.UPDATE");
        filter.addAction(packageName + ".widget.NEXT_NECON");
        filter.addAction(packageName + ".widget.LOADING");
        filter.addAction(packageName + ".widget.THUMBNAIL");
        filter.addAction(packageName + ".widget.ACTION_CAM_THUMB_UPDATE");
        filter.addAction(packageName + ".ACTION_STATION_SECURITY");
        // The receiver only works while this service is alive, because it is registered
        // dynamically.
        registerReceiver(mReceiver, filter);
        showNotification();
        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // method again and re-registers the receiver.
        return START_STICKY;
    }


    private ApplicationClass app() {
        if(mApp == null){
            mApp = (ApplicationClass)getApplicationContext();
        }
        return mApp;
    }
    @Override public void onDestroy() {
        MLog.d("onDestroy");
        // Cancels the pending refresh alarm so no UPDATE broadcast is left armed for a stopped
        // service.
        repeatUpdate(false);
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After this the receiver can no longer reach setAction.
        mReceiver = null;
        mApp = null;
        NotificationManager noti = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        noti.cancel(ID_WIDGET1);
        super.onDestroy();
    }


    /**
     * Picks one of three layouts: no uid, no entries for the uid, or the selected entry with its
     * buttons. Then it hands the views to updateNotification.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showNotification() {
        Context context = getApplicationContext();
        String packageName = getPackageName();
        String mUID = app().prefs().get("uid");
        ArrayList<NECON> list = app().neconManager().getAll(mUID);

        RemoteViews remoteViews = new RemoteViews(packageName,R.layout.widget_notification_1);
        // launcher
        PendingIntent pendingIntent = PendingIntent.getActivity(context,0, new Intent(context, IntroActivity.class),0 );
        remoteViews.setOnClickPendingIntent(R.id.notification_widget_necon, pendingIntent);

        MLog.d("UPDATE @@@@@@@@@@@@@@@@@@@@ UID:"+mUID);
        // uid 없는경우
        if(mUID == null || mUID.isEmpty()){
            // Same view setup as the empty-list case below: only the text is shown, and the
            // buttons are hidden.
            remoteViews.setViewVisibility(R.id.noti_widget_text, View.VISIBLE);
            remoteViews.setTextViewText(R.id.noti_widget_text, context.getString(R.string.necon_not_registered));
            remoteViews.setViewVisibility(R.id.noti_widget_secu, View.GONE);
            remoteViews.setViewVisibility(R.id.noti_widget_remocon, View.GONE);
            remoteViews.setViewVisibility(R.id.not_widget_next, View.GONE);
            remoteViews.setViewVisibility(R.id.noti_widget_cam, View.GONE);
        }
        else {
            // 계정에 등록된 네콘이 없는경우
            if (list.size() == 0) {
                remoteViews.setViewVisibility(R.id.noti_widget_text, View.VISIBLE);
                remoteViews.setTextViewText(R.id.noti_widget_text, context.getString(R.string.necon_not_registered));
                remoteViews.setViewVisibility(R.id.noti_widget_secu, View.GONE);
                remoteViews.setViewVisibility(R.id.noti_widget_remocon, View.GONE);
                remoteViews.setViewVisibility(R.id.not_widget_next, View.GONE);
                remoteViews.setViewVisibility(R.id.noti_widget_cam, View.GONE);
            }
            // 등록된 네콘이 있는경우
            else {
                remoteViews.setViewVisibility(R.id.noti_widget_text, View.VISIBLE);
                int neconIndex = app().prefs().get("noti_widget_widget1_index", 0);
                // Clamps a stale index, for example 3 with two entries (last valid 1), back to 0.
                // The value is written back so setAction reads the same position.
                if (neconIndex > list.size() - 1) neconIndex = 0;
                app().prefs().put("noti_widget_widget1_index", neconIndex);
                String mSID = list.get(neconIndex).getSID();
                String mNECONName = list.get(neconIndex).getName();
                remoteViews.setTextViewText(R.id.noti_widget_text, mNECONName);

                ///////////////////////////////////
                // 보안설정
                remoteViews.setViewVisibility(R.id.noti_widget_secu, View.VISIBLE);
                // A missing value defaults to "on", and any value other than "off" shows the on
                // icon.
                String mSecuMode = app().prefs().get("secuMode" + mSID, "on");
                String drawable = mSecuMode.equals("off") ? "off" : "on";
                // Looks up the drawable by name at runtime, either widget_icon_security_on or
                // widget_icon_security_off.
                int id = context.getResources().getIdentifier("widget_icon_security_" + drawable, "drawable", packageName);
                remoteViews.setInt(R.id.noti_widget_secu, "setBackgroundResource", id);

                MLog.d("!!!!!SECU:"+mSecuMode,"SID:"+mSID,"index:"+neconIndex,"UID:"+mUID);
                Intent secu = new Intent(context, WidgetServiceSecurityToggle.class);
                secu.putExtra("UID", mUID);
                secu.putExtra("SID", mSID);
                secu.putExtra("NAME", mNECONName);
                // FLAG_CANCEL_CURRENT replaces the earlier PendingIntent, so the extras follow the
                // entry now selected. The buttons share request code 0 but target different
                // components, so they do not collide.
                remoteViews.setOnClickPendingIntent(R.id.noti_widget_secu,
                        PendingIntent.getService(context,0, secu, PendingIntent.FLAG_CANCEL_CURRENT));
                ///////////////////////////////////////

                ///////////////////////////////////
                // 리모콘
                Intent remocon = new Intent(context, WidgetRemoconActivity.class);
                // NEW_TASK is needed because the activity is started from the notification,
                // outside any activity task.
                remocon.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                remocon.putExtra("SID", mSID);
                remoteViews.setOnClickPendingIntent(R.id.noti_widget_remocon,
                        PendingIntent.getActivity(context,0, remocon, PendingIntent.FLAG_CANCEL_CURRENT));
                ///////////////////////////////////////

                ///////////////////////////////////
                // 다음 네콘
                PendingIntent next = PendingIntent.getBroadcast(context,
                        0, new Intent(packageName + ".widget.NEXT_NECON"), 0);
                // This implicit broadcast is caught by mReceiver, whose filter holds the
                // NEXT_NECON action, and setAction then advances the index.
                remoteViews.setOnClickPendingIntent(R.id.not_widget_next, next);
                ///////////////////////////////////////

                ///////////////////////////////////
                // 카메라 썸네일
                boolean show = app().prefs().get("noti_show_thumb", false);
                if (show) {
                    try {
                        // The file name joins uid, SID, "CAM_THUMB_" and the index. If the file is
                        // missing or reading fails, the exception is swallowed and the camera view
                        // keeps the visibility the layout gives it.
                        InputStream in = context.openFileInput(mUID + mSID +"CAM_THUMB_" + neconIndex);
                        Bitmap bmp;
                        try {
                            bmp = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }
                        remoteViews.setViewVisibility(R.id.noti_widget_cam, View.VISIBLE);
                        remoteViews.setImageViewBitmap(R.id.noti_widget_cam, bmp);
                    } catch (Exception e) { }
                }
                else {
                    remoteViews.setViewVisibility(R.id.noti_widget_cam, View.GONE);
                }

                // Passes the selected position as CAM_INDEX, the same index used in the thumbnail
                // file name above.
                Intent thumb = new Intent(context, WidgetServiceThumbnail.class);
                thumb.putExtra("SID", mSID);
                thumb.putExtra("UID", mUID);
                thumb.putExtra("CAM_INDEX", neconIndex);
                remoteViews.setOnClickPendingIntent(R.id.noti_widget_cam,
                        PendingIntent.getService(context,0, thumb, PendingIntent.FLAG_CANCEL_CURRENT));
            }
        }

        updateNotification(remoteViews);

    }

    /**
     * Builds an ongoing notification that the user cannot clear. SDK above 15 uses
     * Notification.Builder, and older releases fall back to the deprecated constructor and flags.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void updateNotification(RemoteViews rv) {
        NotificationManager noti = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int icon = R.drawable.gnb_icon_station_on;
        long when = System.currentTimeMillis();

        Notification notification;
        int sdk = android.os.Build.VERSION.SDK_INT;
        if(sdk > 15) {
            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            builder.setSmallIcon(icon);
            builder.setWhen(when);
            builder.setOngoing(true);
            builder.setAutoCancel(false);
            if (sdk >= 26) { // a notification without a channel is not shown from API 26 on
                // Creating a channel whose id already exists does not make a second one, so
                // calling this on every rebuild keeps a single channel.
                noti.createNotificationChannel(new NotificationChannel("noti_widget", getString(R.string.notification_widget_setting), NotificationManager.IMPORTANCE_LOW));
                builder.setChannelId("noti_widget");
            }

            notification = builder.build();
            // With thumbnails on, the views go only into the expanded layout and contentView stays
            // the builder's default. Otherwise they are the collapsed layout.
            boolean big = app().prefs().get("noti_show_thumb",false);
            if(big){
                notification.bigContentView = rv;
            }else{
                notification.contentView = rv;
            }
        } else{
            notification  = new Notification(icon, "Necon Station", when); //상태바 아이콘, 제목, 받은 시간
            notification.contentView = rv;
            // These flags give the same non-clearable, ongoing behavior that setOngoing gives on
            // newer releases.
            notification.flags |= Notification.FLAG_NO_CLEAR|Notification.FLAG_ONGOING_EVENT;
        }

        // send
        noti.notify(ID_WIDGET1, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    private void setAction(Context context, Intent intent) {
        String action = intent.getAction();
        String packageName = context.getPackageName();
        String mUID = app().prefs().get("uid");
        ArrayList<NECON> list = app().neconManager().getAll(mUID);
        int neconIndex = app().prefs().get("noti_widget_widget1_index", 0);
        // mSID is only logged here. The bounds check avoids an exception when the stored index is
        // past the end of the list.
        String mSID = neconIndex < list.size() ? list.get(neconIndex).getSID() : null;

        MLog.d("onReceive:"+action," mSID:"+mSID);
        if(action.equals(packageName+".widget.NEXT_NECON")){
            // 다음
            MLog.d("다음");
            // Wraps around at the end of the list. With three entries, index 2 gives 3 > 2, so it
            // goes back to 0, while index 0 becomes 1. With an empty list, 1 > -1 resets it to 0.
            if(neconIndex + 1 > list.size()-1)
                neconIndex = 0;
            else neconIndex++;
            app().prefs().put("noti_widget_widget1_index", neconIndex);
        }

        // Every broadcast re-arms the alarm, including the UPDATE fired by the alarm itself. So
        // the notification refreshes about every 10 seconds while the service runs.
        repeatUpdate(true);
        showNotification();
    }

    // 10초 후 갱신 알람 설정/해제
    private void repeatUpdate(boolean on) {
        // The rebuilt PendingIntent (same action, request code 0) matches any one already armed,
        // so cancel removes that earlier alarm before a new one is set.
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this,
                0, new Intent(getPackageName()+".widget.UPDATE"),0);
        am.cancel(alarmIntent);

        if(on){
            // RTC fires at wall-clock time 10,000 ms from now and does not wake a sleeping device.
            am.set(AlarmManager.RTC, System.currentTimeMillis() + (10 * 1000) , alarmIntent);
        }
    }
}
