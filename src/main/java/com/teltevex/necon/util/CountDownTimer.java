/*
 * Runs a countdown by posting messages to its own Handler: start() fixes a deadline on the
 * elapsed-realtime clock and sends the first message, and each message compares the time left with
 * that deadline to call onTick and reschedule, to wait out a short remainder, or to call onFinish.
 * cancel() drops pending messages and sets a flag that the handler checks before rescheduling.
 * start() and the handler body both lock the timer instance.
 */
package com.teltevex.necon.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class CountDownTimer {

    public CountDownTimer(long millisInFuture, long countDownInterval) {
        this.mMillisInFuture = millisInFuture;
        this.mCountdownInterval = countDownInterval;
    }

    public final void cancel() {
        mHandler.removeMessages(MSG);
        mCancelled = true;
    }

    public final synchronized CountDownTimer start() {

        // A zero or negative duration calls onFinish at once, with no tick and no message.
        if (mMillisInFuture <= 0) {
            onFinish();
            return this;
        }

        // elapsedRealtime keeps counting during deep sleep and ignores wall-clock changes, so the
        // deadline stays fixed.
        mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
        mHandler.sendMessage(mHandler.obtainMessage(MSG));
        mCancelled = false;
        return this;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    private static final int MSG = 1;

    private final long mMillisInFuture;

    private final long mCountdownInterval;

    private long mStopTimeInFuture;

    private boolean mCancelled = false;

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            synchronized (CountDownTimer.this) {
                final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();

                if (millisLeft <= 0) {
                    onFinish();
                } else if (millisLeft < mCountdownInterval) {
                    // With less than one interval left there is no tick, only a wait for the rest.
                    // For example, with an interval of 1000 and 300 ms left, one message arrives
                    // after 300 ms and calls onFinish.
                    sendMessageDelayed(obtainMessage(MSG), millisLeft);
                } else {
                    long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft);

                    // Time spent in onTick is taken off the next delay. If onTick overran, whole
                    // intervals are added back: an interval of 1000 and a 2500 ms onTick give
                    // -1500, then -500, then 500.
                    long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();
                    while (delay < 0) delay += mCountdownInterval;

                    // Checked here so that cancel() called from inside onTick stops further ticks.
                    if (!mCancelled) {
                        sendMessageDelayed(obtainMessage(MSG), delay);
                    }
                }
            }
        }
    };
}
