/*
 * Builds and refreshes the 4x3 home-screen widget. update() assembles one RemoteViews for the
 * stored NECON and camera selection and pushes it to every given widget id, while onReceive()
 * handles the widget's own broadcasts. Selection state lives in app preferences under
 * "app_widget_4x3_necon_index" and "app_widget_4x3_cam_index". The next-NECON and next-camera
 * actions only increment these values, and update() wraps an out-of-range value back to 0 and
 * writes it back. Thumbnails are read from app-private files, and a static per-filename counter
 * limits how many delayed refetches follow failed reads. Actions that don't return early end in
 * update(context, UPDATE_NORMAL), so the widget redraws after each tap.
 */
package com.teltevex.necon.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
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
import java.util.HashMap;
import java.io.InputStream;

public class Widget4x3 extends AbstractWidget {

    /**
     * Action suffixes: the package name is prefixed both when building and when matching intents,
     * so the next-NECON action is pkgName + ".widget.NEXT_NECON_4x3".
     */
    public static final String ACTION_NEXT_NECON = ".widget.NEXT_NECON_4x3";
    public static final String ACTION_SPEECH = ".widget.SPEECH_NECON_4x3";

    /**
     * One request code for every PendingIntent here. PendingIntents are matched by intent action,
     * component and data, not by extras, so the flags decide whether a changed extra such as IDX
     * replaces the old one.
     */
    public static final int REQUEST_CODE = 100043;

    /**
     * Keyed by thumbnail filename (uid + sid + "CAM_THUMB_" + index), this counts consecutive
     * failed reads. It is reset to 0 on a successful decode or when the limit is reached. It is
     * static, so the counts outlive a single update() call.
     */
    private static HashMap<String, Integer> sThumbnailSetRetryCounter = new HashMap<String, Integer>();
    /**
     * A retry is scheduled only while the incremented count is below this. After 9 scheduled
     * refetches, the 10th failure resets the counter instead.
     */
    private static final int MAX_THUMBNAIL_SET_RETRY_COUNT = 10;

