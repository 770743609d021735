/*
 * Draws the 4x1 home-screen widget for one NECON at a time and handles the broadcasts its buttons
 * send. update builds one RemoteViews from the user's NECON list, the stored index under
 * "app_widget_4x1_necon_index" and per-SID preferences, then pushes the same views to every
 * instance ID it was given. onReceive turns the next action into an index increment, the speech
 * action into a start or stop of the speech-recognition service, and the loading action into a
 * loading-mode redraw; other actions end in a normal redraw. etcCheck is a hook that lets a
 * subclass mark a SID as unavailable.
 */
package com.teltevex.necon.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.IntroActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.necon.NECON;
import com.teltevex.necon.speechrecognition.STTActivity;
import com.teltevex.necon.speechrecognition.STTService;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.MToast;

import java.util.ArrayList;

public class Widget4x1 extends AbstractWidget {

    // PendingIntent 요청 코드
    public static final int REQUEST_CODE = 100041;
    // 4x1 위젯 전용 액션
    public static final String ACTION_NEXT_NECON = ".widget.NEXT_NECON_4x1";
    public static final String ACTION_SPEECH = ".widget.SPEECH_NECON_4x1";

    @SuppressLint("WrongConstant")
    @Override
    public void update(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, int updateMode) {
        MLog.w("==> update 4*1");
        final String PACKAGE = context.getApplicationContext().getPackageName();
        MLog.i(PACKAGE, updateMode);
        RemoteViews mView = new RemoteViews(PACKAGE, R.layout.widget_4x1);
        // Loading mode hides the NECON icon, the name and every button and shows only the progress
        // bar.
        if (updateMode == UPDATE_LOADING) {
            mView.setViewVisibility(R.id.widget_4x1_necon, View.GONE);
            mView.setViewVisibility(R.id.widget_4x1_text, View.GONE);
            setViewGone(mView);
            mView.setViewVisibility(R.id.widget_4x1_progress, View.VISIBLE);
        } else {
            mView.setViewVisibility(R.id.widget_4x1_necon, View.VISIBLE);

            // Tapping the NECON icon opens IntroActivity; eventIntent1 and pendingIntent1 are
            // reused later for the next button.
            Intent eventIntent1 = new Intent(context, IntroActivity.class);
            PendingIntent pendingIntent1 = PendingIntent.getActivity(context, REQUEST_CODE, eventIntent1, 0);
            mView.setOnClickPendingIntent(R.id.widget_4x1_necon, pendingIntent1);

            // NECON 관련 객체
            ApplicationClass acls = (ApplicationClass) context.getApplicationContext();
            String uid = acls.prefs().get("uid");
            ArrayList<NECON> necons = acls.neconManager().getAll(uid);
            int NEC_SIZE = necons.size();

            // Without a uid or with an empty list only the not-registered text remains; every
            // button and the progress bar are hidden.
            if (uid == null || uid.isEmpty()) { // NON-CI
                mView.setTextViewText(R.id.widget_4x1_text, context.getString(R.string.necon_not_registered));
                setViewGone(mView);
            } else if (NEC_SIZE == 0) { // 등록된 NECON이 없는 상태
                mView.setTextViewText(R.id.widget_4x1_text, context.getString(R.string.necon_not_registered));
                setViewGone(mView);
            } else {
                // 등록된 NECON 수 보다 index가 크면 0으로 초기화.
                int currentIndex = acls.prefs().get("app_widget_4x1_necon_index", 0);
                // onReceive increments the index without a bound, so this is where it wraps: with
                // three NECONs a stored 3 becomes 0 and is saved back.
                if (currentIndex > NEC_SIZE - 1) currentIndex = 0;
                acls.prefs().put("app_widget_4x1_necon_index", currentIndex);

                // NECON 티켓 정보 추출
                String SID = necons.get(currentIndex).getSID();
                String NEC = necons.get(currentIndex).getName();
                String secuMode = acls.prefs().get("secuMode" + SID, "on");
                MLog.d("==> 4*1 SID:" + SID, "index:" + currentIndex, "UID:" + uid, "security:" + secuMode);
                // status is compared as a string below; "4" and "5" lead to the not-available
                // layout.
                String status = necons.get(currentIndex).getStatus();

                //SID별 추가 기능 작업을 위한 부분
                if (etcCheck(context, SID, uid)) {
                    mView.setTextViewText(R.id.widget_4x1_text, context.getString(R.string.this_service_is_not_available));
                    setViewGone(mView);
                    mView.setViewVisibility(R.id.widget_4x1_next, View.VISIBLE); // 다음 버튼
                    eventIntent1 = new Intent(PACKAGE + Widget4x1.ACTION_NEXT_NECON).setPackage(PACKAGE);
                    pendingIntent1 = PendingIntent.getBroadcast(context, REQUEST_CODE, eventIntent1, 0);
                    mView.setOnClickPendingIntent(R.id.widget_4x1_next, pendingIntent1);

                } else if (status.equals("4") || status.equals("5")) { // 서비스를 이용할 수 없는 상태인 경우
                    // Same layout as the etcCheck branch; the next button is shown even with one
                    // NECON, in which case the increment wraps back to that same NECON.
                    mView.setTextViewText(R.id.widget_4x1_text, context.getString(R.string.this_service_is_not_available));
                    setViewGone(mView);
                    mView.setViewVisibility(R.id.widget_4x1_next, View.VISIBLE); // 다음 버튼
                    eventIntent1 = new Intent(PACKAGE + Widget4x1.ACTION_NEXT_NECON).setPackage(PACKAGE);
                    pendingIntent1 = PendingIntent.getBroadcast(context, REQUEST_CODE, eventIntent1, 0);
                    mView.setOnClickPendingIntent(R.id.widget_4x1_next, pendingIntent1);
                } else {
                    // 공통 텍스트
                    mView.setViewVisibility(R.id.widget_4x1_text, View.VISIBLE); // necon 이름.
                    mView.setTextViewText(R.id.widget_4x1_text, NEC);
                    // Tapping the name broadcasts ACTION_UPDATE, which onReceive handles with a
                    // normal redraw.
                    Intent eventIntent2 = new Intent(PACKAGE + AbstractWidget.ACTION_UPDATE).setPackage(PACKAGE);
                    PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, REQUEST_CODE, eventIntent2, 0);
                    mView.setOnClickPendingIntent(R.id.widget_4x1_text, pendingIntent2);

                    // 보안설정 아이콘
                    mView.setViewVisibility(R.id.widget_4x1_secu, View.VISIBLE); // 보안설정 버튼
                    // Any stored value other than "off" selects the on icon; the drawable is found
                    // by name at run time.
                    String imgName = "widget_icon_security_" + (secuMode.equals("off") ? "off" : "on");
                    int imgID = context.getResources().getIdentifier(imgName, "drawable", PACKAGE);
                    mView.setInt(R.id.widget_4x1_secu, "setBackgroundResource", imgID);
                    // 리스너. 보안설정
                    Intent startSecurity = new Intent(context, WidgetServiceSecurityToggle.class);
                    startSecurity.putExtra("UID", uid);
                    startSecurity.putExtra("SID", SID);
                    startSecurity.putExtra("NAME", NEC);
                    if (SID.contains("KPOL")) {
                        // For KPOL SIDs the customer ID is the SID with "KPOL" removed, e.g.
                        // "KPOL1234" gives "1234".
                        startSecurity.putExtra("CUST_ID", SID.replace("KPOL", ""));
                    }
                    PendingIntent pendinIntent_security;
                    // From Android O the security service is reached through a foreground-service
                    // pending intent that updates the extras of a matching one; older versions
                    // cancel and replace it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        pendinIntent_security = PendingIntent.getForegroundService(context, REQUEST_CODE, startSecurity, PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        pendinIntent_security = PendingIntent.getService(context, REQUEST_CODE, startSecurity, PendingIntent.FLAG_CANCEL_CURRENT);
                    }
                    mView.setOnClickPendingIntent(R.id.widget_4x1_secu, pendinIntent_security);

                    // 리모컨 버튼
                    mView.setViewVisibility(R.id.widget_4x1_remocon, View.VISIBLE);
                    Intent startRemocon = new Intent(context, WidgetRemoconActivity.class);
                    startRemocon.putExtra("SID", SID);
                    PendingIntent pendinIntent_remocon = //
                            PendingIntent.getActivity(context, REQUEST_CODE, startRemocon, PendingIntent.FLAG_CANCEL_CURRENT);
                    mView.setOnClickPendingIntent(R.id.widget_4x1_remocon, pendinIntent_remocon);

                    //음성인식 버튼; 설정언어가 한국어이고 디버그모드이거나 지정된 제품인 경우
                    boolean existSpeech = false;
                    // The speech button appears for a Korean locale in debug builds, for four
                    // products unconditionally, and for PRODUCT_WINGUARD only in debug builds.
                    if ((context.getResources().getConfiguration().locale.getLanguage().equals("ko") && ApplicationClass.DEBUG) ||
                            (((ApplicationClass) context.getApplicationContext()).getProduct().equals("PRODUCT_TELTEVEX")) ||
                            (((ApplicationClass) context.getApplicationContext()).getProduct().equals("PRODUCT_A_MOBILE")) ||
                            (((ApplicationClass) context.getApplicationContext()).getProduct().equals("PRODUCT_SMARTLENTAL")) ||
                            (((ApplicationClass) context.getApplicationContext()).getProduct().equals("PRODUCT_HAANIOT")) ||
                            (((ApplicationClass) context.getApplicationContext()).getProduct().equals("PRODUCT_WINGUARD") && ApplicationClass.DEBUG)) {
                        existSpeech = true;
                        mView.setViewVisibility(R.id.widget_4x1_speech, View.VISIBLE); // 음성인식 버튼
                        boolean isAuto = ((ApplicationClass) context.getApplicationContext()).prefs().get(//
                                context.getPackageName() + ".ACTION_AUTO_SPEECH", true);
                        boolean isRunning = ApplicationClass.isRunning(context, //
                                "com.teltevex.necon.speechrecognition.STTService");
                        // When automatic speech is off, the icon is computed as on regardless of
                        // whether the service runs.
                        if (!isAuto) isRunning = true;
                        String imgName_speech = "widget_icon_speech_" + (isRunning ? "on" : "off");
                        int imgID_speech = context.getResources().getIdentifier(imgName_speech, "drawable", PACKAGE);
                        // The computed icon is used only when ACTION_SERVICE_START is true in
                        // preferences; otherwise the off icon is shown.
                        if (((ApplicationClass) context.getApplicationContext()).prefs()//
                                .get("ACTION_SERVICE_START", false)) {
                            mView.setInt(R.id.widget_4x1_speech, "setBackgroundResource", imgID_speech);
                        } else {
                            imgID_speech = context.getResources().getIdentifier("widget_icon_speech_off", "drawable", PACKAGE);
                            mView.setInt(R.id.widget_4x1_speech, "setBackgroundResource", imgID_speech);
                        }
                        // In automatic mode a tap broadcasts ACTION_SPEECH so onReceive can toggle
                        // the service; otherwise it opens STTActivity directly.
                        if (isAuto) {
                            Intent eventIntent_speech = new Intent(PACKAGE + Widget4x1.ACTION_SPEECH).setPackage(PACKAGE);
                            PendingIntent pendingIntent_speech = PendingIntent.getBroadcast(context, REQUEST_CODE, eventIntent_speech, 0);
                            mView.setOnClickPendingIntent(R.id.widget_4x1_speech, pendingIntent_speech);
                        } else {
                            Intent startSpeech = new Intent(context, STTActivity.class);
                            PendingIntent pendinIntent_speech = //
                                    PendingIntent.getActivity(context, REQUEST_CODE, startSpeech, PendingIntent.FLAG_CANCEL_CURRENT);
                            mView.setOnClickPendingIntent(R.id.widget_4x1_speech, pendinIntent_speech);
                        }
                    } else {
                        mView.setViewVisibility(R.id.widget_4x1_speech, View.GONE); // 음성인식 버튼
                    }

                    // 복수개의 NECON을 갖고 있는 경우. 다음 버튼을 활성화
                    if (NEC_SIZE > 1) {
                        mView.setViewVisibility(R.id.widget_4x1_next, View.VISIBLE); // 다음 버튼
                        eventIntent1 = new Intent(PACKAGE + Widget4x1.ACTION_NEXT_NECON).setPackage(PACKAGE);
                        pendingIntent1 = PendingIntent.getBroadcast(context, REQUEST_CODE, eventIntent1, 0);
                        mView.setOnClickPendingIntent(R.id.widget_4x1_next, pendingIntent1);
                    } else {
                        mView.setViewVisibility(R.id.widget_4x1_next, View.GONE); // 다음 버튼
                    }
                    // KPOL 티켓은 리모컨, 음성인식 버튼 숨김
                    if (SID.contains("KPOL")) {
                        mView.setViewVisibility(R.id.widget_4x1_remocon, View.GONE);
                        mView.setViewVisibility(R.id.widget_4x1_speech, View.GONE);
                    } else {
                        mView.setViewVisibility(R.id.widget_4x1_remocon, View.VISIBLE);
                        if (existSpeech) {
                            mView.setViewVisibility(R.id.widget_4x1_speech, View.VISIBLE);
                        }
                    }

                    mView.setViewVisibility(R.id.widget_4x1_progress, View.GONE);
                }
            }
        }
        // Every instance gets the same views, so all 4x1 widgets show the same NECON.
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            appWidgetManager.updateAppWidget(appWidgetId, mView);
        }
    }

    /**
     * Hides the controls and progress bar but leaves the NECON icon and text as the caller set
     * them.
     */
    private void setViewGone(RemoteViews mView) {
        mView.setViewVisibility(R.id.widget_4x1_secu, View.GONE); // 보안설정 버튼
        mView.setViewVisibility(R.id.widget_4x1_remocon, View.GONE); // 리모컨 버튼
        mView.setViewVisibility(R.id.widget_4x1_speech, View.GONE); // 음성인식 버튼
        mView.setViewVisibility(R.id.widget_4x1_next, View.GONE); // 다음 버튼
        mView.setViewVisibility(R.id.widget_4x1_progress, View.GONE); // progress bar
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts, such as update requests, to
        // onUpdate; the action is then inspected here as well, so such a broadcast also reaches
        // the final normal redraw.
        super.onReceive(context, intent);
        final String ACTION = intent.getAction();
        final String PACKAGE = context.getPackageName();
        MLog.i("action:" + ACTION, "package:" + PACKAGE);

        // Loading mode redraws at once and returns so the normal redraw below does not replace the
        // progress view.
        if (ACTION.equals(PACKAGE + ACTION_LOADING)) {
            update(context, UPDATE_LOADING);
            return;
        }
        // 다음으로 넘어가는 액션 일 경우
        if (ACTION.equals(PACKAGE + Widget4x1.ACTION_NEXT_NECON)) {
            // 저장된 NECON index 증가.
            int currentIndex = ((ApplicationClass) context.getApplicationContext()).prefs().get("app_widget_4x1_necon_index", 0);
            // The increment is unbounded; update wraps it to 0 once it passes the last NECON, and
            // control falls through to the final redraw.
            currentIndex += 1;
            ((ApplicationClass) context.getApplicationContext()).prefs().put("app_widget_4x1_necon_index", currentIndex);
        } else if (ACTION.equals(PACKAGE + Widget4x1.ACTION_SPEECH)) {
            // 음성인식 서비스가 실행 중이면 중지하고, 아니면 시작한다.
            Intent sttService = new Intent(context, STTService.class);
            sttService.setAction(PACKAGE + ".START_SERVICE");
            // Toggles by the running state: a stopped service is started only when online,
            // otherwise a connection-failure toast is shown; a running service is stopped.
            boolean isRunning = ApplicationClass.isRunning(context, //
                    "com.teltevex.necon.speechrecognition.STTService");
            MLog.w("서비스 상태 ==> " + isRunning);
            if (!isRunning) {
                MLog.w("==> Start service");
                if (((ApplicationClass) context.getApplicationContext()).wifi().isOnline()) {
                    sttService.putExtra("ACTION_SERVICE_START", true);
                    // From Android O a service started from a broadcast receiver must be started
                    // as a foreground service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(sttService);
                    } else {
                        context.startService(sttService);
                    }
                } else {
                    MToast.show(context, context.getString(R.string.connect_fail), false);
                }
            } else {
                MLog.w("==> Stop service");
                context.stopService(sttService);
            }
            // Sends ACTION_UPDATE within the package instead of redrawing directly, so the speech
            // icon is refreshed when that broadcast is received; the method returns here in every
            // case, including the offline one.
            context.sendBroadcast(new Intent(PACKAGE + AbstractWidget.ACTION_UPDATE).setPackage(PACKAGE));
            return;
        }

        // 그 외 액션인 경우 UI를 업데이트한다.
        update(context, UPDATE_NORMAL);
    }


    //각 코드별 서비스 처리하기 위한 함수
    protected boolean etcCheck(Context context, String SID, String uid) {
        // Default hook: no SID is treated as unavailable.
        return false;
    }
}
