/*
 * Shows an MJPEG stream fetched over HTTP on a SurfaceView. startStream runs MjpegRead off the
 * main thread. It opens the connection, applies digest auth when asked, and on HTTP 200 wraps the
 * body in an MjpegInputStream. onPostExecute passes that stream to setSource, which starts or
 * recreates MjpegViewThread, and reports the outcome through onIPCamCallback on the main looper.
 * The render thread decodes each frame into a reused bitmap, fits it into the display size and
 * draws it while mRun and surfaceDone are both true. stopStream clears mRun, joins the thread and
 * drops the stream.
 */
package com.teltevex.necon.ipcam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.teltevex.necon.util.HttpDigestAuth;
import com.teltevex.necon.util.MLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressLint("NewApi")
public class MjpegView extends SurfaceView implements
		SurfaceHolder.Callback, IIPCamView {

	private Context mContext;
	private MjpegViewThread mMjpegViewThread;
	/**
	 * Written by the surface callbacks and read by the render thread, hence volatile; while false
	 * the loop keeps spinning without reading frames.
	 */
	private volatile boolean surfaceDone = false;
	private MjpegInputStream mi = null;
	/**
	 * Shared run flag: the render loop checks it each pass, and startStream does nothing while it
	 * is true.
	 */
	private volatile boolean mRun = false;
	/**
	 * Set when stopStream halts a running stream, so the next setSource goes through
	 * resumePlayback and gets a fresh thread object instead of restarting the finished one.
	 */
	private boolean suspending = false;
	private Bitmap bmp = null;
	/**
	 * Decode bitmap size, 640x368 by default, replaced by the stream's size when a frame reports
	 * SIZE_CHANGED.
	 */
	public int mWidth, mHeight;
	/**
	 * Target area for destRect; init reads getWidth/getHeight, which are 0 before layout, so real
	 * values arrive through setSurfaceSize.
	 */
	private int dispWidth, dispHeight;
	private Matrix mMatrix;
	private HttpURLConnection mConnection;
	private IIPCamCallback mIPCamCallback = null;

	public MjpegView(Context context) {
		super(context);
		init(context);
		mWidth = 640;
		mHeight = 368;
		mMatrix = new Matrix();
	}

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		mWidth = 640;
		mHeight = 368;
		mMatrix = new Matrix();
	}

	@Override
	public void registerIPCamCallback(IIPCamCallback callback) {
		mIPCamCallback = callback;
		MLog.d("IPCAM Regist:" + mIPCamCallback.toString());
	}

	@Override
	public void unRegisterIPCamCallback(IIPCamCallback callback) {
		if (mIPCamCallback == callback) {
			mIPCamCallback = null;
		}
	}
	
	/**
	 * Called from the render thread and from the AsyncTask, so the result is posted to the main
	 * looper; the callback is read when the runnable runs, and a null one just logs.
	 */
	public void onIPCamCallback(final boolean result) {
		Handler mainHandler = new Handler(Looper.getMainLooper());

		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				if (mIPCamCallback != null) {
					mIPCamCallback.onIPCamResult(result);
				} else {
					MLog.i("Mjpeg callback to : NULL", "result:"+ result);
				}
			}
		};
		mainHandler.post(myRunnable);
	}

	public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
		if (mMjpegViewThread != null)
			mMjpegViewThread.setSurfaceSize(w, h);
	}

	public void surfaceChanged(int w, int h) {
		if (mMjpegViewThread != null)
			mMjpegViewThread.setSurfaceSize(w, h);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceDone = false;
		stopStream();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceDone = true;
		setWillNotDraw(false);
	}


	private void init(Context context) {
		mContext = context;
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// Created but not started; startPlayback starts it once a source exists.
		mMjpegViewThread = new MjpegViewThread(getHolder(), mContext);
		setFocusable(true);
		dispWidth = getWidth();
		dispHeight = getHeight();
	}

	private void startPlayback() {
		if (mi != null) {
			mRun = true;
			if (mMjpegViewThread == null) {
				mMjpegViewThread = new MjpegViewThread(getHolder(), mContext);
			}
			if (!mMjpegViewThread.isAlive()) {
				mMjpegViewThread.start();
			}
		}
	}

	private void resumePlayback() {
		if (suspending && mi != null) {
			mRun = true;
			SurfaceHolder holder = getHolder();
			holder.addCallback(this);
			mMjpegViewThread = new MjpegViewThread(holder, mContext);
			mMjpegViewThread.start();
			suspending = false;
		}
	}

	public void freeCameraMemory() {
		if (mi != null)
			mi.freeCameraMemory();
		mi = null;
	}

	/**
	 * A null source makes both start and resume do nothing, so a failed connection leaves the view
	 * idle.
	 */
	public void setSource(MjpegInputStream source) {
		mi = source;
		if (!suspending) {
			startPlayback();
		} else {
			resumePlayback();
		}
	}

	public void setSize(int width, int height) {
		mWidth = width;
		mHeight = height;
		getHolder().setFixedSize(mWidth, mHeight);
		invalidate();
	}

	public int getFixWidth() {
		return mWidth;
	}

	public int getFixHeight() {
		return mHeight;
	}

	public boolean isStreaming() {
		return mRun;
	}

	public class MjpegRead extends AsyncTask<String, Void, MjpegInputStream> {

		@Override
		protected MjpegInputStream doInBackground(String... params) {
			try {
				String url = params[0];
				String authtype = params[1];
				String user = params[2];
				String pass = params[3];

				URL obj = new URL(url);
				// Kept in a field so stopStream, on another thread, can disconnect it.
				mConnection = (HttpURLConnection) obj.openConnection();
				mConnection.setConnectTimeout(5000);
				
				// Auth type "2" selects digest auth. tryAuth may return a different connection, so
				// mConnection is replaced with it.
				if (authtype.equals("2")) {
				HttpDigestAuth digestAuth = new HttpDigestAuth();
				mConnection = digestAuth.tryAuth(mConnection, user, pass);
				}

				// Error would get thrown here
				int responsecode = mConnection.getResponseCode();
				MLog.i("Mjpeg response code : " + responsecode);
				// Any status other than 200, or any exception, falls through to the null return.
				if (responsecode == HttpURLConnection.HTTP_OK) {
					return new MjpegInputStream(mConnection.getInputStream());
				}
			} catch (Exception ex) {
				MLog.w(Log.getStackTraceString(ex));
			}
			return null;
		}

		/**
		 * Runs on the main thread; success is reported exactly when a stream was obtained.
		 */
		protected void onPostExecute(MjpegInputStream result) {
			setSource(result);
			if (result != null) {
				onIPCamCallback(true);
			} else {
				onIPCamCallback(false);
			}
		}
	}

	public void startStream(String urlSt, String authtype, String user, String password) {
		// Ignored while a stream is running; mRun becomes true only in startPlayback.
		if (!mRun) {
			new MjpegRead().execute(urlSt, authtype, user, password);
		}
	}
	
	@Override
	public void startStream(String urlSt, int timeStamp, String authtype, String user, String password, boolean playback) {
		// timeStamp and playback are not used by the MJPEG path.
		startStream(urlSt, authtype, user, password);
	}

	public void stopStream() {
		if (mConnection != null)
			mConnection.disconnect();
		if (mRun) {
			suspending = true;
		}
		// Clearing mRun before join lets the loop exit at its next check; join is retried on
		// interrupt until the thread has ended.
		mRun = false;
		if (mMjpegViewThread != null) {
			boolean retry = true;
			while (retry) {
				try {
					mMjpegViewThread.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
			mMjpegViewThread = null;
		}
		freeCameraMemory();

		if (mi != null) {
			try {
				mi.close();
			} catch (IOException e) {
			}
			mi = null;
		}
	}

	public int getSizeWidth() {
		return dispWidth;
	}

	public int getSizeHeight() {
		return dispHeight;
	}

	public void setMatrix(Matrix m) {
		mMatrix = m;
	}

    public class MjpegViewThread extends Thread {
		private SurfaceHolder mSurfaceHolder;
		
		public MjpegViewThread(SurfaceHolder surfaceHolder, Context context) {
			mSurfaceHolder = surfaceHolder;
		}

		/**
		 * Fits the bitmap into the display keeping its aspect ratio and centers it, e.g. 640x368
		 * into 1920x1080: rate 1.739, full-width height 1104 exceeds 1080, so height 1080 and
		 * width 1878, dx 21, giving Rect(21, 0, 1899, 1080).
		 */
		private Rect destRect(int bmw, int bmh) {
			int tempx;
			int tempy;
			float rate = (float) bmw / bmh;
			tempx = dispWidth;
			tempy = (int) (dispWidth / rate);
			if (tempy > dispHeight) {
				tempy = dispHeight;
				tempx = (int) (dispHeight * rate);
			}

			int dx = (dispWidth / 2 - tempx / 2);
			int dy = (dispHeight / 2 - tempy / 2);
			return new Rect(dx, dy, tempx + dx, tempy + dy);
		}

		public void setSurfaceSize(int width, int height) {
			// Uses the same lock as the drawing block, so sizes do not change in the middle of a
			// draw.
			synchronized (mSurfaceHolder) {
				dispWidth = width;
				dispHeight = height;
			}
		}
		
        public void run() {
			// Allocated once and reused; readMjpegFrame decodes into it.
			bmp = Bitmap.createBitmap(mWidth, mHeight,
					Bitmap.Config.ARGB_8888);
			while (mRun) {
				if (surfaceDone) {
					try {
						int ret = mi.readMjpegFrame(bmp);
						// On SIZE_CHANGED a bitmap of the stream's new size replaces the old one,
						// and the frame is read again into it; FAILED is turned into an exception
						// so the catch below handles it.
						if (ret == MjpegInputStream.SIZE_CHANGED) {
							mWidth = MjpegInputStream.STREAM_WIDTH;
							mHeight = MjpegInputStream.STREAM_HEIGHT;
							bmp = Bitmap.createBitmap(mWidth, mHeight,Bitmap.Config.ARGB_8888);
							mi.readMjpegFrame(bmp);
						} else if (ret == MjpegInputStream.FAILED) {
							throw new Exception("ret = -1");
						}
						Rect destRect = destRect(bmp.getWidth(),
								bmp.getHeight());
						Canvas c = mSurfaceHolder.lockCanvas();
						// With no canvas the thread returns without a result callback.
						if (c == null) {return;}
						synchronized (mSurfaceHolder) {
							// The matrix set through setMatrix transforms the bitmap drawing.
							c.concat(mMatrix);
							c.drawColor(Color.BLACK);
							c.drawBitmap(bmp, null, destRect, null);
						}
						mSurfaceHolder.unlockCanvasAndPost(c);

					} catch (Exception e) {
						e.printStackTrace();
						onIPCamCallback(false);
						break;
					}
				}
			}
		}
    }

	@Override
	public void pauseResumeStream() {
		// not used
	}

}
