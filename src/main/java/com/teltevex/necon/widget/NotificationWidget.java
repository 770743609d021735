/*
 * Builds and posts an ongoing notification that acts as a small widget for one NECON at a time,
 * and listens for its own broadcasts to change which NECON is shown or to request a thumbnail.
 * setWidget1 registers the static sReceiver on the application context, reads the user's NECON
 * list and the stored index under "noti_widget_widget1_index", fills a RemoteViews and posts it.
 * Clicks on the next and camera areas broadcast package-prefixed actions that reach sReceiver;
 * setAction updates the index or starts the thumbnail service and then calls setWidget1 again, so
 * each click rebuilds the whole notification. delWidget1 cancels it by the same ID.
 */
package com.teltevex.necon.widget;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.IntroActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.necon.NECON;
import com.teltevex.necon.util.MLog;

import java.io.FileInputStream;
import java.util.ArrayList;

public class NotificationWidget {
    // 알림 위젯 액션
    public static final String A_UPDATE = ".noti.ACTION_UPDATE";
    public static final String A_NEXT = ".noti.ACTION_NEXT";
    public static final String A_UPDATE_THUMB = ".noti.ACTION_UPDATE_THUMB";

    /**
     * Notification ID used by both notify and cancel; the two must agree for delWidget1 to remove
     * what setWidget1 posted.
     */
    public static final int ID_WIDGET1 = 1;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setWidget1(Context context_) {
        // The application context is used because the receiver registered below lives in a static
        // field and must outlive any caller; it is also cast to ApplicationClass further down.
        Context context = context_.getApplicationContext();
        final String PACKAGE = context.getPackageName();
        // 동일 액션 중복 등록 방지
        try {
            // Because setAction calls setWidget1 after every broadcast, the receiver would
            // otherwise be registered again on each rebuild; unregistering throws when it is not
            // yet registered, which is caught and logged.
            context.unregisterReceiver(sReceiver);
        } catch (Exception e) {
            MLog.w(Log.getStackTraceString(e));
        }
        // 이벤트 설정
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(PACKAGE + A_UPDATE); // 업데이트
        iFilter.addAction(PACKAGE + A_NEXT); //다음버튼 눌렀을 때 반응하는 부분
        iFilter.addAction(PACKAGE + A_UPDATE_THUMB); //카메라 누르면 반응하는 부분
        // This action is matched in setAction only to fall through to the rebuild.
        iFilter.addAction(PACKAGE + ".widget.ACTION_CAM_THUMB_UPDATE");
        context.registerReceiver(sReceiver, iFilter);

        // NECON 목록 가져옴.
        ApplicationClass acls = (ApplicationClass) context;
        String uid = acls.prefs().get("uid");
        ArrayList<NECON> necons = acls.neconManager().getAll(uid);

        // 새 레이아웃, 새 리스너
        RemoteViews mView = new RemoteViews(PACKAGE, R.layout.widget_notification_1);

        // 클릭 Listener
        Intent intent = new Intent(context, IntroActivity.class);
        PendingIntent pendJump = PendingIntent.getActivity(context, 0, intent, 0);
        mView.setOnClickPendingIntent(R.id.notification_widget_necon, pendJump);
        // 썸네일을 불러온 경우에만 확장 레이아웃 적용
        boolean isAdded = false;
        // With no uid or no NECONs only the not-registered text is shown and the security, remote
        // and next controls are hidden; both branches set the same views.
        if (uid == null || uid.isEmpty()) { // NON-CI
            mView.setTextViewText(R.id.noti_widget_text, context.getString(R.string.necon_not_registered));
            mView.setViewVisibility(R.id.noti_widget_secu, View.GONE);
            mView.setViewVisibility(R.id.noti_widget_remocon, View.GONE);
            mView.setViewVisibility(R.id.not_widget_next, View.GONE);
        } else if (necons.size() == 0) { // 등록된 NECON이 없음.
            mView.setTextViewText(R.id.noti_widget_text, context.getString(R.string.necon_not_registered));
            mView.setViewVisibility(R.id.noti_widget_secu, View.GONE);
            mView.setViewVisibility(R.id.noti_widget_remocon, View.GONE);
            mView.setViewVisibility(R.id.not_widget_next, View.GONE);
        } else {
            int index = ((ApplicationClass) context).prefs().get("noti_widget_widget1_index", 0);
            // The stored index can exceed the list after NECONs are removed; e.g. index 3 with two
            // NECONs becomes 0 and is written back.
            if (index > necons.size() - 1) index = 0;
            ((ApplicationClass) context).prefs().put("noti_widget_widget1_index", index); // 일단 저장.

            String SID = necons.get(index).getSID();
            String NAME = necons.get(index).getName();

            // 이름
            mView.setTextViewText(R.id.noti_widget_text, NAME);

            // 보안
            mView.setViewVisibility(R.id.noti_widget_secu, View.VISIBLE);
            // Security mode is stored per SID and defaults to "on"; any value other than "off"
            // picks the on icon, whose drawable ID is looked up by name at run time.
            String secuMode = ((ApplicationClass) context).prefs().get("secuMode" + SID, "on");
            int secuSrc = //
                    context.getResources().getIdentifier("widget_icon_security_" + (secuMode.equals("off") ? "off" : "on")//
                            , "drawable", PACKAGE);
            mView.setInt(R.id.noti_widget_secu, "setBackgroundResource", secuSrc);

            MLog.d("SECU:" + secuMode, "SID:" + SID, "index:" + index, "UID:" + uid);
            // 리스너. 보안
            Intent notiIntent_secu = new Intent(context, WidgetServiceSecurityToggle.class);
            notiIntent_secu.putExtra("UID", uid);
            notiIntent_secu.putExtra("SID", SID);
            notiIntent_secu.putExtra("NAME", NAME);
            // FLAG_CANCEL_CURRENT replaces an earlier matching pending intent, so the extras
            // always reflect the NECON shown now.
            PendingIntent pend_secu = PendingIntent.getService(context, 0, notiIntent_secu, PendingIntent.FLAG_CANCEL_CURRENT);
            mView.setOnClickPendingIntent(R.id.noti_widget_secu, pend_secu);

            // 리모컨
            Intent notiIntent_rem = new Intent(context, WidgetRemoconActivity.class);
            notiIntent_rem.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notiIntent_rem.putExtra("SID", SID);
            PendingIntent pend_rem = PendingIntent.getActivity(context, 0, notiIntent_rem, PendingIntent.FLAG_CANCEL_CURRENT);
            mView.setOnClickPendingIntent(R.id.noti_widget_remocon, pend_rem);

            // 리스너. 다음
            Intent eventIntent_next = new Intent(PACKAGE + A_NEXT);
            // These broadcast intents carry no extras; the receiver reads the current index from
            // preferences itself.
            PendingIntent pendingIntent_next = PendingIntent.getBroadcast(context, 0, eventIntent_next, 0);
            mView.setOnClickPendingIntent(R.id.not_widget_next, pendingIntent_next);

            // 리스너. 썸네일
            try {
                // The thumbnail file name joins uid, SID, "CAM_THUMB_" and the NECON index; if the
                // file is missing or fails to open, the exception is logged and the notification
                // keeps only its collapsed layout.
                FileInputStream fis = context.openFileInput(uid + SID + "CAM_THUMB_" + index);
                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                fis.close();
                mView.setImageViewBitmap(R.id.noti_widget_cam, bitmap);
                isAdded = true;
            } catch (Exception e) {
                MLog.w(Log.getStackTraceString(e));
            }
            Intent eventIntent_thumb = new Intent(PACKAGE + A_UPDATE_THUMB);
            PendingIntent pendingIntent_thumb = PendingIntent.getBroadcast(context, 0, eventIntent_thumb, 0);
            mView.setOnClickPendingIntent(R.id.noti_widget_cam, pendingIntent_thumb);
        }

        ///////// 상 하 구분 ///////////
        Notification.Builder builder = new Notification.Builder(context.getApplicationContext());
        builder.setSmallIcon(R.drawable.gnb_icon_station_on);
        builder.setWhen(System.currentTimeMillis());
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        Notification noti = builder.build();
        noti.contentView = mView;
        // The same views serve as the expanded layout only when a thumbnail was loaded.
        if (isAdded) {
            noti.bigContentView = mView;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NotificationWidget.ID_WIDGET1, noti);
    }

