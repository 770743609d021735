/*
 * Shows live and recorded video from a networked recorder through the Dra2JniLib native library,
 * switching between a live session and a search-then-playback session. onCreate builds a
 * DeviceInfo from the intent extras, registers the stream and event listeners, and starts the live
 * connection. Native callbacks in EventListener mostly post EVENT_ codes to a Handler whose
 * callback makes the next device call on the main thread. StreamListener passes each frame's
 * channel and size to the RenderView and, during playback, keeps the time fields of playdate
 * current. The bottom buttons change role with the mode, and onClick tells those roles apart by
 * the button text.
 */
package com.teltevex.necon.dvr;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.teltevex.necon.AbstractActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.remocon.Remocon;
import com.teltevex.necon.util.CountDownTimer;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.util.MToast;
import com.teltevex.necon.util.Utils;
import com.teltevex.necon.views.MDialogDVRWDateTimePicker;
import com.teltevex.necon.views.MDialogList;
import com.teltevex.necon.views.MDialogListAdapter;
import com.lanvolio.drasample.DeviceInfo;
import com.lanvolio.drasample.Dra2JniLib;
import com.lanvolio.drasample.RenderView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DraActivity extends AbstractActivity implements View.OnClickListener {

	private RenderView render;
	private DeviceInfo device;

	/**
	 * Message codes posted by EventListener and handled by the Handler callback built in onCreate,
	 * so the device and view calls that follow a native callback run on the main thread.
	 */
	private static final int EVENT_CONNECT_LIVE = 1;
	private static final int EVENT_CONNECT_SEARCH = 2;
	private static final int EVENT_CONNECT_PLAY = 3;
	private static final int EVENT_SEARCH_DI_END = 4;
	private static final int EVENT_SEARCH_REI_END = 5;
	private static final int EVENT_DISCONNECT_LIVE = 6;
	private static final int EVENT_DISCONNECT_SEARCH = 7;
	private static final int EVENT_DISCONNECT_PLAY = 8;
	private static final int EVENT_PLAY_FINISHED = 9;

	private static final String TAG = "3R_sample";
	
	/**
	 * Playback start as year, month, day, hour, minute, second. Indices 0 to 2 feed loadSearchDate
	 * and the whole array feeds startPlayStream. onPlayAv overwrites indices 3 to 5 with the
	 * latest frame time, so a restart in onResume continues near that frame.
	 */
	private int[] playdate = new int[] { 0, 0, 0, 0, 0, 0 };

	private DVR mDVR;

	private RelativeLayout mBtnLayout;
	private SlidingDrawer mSlidingDrawer;
	private RelativeLayout mRenderLayout;
	private Button mLeftBtn;
	private Button mRightBtn;
	private Button mCenterBtn;
	private TextView mPlayBackTime;
	
	/**
	 * Zero-based channel shown alone, or -1 for the split view; titles and screenshot names show
	 * it plus one, and displaySize uses it to pick what to resize.
	 */
	private int mChannel = -1;
	/**
	 * Grid level passed to setRelocateChannel and setCustomColumn: 2, 3 or 4 for the 4-, 9- and
	 * 16-way layouts. For example, an 8-channel device sets 3 on connect.
	 */
	private int mSaveDiv = 2;

	private MDialogDVRWDateTimePicker mPlayBackDialog;

	/**
	 * Set to true only by a successful live connect callback; mCdt reads it to decide whether to
	 * end the activity.
	 */
	private boolean mCheckCDT = false;
	private CountDownTimer mCdt;
	boolean disconnet_live = false;
	
	/**
	 * Container size saved on the first displaySize call, whatever the orientation is then, and
	 * reused as the portrait target size afterwards.
	 */
	private int portAreaW = 0;
	private int portAreaH = 0;
	private int defaultW = 0;
	private int defaultH = 0;
	
	private int isDisplayW = 0;
	private int isDisplayH = 0;
	private int oldDisplayX = 0;
	private int oldDisplayY = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dvr_dra_activity);
		mSelf = this;
		
		// The library is set up and both listeners are registered before connectLive runs further
		// down, because that connection reports back through these listeners.
		Dra2JniLib.draInit();
		Dra2JniLib.setStreamListener(new StreamListener());
		Dra2JniLib.setAppListener(new EventListener());

		Intent intent = getIntent();
		String type = intent.getStringExtra(DVR.TYPE);
		String name = intent.getStringExtra(DVR.NAME);
		String address = intent.getStringExtra(DVR.ADDRESS);
		String port = intent.getStringExtra(DVR.PORT);
		String user = intent.getStringExtra(DVR.USER);
		String password = intent.getStringExtra(DVR.PASSWORD);

		// The port stays a string here and is parsed in connectInfo, so a missing or non-numeric
		// extra throws NumberFormatException there.
		mDVR = new DVR(type, name, address, user, password);
		mDVR.setPort(port);

		getActionBar().setTitle(name);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		getActionBar().setIcon(R.drawable.gnb_icon_dvr_on);

		mPlayBackTime = (TextView) findViewById(R.id.dvr_dra_playback_time);
		mBtnLayout = (RelativeLayout) findViewById(R.id.dvr_activity_btn_layout);
		mRenderLayout = (RelativeLayout) findViewById(R.id.dvr_fragment_container);
		mSlidingDrawer = (SlidingDrawer) findViewById(R.id.dvr_remocon_drawer);
		// The remote-control drawer is hidden when remoconManager reports no entries for mUID and
		// mSID, which come from the base activity.
		if (app().remoconManager().getRemoconLength(mUID, mSID) == 0) {
			mSlidingDrawer.setVisibility(View.GONE);
		}
		refereshView();

		mLeftBtn = (Button) findViewById(R.id.dvr_btn_left);
		mRightBtn = (Button) findViewById(R.id.dvr_btn_right);
		mCenterBtn = (Button) findViewById(R.id.dvr_btn_center);
		mCenterBtn.setText(getString(R.string.record_playback));
		// The screen opens in split-view live mode: the right button offers the split-screen
		// choice and playback stays disabled until a single camera is chosen.
		setLivePlayButton(true);

		mLeftBtn.setOnClickListener(this);
		mRightBtn.setOnClickListener(this);
		mCenterBtn.setOnClickListener(this);

		render = (RenderView) findViewById(R.id.render);
		// A tapped channel goes through changeCamera, the same path as choosing it from the list.
		// Frames saved by RenderView come back as bitmaps to write to disk, and any exception from
		// that write is only printed.
		render.setOnSelectChanelListener(new RenderView.onSelectChannelListener() {
			@Override
			public void onSelectChannel(int channel) {
				changeCamera(channel);
			}

			@Override
			public void onSaveFrameInfo(Bitmap frame) {
				try {
					screenShot(frame);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Touch zoom starts off; setVideoRotate turns it on in landscape and off in portrait.
		render.setOnTouchZoom(false);


		final ScrollView scrollparent = (ScrollView) findViewById(R.id.scrollparent);
		final HorizontalScrollView horizontalScroll = (HorizontalScrollView) findViewById(R.id.scroll);
		// Posting waits until the scroll view has been laid out, so getWidth and getHeight return
		// real sizes instead of 0. The render view is then sized to fill the scroll view and is
		// told the parent size.
		scrollparent.post(new Runnable() {
			@Override
			public void run() {
				int parent_w = scrollparent.getWidth();
				int parent_h = scrollparent.getHeight();
				ViewGroup.LayoutParams params = render.getLayoutParams();
				params.height = parent_h;
				params.width = parent_w;
				render.requestLayout();
				
				render.parent_height = parent_h;
				render.parent_width = parent_w;
				
				Log.i("TAG", "scroll_width : " + render.getLayoutParams().height);
				Log.i("TAG", "scroll_height : " + render.getLayoutParams().width);
				render.invalidate();
			}
		});
		
		
		render.vScroll = scrollparent;
		render.hScroll = horizontalScroll;
		
		// Both scroll views hand every touch to the render view and return true, consuming the
		// event, so any movement of the picture is driven by RenderView.
		render.vScroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				render.onTouchEvent(event);
				MLog.w("==> camAreaA W : " + mRenderLayout.getWidth(), "  A H : " + mRenderLayout.getHeight());
				return true;
			}
		});		
		render.hScroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				render.onTouchEvent(event);
				return true;
			}
		});
		scrollparent.setFadingEdgeLength( 0 );
		horizontalScroll.setFadingEdgeLength( 0 );
		
		// Orientation follows the sensor only one second after creation, so rotation cannot start
		// before then.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}, 1000);

		// The Handler is created in onCreate without a looper argument, so this callback runs on
		// the main thread.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				// startLiveStream(-1) starts all channels. The channel count then sets the grid: 1
				// gives 1, 4 gives 2, 8 gives 3 and 16 gives 4. A 1-channel device leaves mSaveDiv
				// unchanged, and any other count leaves both the grid and mSaveDiv unchanged.
				case EVENT_CONNECT_LIVE:
					device.startLiveStream(-1);
					int ch_live = device.getChannelCount();
					render.setChannelCount(ch_live);
					disconnet_live = false;
					Log.d(TAG, device.getChannelCount() + "ch device");
					if (ch_live == 1) {
						render.setRelocateChannel(1);
					} else if (ch_live == 4) {
						render.setRelocateChannel(2);
						mSaveDiv = 2;
					} else if (ch_live == 8) {
						render.setRelocateChannel(3);
						mSaveDiv = 3;
					} else if (ch_live == 16) {
						render.setRelocateChannel(4);
						mSaveDiv = 4;
					}
					break;
				// Search steps run as a chain: a search connect loads search data, the DI end
				// loads the date held in playdate, and the REI end starts playback from playdate
				// at rate 1.0.
				case EVENT_CONNECT_SEARCH:
					device.loadSearchData();
					break;
				case EVENT_SEARCH_DI_END:
					device.loadSearchDate(playdate[0], playdate[1], playdate[2]);
					break;
				case EVENT_SEARCH_REI_END:
					device.startPlayStream(-1, playdate, 1.0);
					render.setChannelCount(device.getChannelCount());
					Log.d(TAG, device.getChannelCount() + "ch device");
					break;
				case EVENT_DISCONNECT_LIVE:
					render.setChannelCount(0);
					render.resetChannelInfo();
					device.releaseLive();
					disconnet_live = true;
					break;
				case EVENT_DISCONNECT_SEARCH:
					device.releaseSearch();
					break;
				case EVENT_DISCONNECT_PLAY:
					render.setChannelCount(0);
					render.resetChannelInfo();
					device.releasePlay();
					break;
				// When playback reaches its end, the time label and both side buttons are hidden,
				// playdate and the started flag are cleared, and the view moves from playback back
				// to live.
				case EVENT_PLAY_FINISHED:
					mPlayBackTime.setVisibility(View.INVISIBLE);
					mLeftBtn.setVisibility(View.GONE);
					mRightBtn.setVisibility(View.GONE);
					playdate = new int[] { 0, 0, 0, 0, 0, 0 };
					mPlayBackStart = false;
					disconnectPlayback();
					connectLive();
					break;
				}
				return false;
			}
		});

		connectInfo();
		connectLive();

		// The 1500 and 500 arguments give a deadline with periodic ticks. A tick cancels the timer
		// once mCheckCDT is set. If mCheckCDT is still false at the finish, the activity ends with
		// FAIL.
		mCdt = new CountDownTimer(1500, 500) {
			@Override
			public void onTick(long millisUntilFinished) {
				if (mCheckCDT) {
					mCdt.cancel();
				}
			}

			@Override
			public void onFinish() {
				if (mCheckCDT == false) {
					mCdt.cancel();
					setResult(DraActivity.FAIL);
					finish();
				}
			}
		};
		mCdt.start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setVideoRotate();
		displaySize(newConfig.orientation);
	}
	/**
	 * Picks a target size: landscape uses Utils.DisplayDifaultSize, recomputed on each call;
	 * portrait uses the saved container size; any other orientation uses 0 by 0. The selected
	 * channel is then stretched to that size, or the scroll view is when mChannel is -1. A
	 * NullPointerException from the render view is only printed.
	 */
	public void displaySize(int orientation) {
		final RelativeLayout camArea = mRenderLayout;
		int chk_w;
		int chk_h;
		if(portAreaW == 0 && portAreaH == 0) {
			portAreaW = camArea.getWidth();
			portAreaH = camArea.getHeight();
		}
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int[] wh = Utils.DisplayDifaultSize(DraActivity.this);
			defaultW = wh[0];
			defaultH = wh[1];
			
			chk_w = defaultW;
			chk_h = defaultH;
		} else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
			chk_w = portAreaW;
			chk_h = portAreaH;
		} else {
			chk_w = 0;
			chk_h = 0;
		}
		
		MLog.w("==> camArea W : " + chk_w, "   H : " + chk_h);
		try {
			if(mChannel != -1) {
				render.setFullSizedChannel(chk_w, chk_h);
			} else {
				render.setFullSizedScrollView(chk_w, chk_h);
				
			}
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
		
	}

	/**
	 * Reads the actual display rotation. Rotations of 90 and 270 count as landscape: the action
	 * bar and buttons are hidden, the grid columns are set to mSaveDiv and zoom is enabled. All
	 * other rotations restore the portrait controls.
	 */
	private void setVideoRotate() {
		int orientation = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();
		if (orientation == Surface.ROTATION_90
				|| orientation == Surface.ROTATION_270) {
			MLog.i("LANDSCAPE");
			getActionBar().hide();
			mBtnLayout.setVisibility(View.GONE);

			render.setCustomColumn(mSaveDiv);
			render.setOnTouchZoom(true);
		} else {
			MLog.i("PORTRATE");
			getActionBar().show();
			mBtnLayout.setVisibility(View.VISIBLE);
			render.setOnTouchZoom(false);
		}
	}

	/**
	 * commitAllowingStateLoss keeps the fragment replace from throwing if it runs after the state
	 * has been saved.
	 */
	public void refereshView() {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.dvr_remocon_fragment, new Remocon())
				.commitAllowingStateLoss();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Whichever session is connected is closed, live first, before the activity returns
		// RESULT_OK.
		if (id == android.R.id.home) {
			if (device.isLiveConnected()) {
				disconnectLive();
			} else if (device.isPlayConnected()) {
				disconnectPlayback();
			}
			setResult(RESULT_OK);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (device.isLiveConnected()) {
			disconnectLive();
		} else if (device.isPlayConnected()) {
			disconnectPlayback();
		}
		super.onBackPressed();
		return;
	}

	/**
	 * The left button always becomes capture. With true, the right button offers split screen and
	 * the playback button is disabled at half alpha. With false, the right button offers camera
	 * change and playback is enabled. onClick compares these label texts, so the labels must stay
	 * in step with the mode.
	 */
	private void setLivePlayButton(boolean setLive) {
		mLeftBtn.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.ca_icon_photo), null,
				null, null);
		mLeftBtn.setText(getString(R.string.capture));

		if (setLive) {
			mRightBtn.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.ca_icon_high), null,
					null, null);
			mRightBtn.setText(getString(R.string.dvr_split_screen));
			mCenterBtn.setEnabled(false);
			mCenterBtn.setAlpha(0.5f);
		} else {
			mRightBtn.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.ca_icon_now), null,
					null, null);
			mRightBtn.setText(getString(R.string.dvr_change_camera));
			mCenterBtn.setEnabled(true);
			mCenterBtn.setAlpha(1.0f);
		}
	}

	/**
	 * In playback the left button becomes pause and the right button becomes live; both labels are
	 * matched in onClick.
	 */
	private void setPlayBackButton() {
		mLeftBtn.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.ca_icon_stop01), null,
				null, null);
		mLeftBtn.setText(getString(R.string.dvr_pause));

		mRightBtn.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.ca_icon_now), null, null,
				null);
		mRightBtn.setText(getString(R.string.live));
	}

	/**
	 * Streaming restarts for whichever session is still connected, on all channels. Playback
	 * resumes from playdate, whose time fields onPlayAv kept up to date.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		render.onResume();
		if (device.isLiveConnected()) {
			device.startLiveStream(-1);
		} else if (device.isPlayConnected()) {
			device.startPlayStream(-1, playdate, 1.0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onPause stops the stream but leaves the connection open, which is what lets onResume
		// restart it.
		render.onPause();
		if (device != null) {
			device.stopStream();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listeners are cleared before draExit, so the library holds no references to this
		// activity's listeners after it is destroyed.
		Dra2JniLib.setAppListener(null);
		Dra2JniLib.setStreamListener(null);
		Dra2JniLib.draExit();
	}

	/**
	 * Creates the device and must run before any connect call. The progress dialog it shows is
	 * dismissed by the live connect callback, whether that connect succeeds or fails.
	 */
	private void connectInfo() {
		device = new DeviceInfo();
		device.address = mDVR.getAddress();
		device.port = Integer.parseInt(mDVR.getPort());
		device.id = mDVR.getUser();
		device.password = mDVR.getPassword();
		app().showProgressDialog(mSelf, null, true);
	}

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
		// The flag is set before connecting, so the next confirmed date choice closes the playback
		// session instead of the live one.
		mPlayBackStart = true;
		device.connectPlay();
	}

	private void disconnectPlayback() {
		Log.d(TAG, "Disconnecting playback");
		device.disconnectPlay();
	}

	@Override
	public void onClick(View v) {
		// After the date dialog is confirmed, the current session is closed, the buttons switch to
		// playback, and playdate takes the chosen start date, hour and minute with seconds set to
		// 0. Playback then connects 100 ms later.
		if (v == mCenterBtn) {
			mPlayBackDialog = new MDialogDVRWDateTimePicker(this, true);
			mPlayBackDialog.setTitle(getString(R.string.record_playback));
			mPlayBackDialog.setOnClickOk(new MDialogDVRWDateTimePicker.IMDialogWheelDatePickerListener() {
				@Override
				public void onClickOk(int sYear, int sMonth, int sDay, int sHour,
						int sMinute, int sSecond, int eYear, int eMonth, int eDay,
						int eHour, int eMinute , int eSecond) {
					if (mPlayBackStart == false) {
						disconnectLive();
						MLog.d("실시간 종료");
					}else {
						disconnectPlayback();
						MLog.d("플레이백 종료");
					}
					setPlayBackButton();

					mPlayBackTime.setVisibility(View.VISIBLE);
					getActionBar().setTitle(
							"Camera "
									+ String.format("%02d", (mChannel + 1))
											.concat(" ("
													+ getString(R.string.record_playback)
													+ ")"));

					playdate = new int[] { sYear, sMonth, sDay, sHour,
							sMinute, 0 };
					
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							connectPlayback();
						}
					}, 100);
				}
			});
			mPlayBackDialog.show();
		} else if (v == mLeftBtn) {
			// Capture mode asks RenderView for the current frame, which returns through
			// onSaveFrameInfo. Otherwise the button toggles pause: rate 0.0 pauses, rate 1.0
			// resumes, and mPlayBackPause flips after each press.
			if (mLeftBtn.getText().equals(getString(R.string.capture))) {
				render.saveFrame();
			} else {
				MLog.d(mPlayBackPause);
				if (mPlayBackPause) {
					device.setPlayRate(1.0);
					mLeftBtn.setCompoundDrawablesWithIntrinsicBounds(
							getResources()
									.getDrawable(R.drawable.ca_icon_stop01),
							null, null, null);
					mLeftBtn.setText(getString(R.string.dvr_pause));
				} else {
					device.setPlayRate(0.0);
					mLeftBtn.setCompoundDrawablesWithIntrinsicBounds(
							getResources()
									.getDrawable(R.drawable.ca_icon_play01),
							null, null, null);
					mLeftBtn.setText(getString(R.string.dvr_play));

				}
				mPlayBackPause = !mPlayBackPause;
			}

		} else if (v == mRightBtn) {
			// The right button is dispatched by its current label: live returns from playback,
			// change camera opens a channel list, and split screen opens a division list.
			String curText = mRightBtn.getText().toString();

			if (curText.equals(getString(R.string.live))) {
				disconnectPlayback();
				mPlayBackStart = false;
				setLivePlayButton(false);
				mPlayBackTime.setVisibility(View.INVISIBLE);
				getActionBar().setTitle(
						"Camera "
								+ String.format("%02d", mChannel + 1).concat(
										" (" + getString(R.string.live) + ")"));

				connectLive();
			} else if (curText.equals(getString(R.string.dvr_change_camera))) {
				MLog.w("DVR==> 채널 이동");
				// The list holds the split view first, then one entry per channel. Position 0
				// returns to the split view, and position n selects channel n-1. For example, on a
				// 4-channel device there are 5 entries, and "Camera 03" at position 3 selects
				// channel 2.
				ArrayList<String> strlist = new ArrayList<String>();
				strlist.add(getString(R.string.dvr_split_screen));
				int channelCount = device.getChannelCount();
				for (int i = 0; i < channelCount; i++) {
					strlist.add("Camera " + String.format("%02d", i + 1));
				}
				MDialogListAdapter adapter = new MDialogListAdapter(this, strlist);
				new MDialogList(this).setTitle(curText).setAdapter(adapter).setMSelectedListener(new MDialogList.IMDialogListListener() {
					@Override
					public void onSelectedItem(View v, int position, String item) {
						if (position == 0) {
							getActionBar().setTitle(mDVR.getName());
							setLivePlayButton(true);
							render.setLowResMode();
							render.setRelocateChannel(mSaveDiv);
							device.startLiveStream(-1);
						} else {
							render.setSelectedChannel(position -1);
							changeCamera(position - 1);
						}
					}
				}).show();

			} else if (curText.equals(getString(R.string.dvr_split_screen))) {
				ArrayList<String> strlist = new ArrayList<String>();
				strlist.add(String.format(Locale.US,getString(R.string.dvr_division), "1"));
				strlist.add(String.format(Locale.US,getString(R.string.dvr_division), "4"));
				strlist.add(String.format(Locale.US,getString(R.string.dvr_division), "9"));
				strlist.add(String.format(Locale.US,getString(R.string.dvr_division), "16"));
				MDialogListAdapter adapter = new MDialogListAdapter(this, strlist);
				new MDialogList(this).setTitle(curText).setAdapter(adapter).setMSelectedListener(new MDialogList.IMDialogListListener() {
					@Override
					public void onSelectedItem(View v, int position, String item) {
	
						// Every choice clears mChannel first. A division of 1 shows channel 0
						// alone through changeCamera. Divisions of 4, 9 and 16 set grid levels 2,
						// 3 and 4, restart all channels and keep the level in mSaveDiv.
						mChannel = -1;
						if (item.equals(String.format(Locale.US,getString(R.string.dvr_division), "1"))) {
							render.setRelocateChannel(1);
							setLivePlayButton(false);
							changeCamera(0);
						} else if (item.equals(String.format(Locale.US,getString(R.string.dvr_division), "4"))) {
							render.setRelocateChannel(2);
							device.startLiveStream(-1);
							mSaveDiv = 2;
	
						} else if (item.equals(String.format(Locale.US,getString(R.string.dvr_division), "9"))) {
							render.setRelocateChannel(3);
							device.startLiveStream(-1);
							mSaveDiv = 3;
	
						} else if (item.equals(String.format(Locale.US,getString(R.string.dvr_division), "16"))) {
							render.setRelocateChannel(4);
							device.startLiveStream(-1);
							mSaveDiv = 4;
						} 
					}
				}).show();
			}
		}
	}

	/**
	 * Only a channel of 0 or more switches the stream to that single channel and sets the title.
	 * For example, channel 4 gives "Camera 05" with the live label. A negative value only resets
	 * mChannel.
	 */
	private void changeCamera(int channel) {
		mChannel = channel;
		if (mChannel > -1) {
			setLivePlayButton(false);
			device.startLiveStream(channel);
			getActionBar().setTitle(
					"Camera " + String.format("%02d", mChannel + 1).concat(" ("+ getString(R.string.live) + ")"));
		}

	}

	private class EventListener implements Dra2JniLib.DraEventListener {
		@Override
		public void onCbLive(long draHandle, int eventid, int result) {
			switch (eventid) {
			case Dra2JniLib.CB_DRA_CONNECT:
				app().dismissDialog();
				if (result == 0) {
					Log.d(TAG, "Live connected");
					mCheckCDT = true;
					handler.sendEmptyMessage(EVENT_CONNECT_LIVE);
				} else {
					setResult(DraActivity.FAIL);
					finish();
				}
				break;
			case Dra2JniLib.CB_DRA_EXIT:
				Log.d(TAG, "Live disconnected");
				handler.sendEmptyMessage(EVENT_DISCONNECT_LIVE);
				break;
			}
		}

		@Override
		public void onCbSearch(long draHandle, int eventid, int result) {
			switch (eventid) {
			case Dra2JniLib.CB_DRA_CONNECT:
				if (result == 0) {
					Log.d(TAG, "Search connected");
					handler.sendEmptyMessage(EVENT_CONNECT_SEARCH);
				}
				break;
			case Dra2JniLib.CB_DRA_EXIT:
				Log.d(TAG, "Search disconnected");
				handler.sendEmptyMessage(EVENT_DISCONNECT_SEARCH);
				break;
			case Dra2JniLib.CB_SEARCH_DI_END:
				Log.d(TAG, "Search DI finished");
				handler.sendEmptyMessage(EVENT_SEARCH_DI_END);
				break;
			case Dra2JniLib.CB_SEARCH_REI_END:
				Log.d(TAG, "Search REI finished");
				handler.sendEmptyMessage(EVENT_SEARCH_REI_END);
				break;
			}
		}

		@Override
		public void onCbPlay(long draHandle, int eventid, int result) {
			switch (eventid) {
			case Dra2JniLib.CB_DRA_CONNECT:
				if (result == 0) {
					Log.d(TAG, "Play connected");
					handler.sendEmptyMessage(EVENT_CONNECT_PLAY);
				}
				break;
			case Dra2JniLib.CB_DRA_EXIT:
				Log.d(TAG, "Play disconnected");
				handler.sendEmptyMessage(EVENT_DISCONNECT_PLAY);
				break;
			case Dra2JniLib.CB_PLAY_NODATA:
				// result is a bit mask of the channels whose info must be reset
				for (int i=0; i<render.getChannelCount(); i++) {
					// For example, a result of 5 (binary 101) resets channels 0 and 2; bits at or
					// above the render view's channel count are never checked.
					if (((1<<i) & result) != 0) 
						render.resetChannelInfo(i);
				}
				break;
			case Dra2JniLib.CB_PLAY_EOF:
				handler.sendEmptyMessage(EVENT_PLAY_FINISHED);
				break;
			}
		}

		@Override
		public void onLiveEvent(long draHandle, int eventType, int ch, String pip_msg) {
			// Video loss, camera off and covert events clear that channel's info in the renderer;
			// other event types are ignored. Play events are handled the same way.
			switch (eventType) {
			case Dra2JniLib.DRA_LET_VLOSS:
			case Dra2JniLib.DRA_LET_CAMOFF:
			case Dra2JniLib.DRA_LET_COVERT:
				render.resetChannelInfo(ch);
				break;
			}
		}

		@Override
		public void onPlayEvent(long draHandle, int eventType, int ch, String pip_msg) {
			switch (eventType) {
			case Dra2JniLib.DRA_LET_VLOSS:
			case Dra2JniLib.DRA_LET_CAMOFF:
			case Dra2JniLib.DRA_LET_COVERT:
				render.resetChannelInfo(ch);
				break;
			}
		}
	}

	private class StreamListener implements Dra2JniLib.DraStreamListener {
		@Override
		public void onLiveAv(long draHandle, int year, int month, int day,
				int hour, int minute, int second, int frameType, int ch,
				int width, int height) {
			// The render view is looked up again if it is null before the frame size is passed on.
			if (render == null)
				render = (RenderView) findViewById(R.id.render);
			render.setChannelYUV(ch, width, height);
		}

		@Override
		public void onPlayAv(long draHandle, int year, int month, int day,
				int hour, int minute, int second, int frameType, int ch,
				int width, int height) {
			// The time label is rebuilt only when the frame's second differs from the stored one,
			// so the UI thread gets at most one post per change. The text, zero-padded as
			// year.month.day hour:minute:second, is set through runOnUiThread because views must
			// be touched on the UI thread.
			if (playdate[5] != second) {
				final String t = String.format("%04d", year)
						+ "."
						+ String.format("%02d", month)
						+ "."
						+ String.format("%02d", day)
						+ " "
						+ String.format("%02d", hour)
						+ ":"
						+ String.format("%02d", minute)
						+ ":"
						+ String.format("%02d", second);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mPlayBackTime.setText(t);
					}
				});
			}
			// Only the time fields are stored; the date fields keep the values chosen in the
			// dialog.
			playdate[3] = hour;
			playdate[4] = minute;
			playdate[5] = second;
			render.setChannelYUV(ch, width, height);
		}
	}

	private Context mSelf;
	private Handler handler;
	public static final int CODE = 2;
	/**
	 * Result code returned when the live connect fails or the timer runs out.
	 */
	public static final int FAIL = -20180112;
	/**
	 * True while playback is paused at rate 0.0.
	 */
	private boolean mPlayBackPause = false;
	/**
	 * True from connectPlayback until the view returns to live or playback ends; it decides which
	 * session the date dialog closes.
	 */
	private boolean mPlayBackStart = false;
	/**
	 * The file name is the DVR name, then the channel plus one and "_" (or just "_" in split
	 * view), then a millisecond timestamp and ".jpg". For example, channel 1 gives the name
	 * followed by "2_". The directory is created if missing, and the name is appended directly to
	 * the media path. The bitmap is written as JPEG at quality 100, and a toast shows the name.
	 */
	private void screenShot(Bitmap bitmap) throws Exception {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String ch = mChannel != -1 ? Integer.toString(mChannel + 1).concat("_") : "_";
		String fName = mDVR.getName().concat(ch) + dateFormat.format(new Date()).concat(".jpg");

		FileOutputStream out = null;
		try {
			
			StringBuffer strFullPathName = new StringBuffer(app().getMediaPath());

			File fChk = new File(strFullPathName.toString());
			if (!fChk.isDirectory())
				fChk.mkdirs();

			strFullPathName.append(fName);

			out = new FileOutputStream(strFullPathName.toString());
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			MToast.show(mSelf, fName);

			// Sent after the write, as a media-mounted broadcast for the external storage root.
			Intent it = new Intent(Intent.ACTION_MEDIA_MOUNTED,
					Uri.parse("file://"+ Environment.getExternalStorageDirectory()));
			sendBroadcast(it);
		} catch (Exception e) {
			throw e;
		} finally {
			// The stream is closed whether or not the write succeeded.
			if (out != null)
				out.close();
		}
	}
}