    /**
     * Builds a fresh RemoteViews on every call, and updateAppWidget replaces the whole widget
     * view, so each branch must set visibility and click targets itself. The state is chosen in
     * order: loading shows only progress; no uid or no NECONs shows the not-registered text;
     * etcCheck() true or NECON status "4"/"5" shows the unavailable text plus the switch button;
     * otherwise the full control set and camera area are built.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void update(final Context context, AppWidgetManager widgetManager, int[] appWidgetIds, final int mode) {
        MLog.w("==> update 4*3");

        // The application context is cast to ApplicationClass below for prefs and the NECON
        // manager, so it must be that class.
        final Context appContext = context.getApplicationContext();
        String pkgName = appContext.getPackageName();
        final RemoteViews views = new RemoteViews(pkgName, R.layout.widget_4x3);

        // Loading mode hides the icon, the text and every control, leaving only the progress view.
        if (mode == UPDATE_LOADING) {
            // 로딩 중일 때
            views.setViewVisibility(R.id.widget_4x3_necon, View.GONE);
            views.setViewVisibility(R.id.widget_4x3_text, View.GONE);

            setViewGone(views);

            // 프로그레스 표시
            views.setViewVisibility(R.id.widget_4x3_progress, View.VISIBLE);

        } else {

            // 건물 아이콘 클릭 시
            views.setViewVisibility(R.id.widget_4x3_necon, View.VISIBLE);
            // In every non-loading state the building icon opens IntroActivity.
            Intent iconIntent = new Intent(appContext, IntroActivity.class);
            PendingIntent iconPendingInent = PendingIntent.getActivity(appContext, REQUEST_CODE, iconIntent, 0);
            views.setOnClickPendingIntent(R.id.widget_4x3_necon, iconPendingInent);


            // DB에서 SID 받아서 설정하기
            ApplicationClass app = (ApplicationClass) appContext;
            String uid = app.prefs().get("uid");
            ArrayList<NECON> necons = app.neconManager().getAll(uid);
            // The list size is used both for the empty check and to bound the stored NECON index.
            int NECONs = necons.size();

            if (uid == null || uid.isEmpty()) {
                // 로그인하기 전에는 원격 서비스 이용안내가 나타나도록 한다.
                views.setTextViewText(R.id.widget_4x3_text, appContext.getString(R.string.necon_not_registered));
                setViewGone(views);
            } else if (NECONs == 0) {
                // 건물이 없으므로 원격 서비스 이용 안내
                views.setTextViewText(R.id.widget_4x3_text, appContext.getString(R.string.necon_not_registered));
                setViewGone(views);

            } else {

                // The next-NECON action only increments this value, so the wrap happens here. With
                // 3 NECONs, a stored 3 becomes 0, giving the cycle 0,1,2,0.
                int neconIndexPref = app.prefs().get("app_widget_4x3_necon_index", 0);
                // 저장된 index가 범위를 벗어나면 처음 NECON으로 되돌린다.
                if (neconIndexPref > NECONs - 1) {
                    neconIndexPref = 0;
                }
                final int neconIndex = neconIndexPref;
                // The value is written back so the next increment starts from the wrapped index.
                app.prefs().put("app_widget_4x3_necon_index", neconIndex);

                // 위젯에 표시된 NECON
                final String sid = necons.get(neconIndex).getSID();

                // 위젯에 표시된 NECON 이름
                String neconTitle = necons.get(neconIndex).getName();

                // 위젯에 표시된 NECON 보안상태
                String secuStatus = app.prefs().get("secuMode" + sid, "on");

                MLog.d("==> 4*3 SID:" + sid, "index:" + neconIndex, "UID:" + uid, "security:" + secuStatus);

                // The status string from the NECON record; the values "4" and "5" select the
                // unavailable state below.
                String neconStatus = necons.get(neconIndex).getStatus();

                // This class's etcCheck() returns false, so a subclass override is the only way
                // this branch runs. The switch button stays available, and with a single NECON a
                // tap just wraps the index back to 0 and redraws.
                if (etcCheck(context, sid, uid)) {

                    // 서비스 이용 불가 안내
                    views.setTextViewText(R.id.widget_4x3_text, appContext.getString(R.string.this_service_is_not_available));

                    setViewGone(views);

                    // NECON 전환
                    views.setViewVisibility(R.id.widget_4x3_next, View.VISIBLE);
                    // setPackage limits this implicit broadcast to this app, so the widget's own
                    // onReceive can handle it.
                    Intent nextIntent = new Intent(pkgName + ACTION_NEXT_NECON);
                    nextIntent.setPackage(context.getPackageName());
                    views.setOnClickPendingIntent(R.id.widget_4x3_next, PendingIntent.getBroadcast(appContext, REQUEST_CODE, nextIntent, 0));

                } else if (neconStatus.equals("4") || neconStatus.equals("5")) {

                    // 서비스 이용 불가 안내
                    views.setTextViewText(R.id.widget_4x3_text, appContext.getString(R.string.this_service_is_not_available));

                    setViewGone(views);

                    // NECON 전환
                    views.setViewVisibility(R.id.widget_4x3_next, View.VISIBLE);
                    Intent nextIntent = new Intent(pkgName + ACTION_NEXT_NECON);
                    nextIntent.setPackage(context.getPackageName());
                    views.setOnClickPendingIntent(R.id.widget_4x3_next, PendingIntent.getBroadcast(appContext, REQUEST_CODE, nextIntent, 0));

                } else {

                    // 위젯에 표시된 NECON의 필드 명 설정
                    views.setViewVisibility(R.id.widget_4x3_text, View.VISIBLE);
                    // In the normal state the text view shows the NECON name instead of a notice.
                    views.setTextViewText(R.id.widget_4x3_text, neconTitle);

                    // 위젯에 표시된 NECON 클릭 시
                    Intent updateIntent = new Intent(pkgName + ".widget.UPDATE");
                    // Tapping the name sends UPDATE. If this receiver gets it, it matches no
                    // branch in onReceive and ends in a normal update.
                    updateIntent.setPackage(context.getPackageName());
                    views.setOnClickPendingIntent(R.id.widget_4x3_text, PendingIntent.getBroadcast(appContext, REQUEST_CODE, updateIntent, 0));

                    // 위젯 보안아이콘 표시 및 클릭 시
                    views.setViewVisibility(R.id.widget_4x3_secu, View.VISIBLE);
                    // The drawable is looked up by name. Any stored mode other than "off",
                    // including the default "on", picks widget_icon_security_on.
                    int resId = appContext.getResources().getIdentifier("widget_icon_security_" + (secuStatus.equals("off") ? "off" : "on"), "drawable", pkgName);
                    views.setInt(R.id.widget_4x3_secu, "setBackgroundResource", resId);
                    // The toggle service gets UID, SID and name. For SIDs containing "KPOL" it
                    // also gets CUST_ID, the SID with every "KPOL" removed: "KPOL123" gives "123".
                    Intent secuIntent = new Intent(appContext, WidgetServiceSecurityToggle.class);
                    secuIntent.putExtra("UID", uid);
                    secuIntent.putExtra("SID", sid);
                    secuIntent.putExtra("NAME", neconTitle);
                    if (sid.contains("KPOL")) {
                        secuIntent.putExtra("CUST_ID", sid.replace("KPOL", ""));
                    }
                    // From Android O on, background service starts are restricted, so a
                    // foreground-service PendingIntent is used there. Below O, CANCEL_CURRENT
                    // replaces any earlier PendingIntent; from O, UPDATE_CURRENT keeps it but
                    // swaps its extras.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        views.setOnClickPendingIntent(R.id.widget_4x3_secu, PendingIntent.getService(appContext, REQUEST_CODE, secuIntent, PendingIntent.FLAG_CANCEL_CURRENT));
                    } else {
                        views.setOnClickPendingIntent(R.id.widget_4x3_secu, PendingIntent.getForegroundService(appContext, REQUEST_CODE, secuIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                    }

                    // 위젯 원격제어 클릭 시 WidgetRemoconActivity를 띄우기
                    views.setViewVisibility(R.id.widget_4x3_remocon, View.VISIBLE);

                    Intent remoconaIntent = new Intent(appContext, WidgetRemoconActivity.class);
                    remoconaIntent.putExtra("SID", sid);
                    // CANCEL_CURRENT drops any earlier PendingIntent so the activity receives the
                    // current SID.
                    views.setOnClickPendingIntent(R.id.widget_4x3_remocon, PendingIntent.getActivity(appContext, REQUEST_CODE, remoconaIntent, PendingIntent.FLAG_CANCEL_CURRENT));

                    // 음성인식 여부 설정
                    boolean settingSpeech = false;

                    // 위젯에 음성인식아이콘 표시
                    if ((appContext.getResources().getConfiguration().locale.getLanguage().equals("ko")
                            && ApplicationClass.DEBUG)
                            || ((ApplicationClass) appContext.getApplicationContext()).getProduct().equals("PRODUCT_TELTEVEX")
                            || ((ApplicationClass) appContext.getApplicationContext()).getProduct().equals("PRODUCT_A_MOBILE")
                            || ((ApplicationClass) appContext.getApplicationContext()).getProduct().equals("PRODUCT_SMARTLENTAL")
                            || ((ApplicationClass) appContext.getApplicationContext()).getProduct().equals("PRODUCT_HAANIOT")
                            || ((ApplicationClass) appContext.getApplicationContext()).getProduct().equals("PRODUCT_WINGUARD")
                            && ApplicationClass.DEBUG) {

                        // This is remembered so the SID check further down can show the speech
                        // button again only when this condition held.
                        settingSpeech = true;

                        views.setViewVisibility(R.id.widget_4x3_speech, View.VISIBLE);

                        // 음성항상켜기를 설정에서 적용할 것인지 여부
                        boolean autoSpeech = ((ApplicationClass) appContext.getApplicationContext()).prefs().get(appContext.getPackageName() + ".ACTION_AUTO_SPEECH", true);

                        // The speech icon reflects whether STTService is running.
                        boolean isRunning = ApplicationClass.isRunning(appContext, "com.teltevex.necon.speechrecognition.STTService");

                        // With auto-speech off, the icon is forced to the "on" image whatever the
                        // service state is.
                        if (!autoSpeech) {
                            isRunning = true;
                        }

                        int resId_on_off = appContext.getResources().getIdentifier("widget_icon_speech_" + (isRunning ? "on" : "off"), "drawable", pkgName);

                        // Unless the ACTION_SERVICE_START preference is true, the "off" icon is
                        // shown regardless of isRunning.
                        if (((ApplicationClass) appContext.getApplicationContext()).prefs().get("ACTION_SERVICE_START", false)) {
                            views.setInt(R.id.widget_4x3_speech, "setBackgroundResource", resId_on_off);
                        } else {
                            int speech_off_resId = appContext.getResources().getIdentifier("widget_icon_speech_" + "off", "drawable", pkgName);
                            views.setInt(R.id.widget_4x3_speech, "setBackgroundResource", speech_off_resId);
                        }

                        // 음성항상켜기 값에 따른 클릭이벤트 변경
                        if (autoSpeech) {
                            // With auto-speech on, the button broadcasts ACTION_SPEECH, which
                            // onReceive turns into starting or stopping STTService. With it off,
                            // the button opens STTActivity directly.
                            Intent speechIntent = new Intent(pkgName + ACTION_SPEECH);
                            speechIntent.setPackage(context.getPackageName());
                            views.setOnClickPendingIntent(R.id.widget_4x3_speech, PendingIntent.getBroadcast(appContext, REQUEST_CODE, speechIntent, 0));
                        } else {
                            Intent speechIntent = new Intent(appContext, STTActivity.class);
                            views.setOnClickPendingIntent(R.id.widget_4x3_speech, PendingIntent.getActivity(appContext, REQUEST_CODE, speechIntent, PendingIntent.FLAG_CANCEL_CURRENT));
                        }
                    } else {
                        // 음성인식 비활성화
                        views.setViewVisibility(R.id.widget_4x3_speech, View.GONE);
                    }

                    // Here the switch button needs two or more NECONs, unlike the unavailable
                    // states above, which always show it.
                    if (NECONs > 1) {
                        // NECON 전환
                        views.setViewVisibility(R.id.widget_4x3_next, View.VISIBLE);
                        Intent nextIntent = new Intent(pkgName + ACTION_NEXT_NECON);
                        nextIntent.setPackage(context.getPackageName());
                        views.setOnClickPendingIntent(R.id.widget_4x3_next, PendingIntent.getBroadcast(appContext, REQUEST_CODE, nextIntent, 0));

                    } else {
                        views.setViewVisibility(R.id.widget_4x3_next, View.GONE);
                    }

                    // SIDs containing "KPOL" get no remote-control or speech buttons, overriding
                    // the visibility set above. Other SIDs show remote control, and show speech
                    // only if the earlier condition enabled it.
                    if (sid.contains("KPOL")) {
                        views.setViewVisibility(R.id.widget_4x3_remocon, View.GONE);
                        views.setViewVisibility(R.id.widget_4x3_speech, View.GONE);
                    } else {
                        views.setViewVisibility(R.id.widget_4x3_remocon, View.VISIBLE);
                        // 음성인식
                        if (settingSpeech) {
                            views.setViewVisibility(R.id.widget_4x3_speech, View.VISIBLE);
                        }
                    }

                    // 프로그레스 위젯 제거
                    views.setViewVisibility(R.id.widget_4x3_progress, View.GONE);

                    // Camera count cached per uid+SID. -1 is the default when nothing is stored; 0
                    // and below-minus-one values fall to the last branch.
                    int camLength = app.prefs().get(uid + sid + "CAM_LENGTH", -1);

                    MLog.d("camLen:" + camLength);
                    if (camLength == -1) {
                        // NECON 에서 채널 정보를 아직 받지 못했기 때문에, 서버에서 붙날때까지 프로그레스를 표시한다.
                        views.setViewVisibility(R.id.widget_4x3_cam_thumb, View.GONE);
                        views.setViewVisibility(R.id.widget_4x3_progress, View.VISIBLE);
                        Intent thumbnailIntent = new Intent(appContext, WidgetServiceThumbnail.class);
                        thumbnailIntent.putExtra("SID", sid);
                        thumbnailIntent.putExtra("UID", uid);
                        thumbnailIntent.putExtra("CAM_INDEX", neconIndex);
                        // CAM_INDEX carries the NECON index here, unlike the IDX camera index used
                        // below. In this update the progress stays visible and no thumbnail is
                        // shown.
                        ContextCompat.startForegroundService(appContext, thumbnailIntent);

                    } else if (camLength > 0) {
                        // 카메라채널이 있으므로, 위젯에 카메라채널 버튼 활성화
                        int camIndexPref = ((ApplicationClass) appContext.getApplicationContext()).prefs().get("app_widget_4x3_cam_index", 0);
                        // The camera index is one preference shared by all NECONs, wrapped like
                        // the NECON index. With 2 cameras a stored 2 becomes 0, so NEXT_CAM's
                        // increments cycle 0,1,0.
                        if (camIndexPref > camLength - 1) {
                            camIndexPref = 0;
                        }
                        final int camIndex = camIndexPref;
                        MLog.d("camIndex:" + camIndex);
                        ((ApplicationClass) appContext.getApplicationContext()).prefs().put("app_widget_4x3_cam_index", camIndex);
                        // 썸네일 서비스 인텐트
                        Intent thumbnailIntent = new Intent(appContext, WidgetServiceThumbnail.class);
                        thumbnailIntent.putExtra("UID", uid);
                        thumbnailIntent.putExtra("SID", sid);
                        thumbnailIntent.putExtra("IDX", camIndex);

                        // 썸네일 클릭 시
                        views.setViewVisibility(R.id.widget_4x3_cam_thumb, View.VISIBLE);

                        // Example: uid "u1", sid "s1" and index 0 give "u1s1CAM_THUMB_0" in the
                        // app's private files.
                        String filename = uid + sid + "CAM_THUMB_" + camIndex;  // 조합된 파일 명
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // RGB_565 and inSampleSize 2 decode at half width and half height with
                            // 2 bytes per pixel. That is an eighth of the memory of a full-size
                            // ARGB_8888 bitmap.
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            options.inJustDecodeBounds = false;
                            options.inSampleSize = 2;

                            InputStream thumbnailStream = appContext.openFileInput(filename);
                            Bitmap thumbnail;
                            // The stream is closed even if decoding throws. A missing file already
                            // throws from openFileInput and lands in the catch.
                            try {
                                thumbnail = BitmapFactory.decodeStream(thumbnailStream, null, options);
                            } finally {
                                thumbnailStream.close();
                            }
                            views.setImageViewBitmap(R.id.widget_4x3_cam_thumb, thumbnail);
                            // A successful read resets the failure count for this file.
                            sThumbnailSetRetryCounter.put(filename, 0);
                        } catch (Exception e) {
                            views.setViewVisibility(R.id.widget_4x3_progress, View.VISIBLE);
                            // The count for this file starts from 0 when absent and is incremented
                            // once per failed read.
                            Integer retryCount = sThumbnailSetRetryCounter.get(filename);
                            if (retryCount == null) {
                                retryCount = 0;
                            }
                            retryCount++;
                            sThumbnailSetRetryCounter.put(filename, retryCount);
                            MLog.e("Thumbnail file error!! \"" + filename + "\"  Retry (" + retryCount + "/" + MAX_THUMBNAIL_SET_RETRY_COUNT + ")");

                            // new Handler() binds to the current thread's Looper, so update() must
                            // run on a thread that has one, such as the main thread in onReceive.
                            // The refetch restarts the thumbnail service with the same intent 30
                            // seconds later.
                            if (retryCount < MAX_THUMBNAIL_SET_RETRY_COUNT) {
                                final Intent finalThumbnailIntent = thumbnailIntent;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        MLog.d("call startService");
                                        ContextCompat.startForegroundService(appContext, finalThumbnailIntent);
                                        views.setViewVisibility(R.id.widget_4x3_progress, View.GONE);
                                    }
                                }, 30_000L);
                            } else {
                                // At the limit the count resets to 0, so a later failure starts a
                                // fresh series of retries.
                                sThumbnailSetRetryCounter.put(filename, 0);
                            }
                        }
                        // Tapping the thumbnail reruns the thumbnail service for the current
                        // camera, with the same Android O split as the security button.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            views.setOnClickPendingIntent(R.id.widget_4x3_cam_thumb, PendingIntent.getService(appContext, REQUEST_CODE, thumbnailIntent, PendingIntent.FLAG_CANCEL_CURRENT));
                        } else {
                            views.setOnClickPendingIntent(R.id.widget_4x3_cam_thumb, PendingIntent.getForegroundService(appContext, REQUEST_CODE, thumbnailIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                        }
                        // 카메라 재생 클릭 시
                        Intent camIntent = new Intent(pkgName + ".widget.PLAY_CAM");
                        camIntent.putExtra("UID", uid);
                        camIntent.putExtra("SID", sid);
                        camIntent.putExtra("IDX", camIndex);
                        camIntent.setPackage(appContext.getPackageName());
                        views.setViewVisibility(R.id.widget_4x3_cam_play, View.VISIBLE);
                        // PLAY_CAM intents for different cameras differ only in extras. Without
                        // UPDATE_CURRENT, an earlier PendingIntent would keep the old IDX.
                        views.setOnClickPendingIntent(R.id.widget_4x3_cam_play, PendingIntent.getBroadcast(appContext, REQUEST_CODE, camIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                        // Next-camera appears only with two or more cameras. Its broadcast only
                        // bumps the stored index; the wrap above keeps it in range.
                        if (camLength > 1) {
                            views.setViewVisibility(R.id.widget_4x3_cam_next, View.VISIBLE);
                            Intent camNextIntent = new Intent(pkgName + ".widget.NEXT_CAM");
                            camNextIntent.setPackage(appContext.getPackageName());
                            views.setOnClickPendingIntent(R.id.widget_4x3_cam_next, PendingIntent.getBroadcast(appContext, REQUEST_CODE, camNextIntent, 0));
                        } else {
                            views.setViewVisibility(R.id.widget_4x3_cam_next, View.GONE);
                        }
                    } else {
                        // 카메라가 없으므로, 미디어 컨트롤을 비활성화
                        views.setViewVisibility(R.id.widget_4x3_cam_thumb, View.GONE);
                        // With no cameras, the play and next-camera buttons are hidden along with
                        // the thumbnail.
                        views.setViewVisibility(R.id.widget_4x3_cam_play, View.GONE);
                        views.setViewVisibility(R.id.widget_4x3_cam_next, View.GONE);
                    }
                }
            }
        }
        // The same RemoteViews goes to every id. A failure for one id is printed and the loop
        // continues with the rest.
        for (int id : appWidgetIds) {
            try {
                MLog.d("widgetID:" + id);
                widgetManager.updateAppWidget(id, views);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides every control, thumbnail and progress view, but not the icon or the text. Callers set
     * those two themselves.
     */
    private void setViewGone(RemoteViews views) {
        views.setViewVisibility(R.id.widget_4x3_secu, View.GONE);
        views.setViewVisibility(R.id.widget_4x3_remocon, View.GONE);
        views.setViewVisibility(R.id.widget_4x3_speech, View.GONE);
        views.setViewVisibility(R.id.widget_4x3_next, View.GONE);
        views.setViewVisibility(R.id.widget_4x3_progress, View.GONE);
        views.setViewVisibility(R.id.widget_4x3_cam_thumb, View.GONE);
        views.setViewVisibility(R.id.widget_4x3_cam_play, View.GONE);
        views.setViewVisibility(R.id.widget_4x3_cam_next, View.GONE);
    }

