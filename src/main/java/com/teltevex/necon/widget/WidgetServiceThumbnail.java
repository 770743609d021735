/*
 * Refreshes the camera thumbnails shown by the home-screen widgets for one user and station,
 * running as a foreground service. onStartCommand reads the UID and SID extras. On Wi-Fi it first
 * runs an IPCamFinder, whose callbacks collect the ids it reports, and the camera list is
 * requested when the scan finishes; off Wi-Fi the list is requested straight away. getIPCamList
 * posts the encrypted ids to the server, stores the camera count and starts one
 * DownloadFileFromURL task per camera, each saving the image from that camera's JPEG URL into a
 * private app file. Finished tasks are counted on the main thread and the last one broadcasts
 * success and stops the service, while request, parse or scan failures broadcast false and stop it
 * instead.
 */
package com.teltevex.necon.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.R;
import com.teltevex.necon.ipcam.IPCam;
import com.teltevex.necon.ipcam.IPCamFinder;
import com.teltevex.necon.util.HttpDigestAuth;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.Utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetServiceThumbnail extends Service implements IPCamFinder.INeconCamFinder {

    private static final int NOTIFICATION_ID = 556;														// 노티피케이션 아이디

    /**
     * Channel used for the foreground notification on Android O and later.
     */
    private static final String ANDROID_CHANNEL_ID = "com.teltevex.widget.WidgetServiceThumbnail";

	/**
	 * Suffix appended to the package name to form the broadcast action, so receivers must listen
	 * for the package name plus this value.
	 */
	public static final String ACTION_CAM_THUMB_UPDATE = ".widget.ACTION_CAM_THUMB_UPDATE";

	private IPCamFinder mNeconCamFinder;
	/**
	 * Ids reported by the finder during the current Wi-Fi scan; a camera whose ipcam_id is in this
	 * list is marked local before its download starts.
	 */
	private ArrayList<String> mNecons;

	private String mUID, mSID;																				// 사용자 아이디, 해당 스테이션 아이디
	/**
	 * Number of cameras in the last server response; the download counter is compared with it to
	 * know when all tasks have finished.
	 */
	private int mCamLength;
	/**
	 * Incremented once per finished download, whether it succeeded or failed, in onPostExecute on
	 * the main thread.
	 */
	private int mLoadCompleteLength = 0;

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {

	    // A foreground notification is posted before any work so the service runs in the
	    // foreground while requests and downloads are pending; from Android O a notification needs
	    // a channel, so one is created first with low importance.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
		            ANDROID_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		    Notification notification = new android.app.Notification.Builder(getBaseContext(), ANDROID_CHANNEL_ID).setAutoCancel(true).build();
		    startForeground(NOTIFICATION_ID, notification);
	    }
	    else{
		    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getBaseContext())
				    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
				    .setAutoCancel(true);
		    Notification notification = notificationBuilder.build();
		    startForeground(NOTIFICATION_ID, notification);
	    }

		// Any exception here, including missing extras, ends the service through
		// sendBroadcast(false), so the widget still receives a result.
		try {

			mUID = intent.getExtras().getString("UID");
			mSID = intent.getExtras().getString("SID");

            // A fresh list for each start; the finder callbacks fill it before getIPCamList reads
            // it.
            mNecons = new ArrayList<>();

			if (ApplicationClass.getInstance().wifi().isWIFIConnected()) {
				// A finder left over from an earlier start is interrupted so that only one scan
				// reports into mNecons.
				if(mNeconCamFinder != null)
					mNeconCamFinder.interrupt();
				mNeconCamFinder = null;
				mNeconCamFinder = new IPCamFinder(ApplicationClass.getInstance().wifi().getWIFIManager(), this);
				mNeconCamFinder.start();
			} else {
				// Without Wi-Fi there is no scan, so mNecons stays empty and no camera is marked
				// local.
				getIPCamList();
			}

		} catch (Exception e) {
			e.printStackTrace();
			sendBroadcast(false);
		}

        // START_NOT_STICKY: after the system kills the service it is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		MLog.i("onDestroy");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 해당 사용자가 가진 전체 에이쿠 가져오기
	 */
	private void getIPCamList() {


		// Both ids are needed for the request and for the preference and file names, so a missing
		// or empty one fails at once.
		if (mUID == null || mSID == null || mUID.isEmpty() || mSID.isEmpty()) {
			sendBroadcast(false);
			return;
		}

		final ApplicationClass app = (ApplicationClass) getApplicationContext();

		String url = app.serverURL() + "get_ipcam.php";

		StringRequest stringRequest = new StringRequest( Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						try {

							JSONObject jsonObject = new JSONObject(result.toString());
							// Any rcode other than "0" counts as a server-side failure.
							if (!jsonObject.getString("rcode").equals("0")) {
								sendBroadcast(false);
								return;
							}

							JSONArray jsonArr = jsonObject.getJSONArray("data");

							mCamLength = jsonArr.length();

							// The count is stored under a user-plus-station key, e.g. UID "u1" and
							// SID "s9" give "u1s9CAM_LENGTH", the same prefix the thumbnail file
							// names use.
							app.prefs().put(mUID + mSID + "CAM_LENGTH", mCamLength);
							// No camera: no download ends the service, so it ends here.
							if (mCamLength == 0) sendBroadcast(true);

							for (int i = 0; i < mCamLength; i++) {

								JSONObject json = jsonArr.getJSONObject(i);

								String id = json.getString("ipcam_id");
								String modelID = json.getString("model_id");
								String name = json.getString("name");
								String ip = json.getString("address");
                                String internalIP = "";
                                // internal_ip may be absent from a record; it then stays empty
                                // instead of failing the whole list.
                                try {internalIP = json.getString("internal_ip");} catch (Exception ignored){}
								int port = json.getInt("port");
								int rtspPort = json.getInt("rtsp_port");
								int audioPort = json.getInt("audio_port");
								String conID = json.getString("connect_id");
								String conPW = json.getString("connect_pw");
								int isUpgrade = json.getInt("isupgrade");

								IPCam ipcam = new IPCam(name, ip, port, modelID);
								ipcam.setInternalIP(internalIP);
								ipcam.setID(id);
								ipcam.setAudioPort(audioPort);
								ipcam.setRTSPPort(rtspPort);
								ipcam.setIsUpgrade(isUpgrade);
								ipcam.setLoginID(conID);
								ipcam.setPw(conPW);

								// A match with an id from the Wi-Fi scan marks this camera local
								// before its JPEG URL is taken.
								if (mNecons.contains(id)) {
									ipcam.setLocal(true);
                                }

								// One task per camera; the fifth argument is the private file
								// name, e.g. index 2 for "u1" and "s9" becomes "u1s9CAM_THUMB_2",
								// so each camera keeps its own file and a later run overwrites it.
								new DownloadFileFromURL().execute(ipcam.getFullJpgURL(), ipcam.getModel(),
										ipcam.getLoginID(), ipcam.getPassword(), mUID + mSID + "CAM_THUMB_" + i);
							}

						} catch (JSONException e) {
							e.printStackTrace();
							sendBroadcast(false);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						sendBroadcast(false);
					}
				}

		) {
			@Override
			protected Map<String, String> getParams() {
				// The uid and sid travel as one encrypted form field "p" rather than as separate
				// parameters.
				String requestURL = String.format(Locale.US, "uid=%s&sid=%s", mUID, mSID);
				MLog.i(requestURL);
				Map<String, String> params = new HashMap<>();
				params.put("p", Utils.encrypt(requestURL, app.encryptKey()));
				return params;
			}
		};

		app.addToRequestQueue(stringRequest, "get_ipcam.php");

	}

	/**
	 * Reports the outcome to the app's receivers and ends the service; the success path and every
	 * failure path end here.
	 */
	private void sendBroadcast(boolean success) {
		MLog.i("썸네일 총 다운로드 완료 결과:" + success);
		String packageName = getPackageName();
		// setPackage limits delivery to receivers inside this app, and the UID and SID extras tell
		// the receiver which station the result belongs to.
		Intent intent = new Intent(packageName + ACTION_CAM_THUMB_UPDATE).setPackage(packageName);
		intent.putExtra("RESULT", success);
		intent.putExtra("UID", mUID);
		intent.putExtra("SID", mSID);
		sendBroadcast(intent);
		// Called on both success and failure, so the service stops after a single refresh attempt
		// either way.
		stopSelf();
	}

	/**
	 * AsyncTask로 스냅 이미지(썸네일) 다운로드 받기
	 */
	class DownloadFileFromURL extends AsyncTask<String, Integer, Integer> {

		public static final int RESULT_COMPLETE = 0;
		public static final int RESULT_ERROR = 1;
		public String title;

		@Override
		protected Integer doInBackground(String... params) {
			HttpURLConnection con = null;
			InputStream input = null;
			OutputStream output = null;

			try {



				// Arguments arrive in the order getIPCamList passes them: JPEG URL, model, login
				// id, password and target file name.
				String fromURL = params[0],
						model = params[1],
						id = params[2],
						pw = params[3],
						toURL = params[4];

				MLog.i("FROM:" + fromURL + "...", "TO:" + toURL);

				URL url = new URL(fromURL);
				con = (HttpURLConnection) url.openConnection();

				// Model "2" cameras need HTTP digest authentication, so the connection is replaced
				// by the one HttpDigestAuth returns.
				if (model.equals("2")) {
					con = new HttpDigestAuth().tryAuth(con, id, pw);
				}

				MLog.i("thumbnail response code : " + con.getResponseCode());

				// getInputStream throws for HTTP error statuses, which lands in the catch and
				// returns RESULT_ERROR before any file is opened.
				input = new BufferedInputStream(con.getInputStream(), 8192);

				// Output stream
				output = openFileOutput(toURL, MODE_PRIVATE);

				byte data[] = new byte[1024];

				int count;
				// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();

			} catch (Exception e) {
				MLog.e(Log.getStackTraceString(e));
				return RESULT_ERROR;
			} finally {
				// Closing again after the normal close is harmless, and on the error path it
				// closes streams that were still open.
				try { if (output != null) output.close(); } catch (Exception ignored) {}
				try { if (input != null) input.close(); } catch (Exception ignored) {}
				if (con != null) con.disconnect();
			}


			return RESULT_COMPLETE;
		}


		@Override
		protected void onPostExecute(Integer result) {
			MLog.i("결과:" + (result == RESULT_COMPLETE));

			// onPostExecute runs on the main thread, so concurrent tasks do not race on this
			// counter.
			mLoadCompleteLength += 1;

			// Errors count too: with 3 cameras the third task to finish sends the success
			// broadcast, whatever its own result.
			if (mLoadCompleteLength == mCamLength)
				sendBroadcast(true);

			// Both widget sizes redraw after every task, so thumbnails appear one by one instead
			// of all at the end.
			new Widget4x3().update(getApplicationContext(), AbstractWidget.UPDATE_NORMAL);
			new Widget4x1().update(getApplicationContext(), AbstractWidget.UPDATE_NORMAL);
		}
	}

	@Override
	public void neconCamFindStart() {
		// Each scan starts from an empty list, dropping ids from any earlier scan.
		mNecons.clear();
	}

	@Override
	public void neconCamFind(String ip, String macAddr) {
		// The MAC address is what gets stored and later compared with each camera's ipcam_id.
		mNecons.add(macAddr);
	}

	@Override
	public void neconCamFindFinish() {
		// The camera list is requested only after the scan ends, so mNecons is complete when the
		// local flags are set.
		getIPCamList();
	}

	@Override
	public void neconCamFindError() {
		// A scan error ends the service with a failure broadcast, without requesting the camera list.
		sendBroadcast(false);
	}

}
