/*
 * Handler that passes every message it receives to a single ITimeOutHandler callback.
 */
package com.teltevex.necon.sensor;

import android.os.Handler;
import android.os.Message;

public class TimeOutHandler extends Handler {
	
	private ITimeOutHandler _iTimeOutHandler;
    
    public TimeOutHandler(ITimeOutHandler iTimeOutHandler) {
		this._iTimeOutHandler = iTimeOutHandler;
	}

	@Override
	public void handleMessage(Message msg) {       
        
		_iTimeOutHandler.TimeOut(msg);
        
    }

	public void clean() {
		// Only pending messages whose what is 0 are removed; messages queued with any other what
		// still arrive.
		removeMessages(0);
	}
    
}
