/*
 * Plays a stream URL through LibVLC into a SurfaceView. startStream first tears down any previous
 * player, then builds a new LibVLC instance with fixed options, attaches this view as video output
 * and starts playback. Player events reach MyPlayerListener, which forwards them through
 * onIPCamResult, onEndReached or onTimeChanged, each posting to the main looper for the registered
 * callback. mIsPlayback decides whether end and time events are passed on and whether a stop
 * counts as failure. Surface size changes drive setSize, which never shrinks the view below the
 * fixed size.
 */
package com.teltevex.necon.ipcam;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.util.MLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.AndroidUtil;

public class RTSPView extends SurfaceView implements SurfaceHolder.Callback, IIPCamView, IVLCVout.Callback {

    /**
     * Holds only a weak reference to this view and is reused by every player that startStream
     * creates.
     */
    private MediaPlayer.EventListener mPlayerListener = new MyPlayerListener(this);
    private MediaPlayer mMediaPlayer = null;
    private IIPCamCallback mIPCamCallback = null;
    /**
     * Minimum size for setSize, 640x368 by default.
     */
    public int mWidth, mHeight;
    /**
     * Size last applied by setSize; stopStream resets it to 0.
     */
    private int mVideoWidth, mVideoHeight;
    private Context mContext;
    /**
     * URL last played, with credentials already inserted; reused when startStream gets a null URL.
     */
    private String mLatestURL;
    private LibVLC mVLC;
    /**
     * True for recorded playback, false for live view.
     */
    private boolean mIsPlayback;

    public RTSPView(Context context) {
        super(context);
        init(context);
        mWidth = 640;
        mHeight = 368;
    }