    public static void delWidget1(Context context_) {
        Context context = context_.getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NotificationWidget.ID_WIDGET1);
    }

    // 리시버
    private static BroadcastReceiver sReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setAction(context, intent);
        }
    };

    /**
     * Every action ends by calling setWidget1, which re-registers the receiver and rebuilds the
     * notification. The index read here falls back to 0 when it is out of range.
     */
    private static void setAction(Context context, Intent intent) {
        final String ACTION = intent.getAction();
        final String PACKAGE = context.getPackageName();

        String uid = ((ApplicationClass) context.getApplicationContext()).prefs().get("uid");
        ArrayList<NECON> necons = ((ApplicationClass) context.getApplicationContext()).neconManager().getAll(uid);
        int index = ((ApplicationClass) context.getApplicationContext()).prefs().get("noti_widget_widget1_index", 0);
        if (index > necons.size() - 1) index = 0;
        // With an empty list SID is null, and the thumbnail request below passes that null along.
        String SID = necons.isEmpty() ? null : necons.get(index).getSID();

        MLog.d(PACKAGE + ACTION, "mSID:" + SID);
        if (ACTION.equals(PACKAGE + A_NEXT)) {
            MLog.d("다음");
            // Advances and wraps: with three NECONs index 2 becomes 3 and is reset to 0.
            index = index + 1;
            if (index > necons.size() - 1) index = 0;
            ((ApplicationClass) context).prefs().put("noti_widget_widget1_index", index); // 업데이트 리스트중 몇번째 선택되었는지.
        } else if (ACTION.equals(PACKAGE + A_UPDATE)) {
            MLog.d("UPDATE@@@@@@@@@@@@@@@@@@@@@");
        } else if (ACTION.equals(PACKAGE + A_UPDATE_THUMB)) {
            // 썸네일 업데이트 요청.
            Intent notiIntent_thumb = new Intent(context, WidgetServiceThumbnail.class);
            // The service receives uid, SID and index, the same parts setWidget1 uses to name the
            // thumbnail file it opens.
            notiIntent_thumb.putExtra("SID", SID);
            notiIntent_thumb.putExtra("UID", uid);
            notiIntent_thumb.putExtra("CAM_INDEX", index);
            context.startService(notiIntent_thumb);
        } else if (ACTION.equals(PACKAGE + ".widget.ACTION_CAM_THUMB_UPDATE")) {
        }

        // 위젯 업데이트
        NotificationWidget.setWidget1(context);
    }
}
