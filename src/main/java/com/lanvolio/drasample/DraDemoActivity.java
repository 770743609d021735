/*
 * Demonstrates the Dra2JniLib device API by connecting to one device for live and recorded video
 * and drawing frames into a RenderView. onCreate starts the library, registers a stream listener
 * and an event listener, wires four buttons to connect and disconnect calls, and builds a Handler.
 * The event listener turns library callbacks into Handler messages, so device and render work for
 * connect, search and disconnect runs on the main thread. The search callbacks form a chain:
 * connect, then data load, then date load, then playback from playdate. Stream frames update the
 * render view, and playback frames also update playdate.
 */
package com.lanvolio.drasample;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.teltevex.necon.R;

public class DraDemoActivity extends Activity {
	private static final String TAG = "3R_sample";
	private static final int EVENT_CONNECT_LIVE    = 1;
	private static final int EVENT_CONNECT_SEARCH  = 2;
	private static final int EVENT_CONNECT_PLAY    = 3;
	private static final int EVENT_SEARCH_DI_END   = 4;
	private static final int EVENT_SEARCH_REI_END  = 5;
	private static final int EVENT_DISCONNECT_LIVE = 6;
	private static final int EVENT_DISCONNECT_SEARCH = 7;
	private static final int EVENT_DISCONNECT_PLAY = 8;
	private static final int EVENT_PLAY_FINISHED   = 9;

	/**
	 * Holds the connection settings and stream control for the one device; it is created at the
	 * end of onCreate and used by the handler, the buttons and the lifecycle methods.
	 */
	private DeviceInfo device;
	private RenderView render;
	private Handler handler;

