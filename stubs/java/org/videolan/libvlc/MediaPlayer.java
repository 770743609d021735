// Stand-in for libvlc-android's org.videolan.libvlc.MediaPlayer (+Event, EventListener). Nothing is
// decoded or drawn: play() opens a TCP connection to the media's host (rtsp default port 554,
// http 80), sends an RTSP OPTIONS or an HTTP GET, and reports what a player would: Opening, then
// Playing once the source answers (EncounteredError if it cannot be reached or an HTTP source
// answers other than 2xx), TimeChanged every 500 ms of play from the "--start-time" offset, and
// EndReached followed by Stopped when the source closes the connection. pause() toggles between
// Paused and Playing. Events reach the listener on the main looper; stop() ends the session
// quietly, so events of a stopped or replaced session are dropped.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Locale;

public class MediaPlayer {

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;

        public final int type;
        private final long arg1;

        Event(int type, long arg1) {
            this.type = type;
            this.arg1 = arg1;
        }

        public long getTimeChanged() {
            return arg1;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int TIME_TICK_MS = 500;

    private final LibVLC mLibVLC;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final VideoOutput mVout = new VideoOutput();
    private EventListener mListener;
    private Media mMedia;
    private Session mSession;

    public MediaPlayer(LibVLC libVLC) {
        mLibVLC = libVLC;
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    public void setMedia(Media media) {
        stop();
        mMedia = media;
    }

    /**
     * Starts the media, or resumes it when paused. Does nothing while a session is running.
     */
    public void play() {
        if (mSession != null && !mSession.isFinished()) {
            if (mSession.isPaused()) {
                mSession.setPaused(false);
            }
            return;
        }
        if (mMedia == null) {
            return;
        }
        mSession = new Session(mMedia.getUri(), mLibVLC.getStartTimeMillis());
        mSession.start();
    }

    /**
     * Toggles pause while playing.
     */
    public void pause() {
        if (mSession != null && mSession.isPlaying()) {
            mSession.setPaused(!mSession.isPaused());
        }
    }

    /**
     * Cancels the running session without posting Stopped, unlike libvlc, whose stop reports a
     * Stopped event; a listener here hears of the stop only through its own call to this method.
     */
    public void stop() {
        if (mSession != null) {
            mSession.cancel();
            mSession = null;
        }
    }

    public void release() {
        stop();
        mMedia = null;
    }

    private void post(final Session session, final int type, final long arg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (session == mSession && mListener != null) {
                    mListener.onEvent(new Event(type, arg));
                }
            }
        });
    }

    /**
     * One play of the media: a connection read until the source closes it or stop() is called.
     */
    private class Session extends Thread {
        private final Uri mUri;
        private final long mStartTime;
        private final Object mLock = new Object();
        private volatile boolean mCancelled = false;
        private volatile boolean mFinished = false;
        private Socket mSocket;
        private boolean mPlaying = false;
        private boolean mPaused = false;
        private long mPlayedMs = 0;
        private long mResumedAt = 0;

        Session(Uri uri, long startTime) {
            super("libvlc-standin");
            setDaemon(true);
            mUri = uri;
            mStartTime = startTime;
        }

        boolean isFinished() {
            return mFinished;
        }

        boolean isPlaying() {
            synchronized (mLock) {
                return mPlaying;
            }
        }

        boolean isPaused() {
            synchronized (mLock) {
                return mPaused;
            }
        }

        void setPaused(boolean paused) {
            synchronized (mLock) {
                if (!mPlaying || mPaused == paused) {
                    return;
                }
                long now = System.currentTimeMillis();
                if (paused) {
                    mPlayedMs += now - mResumedAt;
                } else {
                    mResumedAt = now;
                }
                mPaused = paused;
                mLock.notifyAll();
            }
            post(this, paused ? Event.Paused : Event.Playing, 0);
        }

        private long time() {
            synchronized (mLock) {
                long played = mPlayedMs;
                if (mPlaying && !mPaused) {
                    played += System.currentTimeMillis() - mResumedAt;
                }
                return mStartTime + played;
            }
        }

        void cancel() {
            mCancelled = true;
            synchronized (mLock) {
                mLock.notifyAll();
                closeSocket();
            }
        }

        private void closeSocket() {
            if (mSocket != null) {
                try {
                    mSocket.close();
                } catch (IOException e) {
                }
            }
        }

        @Override
        public void run() {
            try {
                play();
            } finally {
                mFinished = true;
                synchronized (mLock) {
                    closeSocket();
                }
            }
        }

        private void play() {
            String scheme = mUri.getScheme() == null ? "" : mUri.getScheme().toLowerCase(Locale.US);
            boolean rtsp = scheme.equals("rtsp");
            String host = mUri.getHost();
            int port = mUri.getPort();
            if (port < 0) {
                port = rtsp ? 554 : 80;
            }
            post(this, Event.Opening, 0);
            if (host == null || !(rtsp || scheme.equals("http"))) {
                post(this, Event.EncounteredError, 0);
                return;
            }
            try {
                Socket socket = new Socket();
                synchronized (mLock) {
                    if (mCancelled) {
                        return;
                    }
                    mSocket = socket;
                }
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                socket.setSoTimeout(CONNECT_TIMEOUT_MS);
                OutputStream out = socket.getOutputStream();
                InputStream in = socket.getInputStream();
                String path = mUri.getEncodedPath();
                if (path == null || path.length() == 0) {
                    path = "/";
                }
                if (mUri.getEncodedQuery() != null) {
                    path += "?" + mUri.getEncodedQuery();
                }
                if (rtsp) {
                    String url = "rtsp://" + host + ":" + port + path;
                    out.write(("OPTIONS " + url + " RTSP/1.0\r\nCSeq: 1\r\nUser-Agent: LibVLC stand-in\r\n\r\n").getBytes("ISO-8859-1"));
                    out.flush();
                } else {
                    out.write(("GET " + path + " HTTP/1.0\r\nHost: " + host + ":" + port
                            + "\r\nUser-Agent: LibVLC stand-in\r\n\r\n").getBytes("ISO-8859-1"));
                    out.flush();
                    String status = readLine(in);
                    if (status == null || !status.matches("HTTP/1\\.[01] 2\\d\\d.*")) {
                        if (!mCancelled) {
                            post(this, Event.EncounteredError, 0);
                        }
                        return;
                    }
                    String line;
                    do {
                        line = readLine(in);
                    } while (line != null && line.length() > 0);
                }

                synchronized (mLock) {
                    if (mCancelled) {
                        return;
                    }
                    mPlaying = true;
                    mResumedAt = System.currentTimeMillis();
                }
                post(this, Event.Playing, 0);

                socket.setSoTimeout(TIME_TICK_MS);
                byte[] buffer = new byte[8192];
                long lastTick = System.currentTimeMillis();
                while (!mCancelled) {
                    synchronized (mLock) {
                        while (mPaused && !mCancelled) {
                            mLock.wait();
                        }
                    }
                    try {
                        if (in.read(buffer) < 0) {
                            break;
                        }
                    } catch (SocketTimeoutException e) {
                        // no data for a tick; the clock still runs
                    }
                    long now = System.currentTimeMillis();
                    if (now - lastTick >= TIME_TICK_MS) {
                        lastTick = now;
                        post(this, Event.TimeChanged, time());
                    }
                }
                if (!mCancelled) {
                    post(this, Event.TimeChanged, time());
                    post(this, Event.EndReached, 0);
                    post(this, Event.Stopped, 0);
                }
            } catch (IOException e) {
                if (!mCancelled) {
                    post(this, Event.EncounteredError, 0);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        private String readLine(InputStream in) throws IOException {
            StringBuilder sb = new StringBuilder();
            int b;
            while ((b = in.read()) >= 0) {
                if (b == '\n') {
                    break;
                }
                if (b != '\r') {
                    sb.append((char) b);
                }
            }
            return (b < 0 && sb.length() == 0) ? null : sb.toString();
        }
    }

    /**
     * The video output. It keeps the view and tells the callbacks when views are attached or
     * detached; no frame is drawn.
     */
    private class VideoOutput implements IVLCVout {
        private final ArrayList<Callback> mCallbacks = new ArrayList<Callback>();
        private SurfaceView mVideoView;
        private boolean mAttached = false;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            mVideoView = videoSurfaceView;
        }

        @Override
        public void attachViews() {
            if (mAttached || mVideoView == null) {
                return;
            }
            mAttached = true;
            notifyCallbacks(true);
        }

        @Override
        public void detachViews() {
            if (!mAttached) {
                return;
            }
            mAttached = false;
            notifyCallbacks(false);
        }

        @Override
        public void addCallback(Callback callback) {
            if (!mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            mCallbacks.remove(callback);
        }

        /**
         * Only onSurfacesCreated and onSurfacesDestroyed are ever called here, posted to the main
         * looper. Nothing in this stub calls onNewLayout, unlike libvlc, which reports the video
         * size through it once frames are decoded.
         */
        private void notifyCallbacks(final boolean created) {
            final ArrayList<Callback> callbacks = new ArrayList<Callback>(mCallbacks);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Callback callback : callbacks) {
                        if (created) {
                            callback.onSurfacesCreated(VideoOutput.this);
                        } else {
                            callback.onSurfacesDestroyed(VideoOutput.this);
                        }
                    }
                }
            });
        }
    }
}
