// Stand-in for the HikVision SDK demo screen com.hikvision.util.DemoActivity, which MainDVR opens
// in DEBUG builds for a DVR named "0*#Sample#*0". It starts the HCNetSDK stand-in, says so, and
// releases the SDK when it closes.
package com.hikvision.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.hikvision.netsdk.HCNetSDK;

public class DemoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean init = HCNetSDK.getInstance().NET_DVR_Init();
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("HCNetSDK demo\nNET_DVR_Init: " + (init ? "ok" : "failed, error " + HCNetSDK.getInstance().NET_DVR_GetLastError()));
        setContentView(text);
    }

    @Override
    protected void onDestroy() {
        HCNetSDK.getInstance().NET_DVR_Cleanup();
        super.onDestroy();
    }
}
