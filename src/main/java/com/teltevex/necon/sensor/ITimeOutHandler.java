package com.teltevex.necon.sensor;

import android.os.Message;

/**
 * Gets every message of a TimeOutHandler: a device command that was not answered in time.
 */
public interface ITimeOutHandler {
    void TimeOut(Message msg);
}