	// {year, month, day, hour, min, sec}
	private int[] playdate = {2018, 2, 2, 9, 0, 0};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dra_demo);

		// Initialize DRA
		Dra2JniLib.draInit();
		// Both listeners are registered right after draInit and cleared again in onDestroy before
		// draExit.
		Dra2JniLib.setStreamListener(new StreamListener());
		Dra2JniLib.setAppListener(new EventListener());

		// Prepare button callback
		Button btn_connect_live = (Button)findViewById(R.id.connect_live);
		btn_connect_live.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				connectLive();
			}
		});
		Button btn_disconnect_live = (Button)findViewById(R.id.disconnect_live);
		btn_disconnect_live.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				disconnectLive();
			}
		});
		Button btn_connect_play = (Button)findViewById(R.id.connect_play);
		btn_connect_play.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				connectPlayback();
			}
		});
		Button btn_disconnect_play = (Button)findViewById(R.id.disconnect_play);
		btn_disconnect_play.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				disconnectPlayback();
			}
		});

		// Prepare render view
		render = (RenderView)findViewById(R.id.render);
                
		// There are some workers
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Runs on the main thread because the Handler is built in onCreate without a
				// Looper argument; every message returns false, and codes with no case fall to
				// default and are dropped.
				switch (msg.what) {
				case EVENT_CONNECT_LIVE:
					{
						// Start live stream
						device.startLiveStream(-1);
						// The channel count is read after the stream starts, so the render view is
						// sized to what the device reports.
						render.setChannelCount(device.getChannelCount());

						Log.d(TAG, device.getChannelCount() + "ch device");
					}
					break;
				case EVENT_CONNECT_SEARCH:
					{
						device.loadSearchData();
					}
					break;
				case EVENT_SEARCH_DI_END:
					{
						// Second step of the search chain: once DI loading ends, records are
						// requested for the year, month and day in playdate, and their end arrives
						// as EVENT_SEARCH_REI_END.
						device.loadSearchDate(playdate[0], playdate[1], playdate[2]);
					}
					break;
				// Last step of the chain: playback starts at the whole playdate, whose hour,
				// minute and second may have been moved forward by onPlayAv.
				case EVENT_SEARCH_REI_END:
					{
						// Display video
						device.startPlayStream(-1, playdate, 1.0);
						render.setChannelCount(device.getChannelCount());

						Log.d(TAG, device.getChannelCount() + "ch device");
					}
					break;
				case EVENT_DISCONNECT_LIVE:
					{
						// Render state is cleared before the device is released; the playback case
						// below uses the same order.
						render.setChannelCount(0);
						render.resetChannelInfo();
						device.releaseLive();
					}
					break;
				case EVENT_DISCONNECT_SEARCH:
					{
						device.releaseSearch();
					}
					break;
				case EVENT_DISCONNECT_PLAY:
					{
						render.setChannelCount(0);
						render.resetChannelInfo();
						device.releasePlay();
					}
					break;
				case EVENT_PLAY_FINISHED:
					{
						Toast.makeText(getBaseContext(), "Finished", Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
				return false;
			}
		});

		// Prepare device instance
		device = new DeviceInfo();
                
		device.address = "203.0.113.10";
		device.port = 8000;
		device.id = "admin";
		device.password = "PASSWORD";
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		render.onResume();

		// Live is tried first, and playback is attempted only when connectLive returns false;
		// playback resumes from the time last saved in playdate.
		if (device.connectLive()) {
			device.startLiveStream(-1);
		} else if (device.connectPlay()) {
			device.startPlayStream(-1, playdate, 1.0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		render.onPause();

		// Stops whichever stream is running while the activity is paused; onResume connects again
		// and restarts it.
		device.stopStream();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Finalize DRA
		Dra2JniLib.setAppListener(null);
		Dra2JniLib.setStreamListener(null);
		// draExit comes last, after both listeners have been cleared.
		Dra2JniLib.draExit();
	}

	/**
	 * Opens only the connection; the live stream is started by EVENT_CONNECT_LIVE once onCbLive
	 * reports a connect with status 0.
	 */
	private void connectLive() {
		Log.d(TAG, "Try to connect live");

		device.connectLive();
	}

	private void disconnectLive() {
		Log.d(TAG, "Disconnecting live");

		device.disconnectLive();
	}

	private void connectPlayback() {
		Log.d(TAG, "Try to connect playback");

		device.connectPlay();
	}

	private void disconnectPlayback() {
		Log.d(TAG, "Disconnecting playback");

		device.disconnectPlay();
	}

	// Receives connection state and stream events from the device
	private class EventListener implements Dra2JniLib.DraEventListener {
		/**
		 * A failed connect (nonzero stat) is only logged; success and disconnect are passed to the
		 * handler instead of acting on the device here.
		 */
		@Override
		public void onCbLive(long userOid, int cmd, int stat) {
			if (cmd == Dra2JniLib.CB_DRA_CONNECT) {          // connect
				if (stat == 0) {
					Log.d(TAG, "Live connected");
					handler.sendEmptyMessage(EVENT_CONNECT_LIVE);
				} else {
					Log.e(TAG, "Failed to connect live: " + stat);
				}
			} else if (cmd == Dra2JniLib.CB_DRA_EXIT) {   // disconnect
				Log.d(TAG, "Live disconnected");
				handler.sendEmptyMessage(EVENT_DISCONNECT_LIVE);
			}
		}

		@Override
		public void onCbSearch(long userOid, int cmd, int stat) {
			if (cmd == Dra2JniLib.CB_DRA_CONNECT) {          // connect
				if (stat == 0) {
					Log.d(TAG, "Search connected");
					handler.sendEmptyMessage(EVENT_CONNECT_SEARCH);
				} else {
					Log.e(TAG, "Failed to connect search: " + stat);
				}
			} else if (cmd == Dra2JniLib.CB_DRA_EXIT) {   // disconnect
				Log.d(TAG, "Search disconnected");
				handler.sendEmptyMessage(EVENT_DISCONNECT_SEARCH);
			} else if (cmd == Dra2JniLib.CB_SEARCH_DI_END) {  // DI read end
				Log.d(TAG, "Search DI finished");
				handler.sendEmptyMessage(EVENT_SEARCH_DI_END);
			} else if (cmd == Dra2JniLib.CB_SEARCH_REI_END) {  // REI read end
				Log.d(TAG, "Search REI finished");
				handler.sendEmptyMessage(EVENT_SEARCH_REI_END);
			}
		}

		@Override
		public void onCbPlay(long userOid, int cmd, int stat) {
			if (cmd == Dra2JniLib.CB_DRA_CONNECT) {          // connect
				if (stat == 0) {
					Log.d(TAG, "Play connected");
					handler.sendEmptyMessage(EVENT_CONNECT_PLAY);
				} else {
					Log.e(TAG, "Failed to connect play: " + stat);
				}
			} else if (cmd == Dra2JniLib.CB_DRA_EXIT) {   // disconnect
				Log.d(TAG, "Play disconnected");
				handler.sendEmptyMessage(EVENT_DISCONNECT_PLAY);
			} else if (cmd == Dra2JniLib.CB_PLAY_NODATA) {  // stat is a bit mask of channels to reset
				// Only channels below the render view's current count are checked; for example,
				// stat 5 (binary 101) with four channels resets channels 0 and 2.
				for (int i=0; i<render.getChannelCount(); i++) {
					if ((stat & (1<<i)) != 0) {
						render.resetChannelInfo(i);
					}
				}
			} else if (cmd == Dra2JniLib.CB_PLAY_EOF) {  // play end
				handler.sendEmptyMessage(EVENT_PLAY_FINISHED);
			}
		}

		@Override
		public void onLiveEvent(long userOid, int type, int ch, String desc) {
			// Unlike the connection callbacks, this calls the render view directly on the
			// callback's thread; three event types clear that channel's info and all others are
			// ignored.
			switch (type) {
			case Dra2JniLib.DRA_LET_VLOSS: // Fall through
			case Dra2JniLib.DRA_LET_CAMOFF: // Fall through
			case Dra2JniLib.DRA_LET_COVERT:
				render.resetChannelInfo(ch);
				break;
			default:
				break;
			}
		}

		@Override
		public void onPlayEvent(long userOid, int type, int ch, String desc) {
			switch (type) {
			case Dra2JniLib.DRA_LET_VLOSS: // Fall through
			case Dra2JniLib.DRA_LET_CAMOFF: // Fall through
			case Dra2JniLib.DRA_LET_COVERT:
				render.resetChannelInfo(ch);
				break;
			default:
				break;
			}
		}
	}

	private class StreamListener implements Dra2JniLib.DraStreamListener {
		@Override
		public void onLiveAv(long userOid, int year, int month, int day, int hour, int min, int sec, int frameType, int ch, int width, int height) {
			// Only the channel and frame size are passed on; the timestamp and frame type of live
			// frames are not used.
			render.setChannelYUV(ch, width, height);
		}

		/**
		 * Saving hour, min and sec lets onResume restart playback near the last shown frame; a
		 * frame stamped 9:12:30 sets playdate[3..5] to 9, 12 and 30, while the date part stays as
		 * it was.
		 */
		@Override
		public void onPlayAv(long userOid, int year, int month, int day, int hour, int min, int sec, int frameType, int ch, int width, int height) {
			// Keep the current playback time
			playdate[3] = hour;
			playdate[4] = min;
			playdate[5] = sec;

			render.setChannelYUV(ch, width, height);
		}
	}
}
