package com.teltevex.necon.dvr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_CLIENTINFO;
import com.hikvision.netsdk.NET_DVR_TIME;
import com.teltevex.necon.util.MLog;

import java.util.Locale;

/**
 * One HIKVISION channel: live preview or recorded playback opened through HCNetSDK with the
 * login of the hosting fragment. At most one stream is open at a time; starting one closes the
 * previous. getPort() is the open stream's handle, or -1. Failures go to the OnFailMessageListener
 * with the SDK error code. The view is sized by setParam and shows a plain frame naming the
 * channel and what is playing (the SDK hands no decoded picture to draw).
 */
public class HIKVisionSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public interface OnFailMessageListener {
        void onFailMessage(int errorCode, String message);
    }

    private static final String TAG = "HIKVisionSurfaceView";

    private OnFailMessageListener mFailListener;
    private int mCurWidth = 0, mCurHeight = 0;
    private int mFixWidth = 0, mFixHeight = 0;
    private boolean mSurfaceReady = false;

    private int mPort = -1;
    private boolean mPlayback = false;
    private boolean mPaused = false;
    private int mChannel = 0;
    private int mStreamType = 0;
    private String mPlaybackFrom = "";

    public HIKVisionSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setOnFailMessageListener(OnFailMessageListener listener) {
        mFailListener = listener;
    }

    /**
     * Width only: the height follows at 4:3, the aspect of the DVR tiles.
     */
    public void setParam(int width) {
        setParam(width, width * 3 / 4);
    }

    public void setParam(int width, int height) {
        mCurWidth = width;
        mCurHeight = height;
        requestLayout();
    }

    public int getCurWidth() {
        return mCurWidth;
    }

    public int getCurHeight() {
        return mCurHeight;
    }

    /**
     * The surface buffer size set by setSize; until then the view size.
     */
    public int getFixWidth() {
        return mFixWidth > 0 ? mFixWidth : mCurWidth;
    }

    public int getFixHeight() {
        return mFixHeight > 0 ? mFixHeight : mCurHeight;
    }

    public void setSize(int width, int height) {
        mFixWidth = width;
        mFixHeight = height;
        getHolder().setFixedSize(width, height);
        invalidate();
    }

    public int getPort() {
        return mPort;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mCurWidth > 0 && mCurHeight > 0) {
            setMeasuredDimension(mCurWidth, mCurHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * streamType 1 is the main (high quality) stream, 0 the sub stream. index is the tile's
     * position, used in the log.
     */
    public void startPreview(int index, int logID, int channel, int streamType) {
        stopPreview();
        NET_DVR_CLIENTINFO clientInfo = new NET_DVR_CLIENTINFO();
        clientInfo.lChannel = channel;
        clientInfo.lLinkMode = (streamType == 1) ? 0 : 0x80000000;
        int handle = HCNetSDK.getInstance().NET_DVR_RealPlay_V30(logID, clientInfo);
        mChannel = channel;
        mStreamType = streamType;
        if (handle < 0) {
            fail("NET_DVR_RealPlay_V30");
            return;
        }
        MLog.d(TAG, "preview " + index + " channel " + channel + " handle " + handle);
        mPort = handle;
        mPlayback = false;
        mPaused = false;
        drawFrame();
    }

    /**
     * Closes whatever stream is open, live or playback.
     */
    public void stopPreview() {
        if (mPort < 0) {
            return;
        }
        if (mPlayback) {
            HCNetSDK.getInstance().NET_DVR_StopPlayBack(mPort);
        } else {
            HCNetSDK.getInstance().NET_DVR_StopRealPlay(mPort);
        }
        mPort = -1;
        mPlayback = false;
        mPaused = false;
        drawFrame();
    }

    public void playBack(int logID, int channel, int year, int month, int day, int hour, int minute, int second,
                         int endYear, int endMonth, int endDay, int endHour, int endMinute, int endSecond) {
        stopPreview();
        NET_DVR_TIME start = time(year, month, day, hour, minute, second);
        NET_DVR_TIME stop = time(endYear, endMonth, endDay, endHour, endMinute, endSecond);
        HCNetSDK sdk = HCNetSDK.getInstance();
        int handle = sdk.NET_DVR_PlayBackByTime(logID, channel, start, stop);
        mChannel = channel;
        if (handle < 0) {
            fail("NET_DVR_PlayBackByTime");
            return;
        }
        if (!sdk.NET_DVR_PlayBackControl(handle, HCNetSDK.NET_DVR_PLAYSTART, 0)) {
            int error = sdk.NET_DVR_GetLastError();
            sdk.NET_DVR_StopPlayBack(handle);
            fail("NET_DVR_PLAYSTART", error);
            return;
        }
        mPort = handle;
        mPlayback = true;
        mPaused = false;
        mPlaybackFrom = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d", year, month, day, hour, minute);
        drawFrame();
    }

    /**
     * 0 resumes and 1 pauses the playback. Returns false when no playback is open or the SDK
     * refuses.
     */
    public boolean playBackPause(int pause) {
        if (mPort < 0 || !mPlayback) {
            return false;
        }
        int code = (pause == 1) ? HCNetSDK.NET_DVR_PLAYPAUSE : HCNetSDK.NET_DVR_PLAYRESTART;
        if (!HCNetSDK.getInstance().NET_DVR_PlayBackControl(mPort, code, 0)) {
            MLog.e(TAG, "NET_DVR_PlayBackControl failed! err: " + HCNetSDK.getInstance().NET_DVR_GetLastError());
            return false;
        }
        mPaused = (pause == 1);
        drawFrame();
        return true;
    }

    public void playBackStop() {
        if (mPort > -1 && mPlayback) {
            stopPreview();
        }
    }

    private static NET_DVR_TIME time(int year, int month, int day, int hour, int minute, int second) {
        NET_DVR_TIME t = new NET_DVR_TIME();
        t.dwYear = year;
        t.dwMonth = month;
        t.dwDay = day;
        t.dwHour = hour;
        t.dwMinute = minute;
        t.dwSecond = second;
        return t;
    }

    private void fail(String call) {
        fail(call, HCNetSDK.getInstance().NET_DVR_GetLastError());
    }

    /**
     * The message leaves out the channel, so the same error on several views reads the same.
     */
    private void fail(String call, int error) {
        String message = call + " failed! err: " + error;
        MLog.e(TAG, message);
        drawFrame();
        if (mFailListener != null) {
            mFailListener.onFailMessage(error, message);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        drawFrame();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
    }

    /**
     * Black frame with the channel and what is open on it.
     */
    private void drawFrame() {
        if (!mSurfaceReady) {
            return;
        }
        SurfaceHolder holder = getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            canvas.drawColor(Color.BLACK);
            String state;
            if (mPort < 0) {
                state = "";
            } else if (mPlayback) {
                state = (mPaused ? "PAUSE " : "PLAY ") + mPlaybackFrom;
            } else {
                state = "LIVE " + (mStreamType == 1 ? "HIGH" : "LOW");
            }
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(Math.max(12, canvas.getHeight() / 12));
            float x = canvas.getWidth() / 2f;
            float y = canvas.getHeight() / 2f;
            canvas.drawText(String.format(Locale.US, "CH %d", mChannel), x, y, paint);
            canvas.drawText(state, x, y + paint.getTextSize() * 1.4f, paint);
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }
}
