/*
 * Remote-control pad for a recliner sofa with a left and a right side, each with four buttons:
 * auto open, open, close and auto close. Each button sends a hex key code through sensorDataSend
 * to the app's connection. Touch and long-click listeners feed makeRunCommand, which keeps a
 * single pending Runnable on mEventHandler. A tap sends the code once, a held open or close button
 * repeats it every 500 ms, and releasing that button sends its paired stop code. isEventBlocked
 * uses a per-sensor timestamp kept in the app preferences to refuse commands for firmwareSec
 * seconds after an auto command.
 */
package com.teltevex.necon.remocon;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("ClickableViewAccessibility")
public class RemoconPad15ReclinerSofa extends RemoconPad implements View.OnTouchListener, View.OnLongClickListener {

	/**
	 * Length in seconds of the window after an accepted auto command during which isEventBlocked
	 * refuses further commands.
	 */
	private static final int firmwareSec = 8;

	private int mBlockTime = 0;

	private RemoconImageButton mBtnLeftOpenAuto, mBtnLeftOpen, mBtnLeftClose, mBtnLeftCloseAuto,
							   mBtnRightOpenAuto, mBtnRightOpen, mBtnRightClose, mBtnRightCloseAuto;
	/**
	 * mSensorTag is the preferences key for the last auto-command time: the sensor id followed by
	 * this class's simple name, so each sensor keeps its own timestamp.
	 */
	private String mSensorID, mSensorTag;

    private Handler mEventHandler;
    /**
     * The only pending command: makeRunCommand cancels it before scheduling a new one, so at most
     * one send or repeat loop is queued on mEventHandler.
     */
    private Runnable mRunner;

	/**
	 * Set by onLongClick and cleared on release or when the view is destroyed; while it is true
	 * the posted runnable re-posts itself every 500 ms.
	 */
	private boolean mIsLongEvent = false;
	
	public static RemoconPad15ReclinerSofa newInstance(int rid, String name, int did) {
		RemoconPad15ReclinerSofa pad = new RemoconPad15ReclinerSofa();
		
		Bundle bundle = new Bundle();
		bundle.putInt("RID", rid);
		bundle.putString("NAME", name);
		bundle.putInt("RDID", did);
		pad.setArguments(bundle);
		
		return pad;
	}

	/**
	 * Same as the three-argument factory, plus an SID string stored under the "SID" key.
	 */
	public static RemoconPad15ReclinerSofa newInstance(int rid, String name, int did, String sid) {
		RemoconPad15ReclinerSofa pad = new RemoconPad15ReclinerSofa();

		Bundle bundle = new Bundle();
		bundle.putInt("RID", rid);
		bundle.putString("NAME", name);
		bundle.putInt("RDID", did);
		bundle.putString("SID", sid);
		pad.setArguments(bundle);

		return pad;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Left empty because this pad wires its own eight buttons in addButtonAction instead of
		// going through a list of ids.
		BUTTONS = new int[] {};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only device ids above 100000 get a sensor id; onResume and onPause use the same test, so
		// receiver registration and unregistration stay paired.
		if(mDID > 100000) {
			setSensorID(app().remoconManager().getSensorRemoteTag(mRID));
		}

		onSetButtonsView(inflater, container, savedInstanceState, R.layout.remocon_15_recliner_sofa);

        // Created once and kept when the view is re-created; makeRunCommand and the repeating
        // runnable both post to it.
        if(mEventHandler == null) {
            mEventHandler = new Handler();
        }

        getArguments().get("SID");

		return mRootView;
	}

	private void setSensorID(String sensorId) {
		this.mSensorID = sensorId;
		mSensorTag = sensorId + this.getClass().getSimpleName();
	}