    /**
     * Dispatches on the full action string (package name + suffix). NEXT_NECON and NEXT_CAM only
     * bump stored indexes and rely on the final update to wrap and redraw. LOADING, PLAY_CAM,
     * SPEECH and failed THUMBNAIL results return before that update.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        final String action = intent.getAction();
        final String pkgName = context.getPackageName();
        MLog.i(action);
        if (action.equals(pkgName + ".widget.LOADING")) {
            // 로딩중으로 표시
            update(context, UPDATE_LOADING);
            // Returns so the final normal update does not immediately replace the loading view.
            return;
        } else if (action.equals(pkgName + ACTION_NEXT_NECON)) {
            // 다음 NECON 로드
            int idxPref = ((ApplicationClass) context.getApplicationContext()).prefs().get("app_widget_4x3_necon_index", 0);
            ((ApplicationClass) context.getApplicationContext()).prefs().put("app_widget_4x3_necon_index", idxPref + 1);
        } else if (action.equals(pkgName + ".widget.PLAY_CAM")) {
            // 플레이어 재생
            // DRAW_OVER_APP 권한 확인하여 권한이 없는 경우 설정화면으로 이동시킨다
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context) == false) {
                // Without overlay permission on Android M and later, the settings screen opens
                // instead. No stream starts and the widget is not redrawn.
                startOverlaySetting(context);
                return;
            }
            // UID, SID and IDX are forwarded from the PLAY_CAM broadcast built in update(); IDX
            // falls back to 0 if missing.
            Intent mjpegIntent = new Intent(context, WidgetServiceMjpeg.class);
            mjpegIntent.putExtra("UID", intent.getStringExtra("UID"));
            mjpegIntent.putExtra("SID", intent.getStringExtra("SID"));
            mjpegIntent.putExtra("IDX", intent.getIntExtra("IDX", 0));
            mjpegIntent.setPackage(context.getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, mjpegIntent);
            } else {
                context.startService(mjpegIntent);
            }
        } else if (action.equals(pkgName + ".widget.NEXT_CAM")) {
            // 다음 Cam 으로 변경
            int idxPref = ((ApplicationClass) context.getApplicationContext()).prefs().get("app_widget_4x3_cam_index", 0);
            ((ApplicationClass) context.getApplicationContext()).prefs().put("app_widget_4x3_cam_index", idxPref + 1);
        } else if (action.equals(pkgName + ".widget.THUMBNAIL")) {
            // 썸네일 이미지 로드
            Bundle bundle = intent.getExtras();
            // A missing or false RESULT ends here without a redraw. True falls through to the
            // final update, which reads the stored thumbnail file.
            boolean success = bundle.getBoolean("RESULT", false);
            if (!success) {
                return;
            }
        } else if (action.equals(pkgName + ACTION_SPEECH)) {
            // 음성인식
            Intent speechIntent = new Intent(context, STTService.class);
            // One intent serves both start and stop. stopService matches by component, so the
            // action and extras only matter when starting.
            speechIntent.setAction(pkgName + ".START_SERVICE");

            // 서비스 실고있는지 여부 확인
            boolean isRunning = ApplicationClass.isRunning(context, "com.teltevex.necon.speechrecognition.STTService");
            MLog.w("서비스 상태 ==> " + isRunning);
            // 서비스가 실행 중이 아닐때 ==> 서비스 시작
            if (!isRunning) {
                MLog.w("==> Start service");
                // The service starts only when online; otherwise a toast is shown and nothing
                // starts.
                if (((ApplicationClass) context.getApplicationContext()).wifi().isOnline()) {

                    speechIntent.putExtra("ACTION_SERVICE_START", true);

                    ContextCompat.startForegroundService(context, speechIntent);

                } else {
                    MToast.show(context, context.getString(R.string.connect_fail), false);
                }
            }
            // 서비스가 실행 중일때 ==> 서비스 종료
            else {
                MLog.w("==> Stop service");
                context.stopService(speechIntent);
            }
            // 위젯 갱신
            context.sendBroadcast(new Intent(pkgName + ".widget.UPDATE").setPackage(pkgName));

            // Returns without calling update() directly; the UPDATE broadcast sent just above
            // leads to the redraw.
            return;
        }
        // Reached by NEXT_NECON, NEXT_CAM, a started MJPEG stream, a successful THUMBNAIL and
        // unmatched actions.
        update(context, UPDATE_NORMAL);
    }

    /**
     * Shows a toast and opens the system overlay-permission screen for this package.
     * FLAG_ACTIVITY_NEW_TASK is needed because a receiver context is not an activity.
     */
    public void startOverlaySetting(Context context) {
        MToast.show(context, "앱 위에 덮어씌우는 기능을 허가해야 위젯을 사용가능합니다.");
        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",  Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Hook for subclasses: returning true puts the selected NECON into the unavailable state. This
     * class always returns false.
     */
    protected boolean etcCheck(Context context, String sid, String uid) {
        return false;
    }

}
