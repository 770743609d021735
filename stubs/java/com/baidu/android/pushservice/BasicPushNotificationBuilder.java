/*
 * Stand-in for Baidu Cloud Push (com.baidu.android.pushservice.BasicPushNotificationBuilder): the
 * look of push notifications; here only the status-bar icon, which the app sets.
 */
package com.baidu.android.pushservice;

public class BasicPushNotificationBuilder {
    int mStatusbarIcon;

    public void setStatusbarIcon(int icon) {
        mStatusbarIcon = icon;
    }
}
