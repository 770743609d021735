package com.teltevex.necon.sensor;

import android.content.Context;
import android.content.Intent;

/**
 * Gets the broadcasts a SensorBroadcastReceiver receives for the blind and curtain screens.
 */
public interface ISensorSettingSompyBlindReceiver {
    void Result(Context context, Intent intent);
}