	@Override
	protected void addButtonAction() {
		super.addButtonAction();

		mBtnLeftOpenAuto = (RemoconImageButton) mRootView.findViewById(R.id.btn_rc_left_open_auto);
		mBtnLeftOpen = (RemoconImageButton) mRootView.findViewById(R.id.btn_rc_left_open);
		mBtnLeftClose = (RemoconImageButton) mRootView.findViewById(R.id.btn_rc_left_close);
		mBtnLeftCloseAuto = (RemoconImageButton) mRootView.findViewById(R.id.btn_rc_left_close_auto);

		// Auto buttons get only a touch listener: a press sends one command, and there is no
		// repeat and no stop code on release.
		mBtnLeftOpenAuto.setOnTouchListener(this);
		// Open and close buttons get both listeners: the touch listener sends once on press and a
		// stop code on release, and the long click starts the repeat.
		mBtnLeftOpen.setOnLongClickListener(this);
		mBtnLeftOpen.setOnTouchListener(this);
		mBtnLeftClose.setOnLongClickListener(this);
		mBtnLeftClose.setOnTouchListener(this);
		mBtnLeftCloseAuto.setOnTouchListener(this);

		mBtnRightOpenAuto = (RemoconImageButton) mRootView.findViewById(R.id.btn_rc_right_open_auto);
		mBtnRightOpen = (RemoconImageButton) mRootView.findViewById(R.id.btn_rc_right_open);
		mBtnRightClose = (RemoconImageButton) mRootView.findViewById(R.id.btn_rc_right_close);
		mBtnRightCloseAuto = (RemoconImageButton) mRootView.findViewById(R.id.btn_rc_right_close_auto);

		mBtnRightOpenAuto.setOnTouchListener(this);
		mBtnRightOpen.setOnLongClickListener(this);
		mBtnRightOpen.setOnTouchListener(this);
		mBtnRightClose.setOnLongClickListener(this);
		mBtnRightClose.setOnTouchListener(this);
		mBtnRightCloseAuto.setOnTouchListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if(mDID > 100000) {
			getActivity().registerReceiver(mReceiver, new IntentFilter("com.teltevex.necon.ACTION_CHERISH_RECLINER_SOFA"));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if(mDID > 100000) {
			getActivity().unregisterReceiver(mReceiver);
		}
	}

	@Override
	public void onDestroyView() {
		// Cancels a pending send or repeat loop so it cannot run after the view is gone, and
		// clears the flag so a new view starts without repeating.
		if(mEventHandler != null && mRunner != null) {
			mEventHandler.removeCallbacks(mRunner);
		}
		mIsLongEvent = false;

		super.onDestroyView();
	}
	
	protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	// Auto commands are blocked while the sofa is still moving (firmwareSec seconds since the last auto command)
	private boolean isEventBlocked(boolean isLong) {
		// The stored value is in seconds since the epoch; the default of 0 means no auto command
		// has been recorded under this tag.
		int time = app().prefs().get(mSensorTag, 0);
		int curTime = Integer.valueOf(String.valueOf(System.currentTimeMillis()/1000));
		int interval = curTime - time;

		// Example with a stored time of 1000: at 1005 the interval is 5, so both branches block;
		// at 1008 an auto command is still blocked (8 is not above 8) while an open or close
		// command passes (8 is not below 8); at 1009 both pass, and the auto branch stores 1009.
		if(isLong) {
			if(time == 0 || interval > firmwareSec) {
				app().prefs().put(mSensorTag, curTime);
				return false;
			}

			return true;
		} else {
			if(interval < firmwareSec) {
				return true;
			}

			return false;
		}
	}

    private void makeRunCommand(String message, String key) {
        makeRunCommand(message, key, false);
    }

    private void makeRunCommand(String message, String key, boolean isLong) {
        makeRunCommand(message, key, isLong, 0);
    }

    /**
     * Replaces any pending runner with one that runs after delayMillis. When it runs, it either
     * shows the operating toast or sends the key. The block check happens when the runner runs,
     * not when the button is pressed.
     */
    private void makeRunCommand(final String message, final String key, final boolean isLong, long delayMillis) {
        if(mRunner != null) {
            mEventHandler.removeCallbacks(mRunner);
        }

        mRunner = new Runnable() {
            @Override
            public void run() {
                if (isEventBlocked(isLong)) {
                    app().showToast(getActivity(), getString(R.string.recliner_sofa_is_operating));
                } else {
                    sensorDataSend(key);

                    // The flag is checked again after every send, so clearing it on release ends
                    // the loop at the next tick; each repeat also passes through isEventBlocked
                    // again.
                    if (mIsLongEvent) {
                        mEventHandler.postDelayed(this, 500);
                    }
                }
            }
        };

        mEventHandler.postDelayed(mRunner, delayMillis);
    }
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// For open and close buttons this first send happens at press time with no delay; if the
		// press is held, onLongClick later replaces it with the repeating runner.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			if(v == mBtnLeftOpenAuto) {
                makeRunCommand("좌측 자동 펴기", "04", true);
			} else if (v == mBtnLeftOpen) {
                makeRunCommand("좌측 펴기", "00");
			} else if(v == mBtnLeftClose) {
                makeRunCommand("좌측 닫기", "02");
			} else if(v == mBtnLeftCloseAuto) {
                makeRunCommand("좌측 자동 닫기", "05", true);
			} else if(v == mBtnRightOpenAuto) {
                makeRunCommand("우측 자동 펴기", "0A", true);
			} else if(v == mBtnRightOpen) {
                makeRunCommand("우측 펴기", "06");
			} else if(v == mBtnRightClose) {
                makeRunCommand("우측 닫기", "08");
			} else if(v == mBtnRightCloseAuto) {
                makeRunCommand("우측 자동 닫기", "0B", true);
			}
		}
		// Release clears the repeat flag first and then replaces the pending runner with the
		// matching stop code 200 ms later; for example, holding left open sends "00" repeatedly
		// and releasing sends "01".
		if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mIsLongEvent = false;

			if(v == mBtnLeftOpen) {
                makeRunCommand("좌측 펴기 정지", "01", false, 200);
			} else if(v == mBtnLeftClose) {
                makeRunCommand("좌측 닫기 정지", "03", false, 200);
			} else if(v == mBtnRightOpen) {
                makeRunCommand("우측 펴기 정지", "07", false, 200);
			} else if(v == mBtnRightClose) {
                makeRunCommand("우측 닫기 정지", "09", false, 200);
			}
		}
		
		// Returning false leaves the event to the view's own touch handling, which is what lets
		// long-press detection reach onLongClick.
		return false;
	}

	@Override
	public boolean onLongClick(View v) {
        // Set before scheduling, so the new runner keeps re-posting itself every 500 ms after each
        // send.
        mIsLongEvent = true;

		if(v == mBtnLeftOpen) {
            makeRunCommand("좌측 펴기 반복", "00");
        } else if(v == mBtnLeftClose) {
            makeRunCommand("좌측 닫기 반복", "02");
        } else if(v == mBtnRightOpen) {
            makeRunCommand("우측 펴기 반복", "06");
        } else if(v == mBtnRightClose) {
            makeRunCommand("우측 닫기 반복", "08");
        }

		// Returning true consumes the long click, so no click is delivered when the finger lifts.
		return true;
	}

	@Override
	protected void sensorDataSend(String key) {
        app().vibrator().vibrate(100);

        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(System.currentTimeMillis()));
        MLog.i("value ==> " + key + " time : " + time);

		// When there is no connection, the key is not sent here; the call only asks the app to
		// connect.
		if(app().isConnected()) {
			app().send(app().neconJNI().reclinerSofa(mSensorID, key, mUID));
		} else {
			app().connectNecon(getActivity());
		}
	}

}
