/*
 * Base app-widget provider that funnels the system's enable and update callbacks, plus forced
 * refreshes, into one four-argument update method that subclasses override to draw their views.
 * Both onEnabled and the two-argument update look up every widget ID bound to the runtime
 * subclass, so each subclass refreshes only its own instances. The action strings are suffixes;
 * callers prefix them with the package name before broadcasting or matching them.
 */
package com.teltevex.necon.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class AbstractWidget extends AppWidgetProvider {
    // 전체 적용 액션
    public static final String ACTION_THUMB = ".widget.THUMBNAIL";
    public static final String ACTION_LOADING = ".widget.LOADING";
    public static final String ACTION_UPDATE = ".widget.UPDATE";
    public static final String ACTION_NEXT_CAM = ".widget.NEXT_CAM";
    public static final String ACTION_NEXT_NECON = ".widget.NEXT_NECON";
    public static final String ACTION_PLAY_CAM = ".widget.PLAY_CAM";
    /**
     * Update modes passed to update: UPDATE_NORMAL draws the full widget, UPDATE_LOADING asks the
     * subclass to show a loading state.
     */
    protected final static int UPDATE_NORMAL = 0;
    protected final static int UPDATE_LOADING = 1;

    /**
     * 앱위젯이 최초로 추가될때 호출.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        // 위젯을 업데이트 한다.
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        // getClass() returns the concrete subclass, so the IDs fetched belong to that subclass's
        // provider, not to this base class.
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
        int[] widgetIds = widgetManager.getAppWidgetIds(thisAppWidget);
        update(context, widgetManager, widgetIds, UPDATE_NORMAL);
    }

    /**
     * 실제 업데이트하는 함수. onEnable, onUpdate 시 호출되고, 각 Widget Class에서도 요청에 의해 호출된다.
     */
    public void update(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, int updateMode) {
        // 각 Widget Class에서 필요한 update(); 함수 Override.
    }

    /**
     * Routes the system's update request to the subclass's update in normal mode with the IDs the
     * system supplied.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        update(context, appWidgetManager, appWidgetIds, UPDATE_NORMAL);
    }

    // 강제로 업데이트 되도록 하기 위함임.
    public void update(Context context, int updateMode) {
        // Lets a receiver redraw every instance without having the IDs at hand; a subclass's
        // onReceive uses it to switch between normal and loading modes.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
        int[] widgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

        update(context, appWidgetManager, widgetIds, updateMode);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
}