    public RTSPView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        mWidth = 640;
        mHeight = 368;
    }

    @Override
    public void registerIPCamCallback(IIPCamCallback callback) {
        mIPCamCallback = callback;
    }

    @Override
    public void unRegisterIPCamCallback(IIPCamCallback callback) {
        if (mIPCamCallback == callback) {
            mIPCamCallback = null;
        }
    }

    /**
     * Posts to the main looper; the result is dropped when no callback is registered.
     */
    public void onIPCamResult(final boolean result) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (mIPCamCallback != null) {
                    mIPCamCallback.onIPCamResult(result);
                }
            }
        };
        mainHandler.post(myRunnable);
    }


    public void onEndReached() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (mIPCamCallback != null) {
                    mIPCamCallback.onEndReached();
                }
            }
        };
        mainHandler.post(myRunnable);
    }


    public void onTimeChanged(final long milliSecond) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (mIPCamCallback != null) {
                    mIPCamCallback.onTimeChanged(milliSecond);
                }
            }
        };
        mainHandler.post(myRunnable);
    }


    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        setSize(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }


    private void init(Context context) {
        mContext = context;
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
    }

    @Override
    public void startStream(String url, String authtype, String user, String password) {
        startStream(url, 0, authtype, user, password, false);
    }

    @Override
    public void startStream(String url, int timeStamp, String authtype, String user, String password, boolean bIsPlayback) {
        // Every start begins from a fresh LibVLC and player.
        stopStream();

        ArrayList<String> options;

        boolean isStoredUrl = url == null;
        // A stored URL already carries any credentials, so they are not added again.
        if(isStoredUrl) {
            url = mLatestURL;
        }

        try {
            if (!isStoredUrl && authtype.equals("2")) {
                url = url.replace("://", "://" + user + ":" + password + "@");
            }

            mLatestURL = url;

            MLog.i("==> " + mLatestURL + " <==");

            options = new ArrayList<String>();
            options.add("--aout=opensles");
            options.add("--audio-time-stretch");
            options.add("--skip-frames");
            options.add("--ipv4-timeout="+ 999999);
            options.add("--rtp-timeout="+999999);
            options.add("--rtsp-tcp");
            // A positive timeStamp is passed as the start-time option; 0, used by the short
            // overload, adds nothing.
            if(timeStamp > 0) {
                options.add("--start-time=" + String.valueOf(timeStamp));
            }
            if(ApplicationClass.DEBUG) {
                options.add("-vvv");
            }

            mVLC = new LibVLC(options);
            mMediaPlayer = new MediaPlayer(mVLC);
            mMediaPlayer.setEventListener(mPlayerListener);
            // The view is attached as output before media is set and play is called.
            mMediaPlayer.getVLCVout().setVideoView(this);
            mMediaPlayer.getVLCVout().addCallback(this);
            mMediaPlayer.getVLCVout().attachViews();
            Media m = new Media(mVLC, AndroidUtil.LocationToUri(url));
            mMediaPlayer.setMedia(m);
            m.release();
            mMediaPlayer.play();

            // Read by the listener to filter events.
            mIsPlayback = bIsPlayback;

        }catch (Exception e) {
            e.printStackTrace();
            onIPCamResult(false);
        }
    }

    @Override
    public void stopStream() {

        // The player is stopped, detached and released before mVLC, from which it was created.
        if(mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.getVLCVout().removeCallback(this);
            mMediaPlayer.getVLCVout().detachViews();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if(mVLC != null) {
            mVLC.release();
            mVLC = null;
        }

        mVideoWidth = 0;
        mVideoHeight = 0;

        MLog.i("System GC");
        System.gc();
    }

    @Override
    public void pauseResumeStream() {
        // Does nothing when no player exists.
        if(mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Grows each side to at least the fixed size, e.g. 320x1000 with fixed 640x368 becomes
     * 640x1000, then applies it to both the surface buffer and the layout params, which must
     * already be set.
     */
    public void setSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        if (mVideoWidth < mWidth) {
            mVideoWidth = mWidth;
        }
        if (mVideoHeight < mHeight) {
            mVideoHeight = mHeight;
        }

        SurfaceHolder holder = getHolder();

        holder.setFixedSize(mVideoWidth, mVideoHeight);
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = mVideoWidth;
        lp.height = mVideoHeight;
        setLayoutParams(lp);
        invalidate();
    }

    /**
     * Reapplies the stored size.
     */
    public void setSize() {
        setSize(mVideoWidth, mVideoHeight);
    }

    public int getSizeWidth() {
        return mVideoWidth;
    }

    public int getSizeHeight() {
        return mVideoHeight;
    }

    public int getFixWidth() {
        return mWidth;
    }

    public int getFixHeight() {
        return mHeight;
    }

    private class MyPlayerListener implements MediaPlayer.EventListener {
        private WeakReference<RTSPView> mOwner;

        public MyPlayerListener(RTSPView owner) {
            mOwner = new WeakReference<RTSPView>(owner);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            // The owner is resolved on each event.
            RTSPView player = mOwner.get();

            switch (event.type) {
                case MediaPlayer.Event.EndReached:
                    MLog.d("VLC EndReached");
                    // End and time events reach the callback only during playback, a stop counts
                    // as failure only in live mode, Playing always reports success and an error
                    // always reports failure.
                    if(mIsPlayback) {
                        player.onEndReached();
                    }
                    break;
                case MediaPlayer.Event.TimeChanged:
                    if(mIsPlayback) {
                        player.onTimeChanged(event.getTimeChanged());
                    }
                    break;
                case MediaPlayer.Event.Playing:
                    MLog.d("VLC Play");
                    player.onIPCamResult(true);
                    break;
                case MediaPlayer.Event.Stopped:
                    MLog.d(" @@@@@@@@@@@@@@@@@@@@ VLC Stop");
                    if(!mIsPlayback) {
                        player.onIPCamResult(false);
                    }
                    break;
                case MediaPlayer.Event.Paused:
                    MLog.d( "VLC Paused");
                    break;
                case MediaPlayer.Event.EncounteredError:
                    MLog.d(" @@@@@@@@@@@@@@@@@@@@ VLC ERROR");
                    player.onIPCamResult(false);
                    break;
                default:

                    break;
            }
        }

    }

    /**
     * No VLC output callbacks are handled; sizing comes from surfaceChanged.
     */
    @Override
    @MainThread
    public void onSurfacesCreated(IVLCVout vlcVout) {

    }

    @Override
    @MainThread
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }

    @Override
    @MainThread
    public void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {

    }
}
