/*
 * Turns presses on a motion bed remote pad into two-character command codes and sends each one
 * through sensorDataSend, which vibrates and then either sends a motion bed packet built from
 * mSensorID, the code and mUID or, when offline, starts a connection. Up buttons, leg down and the
 * presets send a start code on press and a stop code 200 ms after release. Head-down and both-down
 * run a small state machine in downButtonOtherOptions whose flags, counter and start time persist
 * between touch events. One of them held alone sends its start code after several move events;
 * both held together past 3 seconds open a dialog to save memory A or B or reset. A broadcast
 * receiver is registered in onResume and unregistered in onPause under the same mDID check.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.teltevex.necon.views.MDialogAlert;
import com.teltevex.necon.views.MDialogList;
import com.teltevex.necon.views.MDialogListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@SuppressLint("ClickableViewAccessibility") public class RemoconPad14MotionBed extends RemoconPad implements View.OnClickListener, View.OnTouchListener {

    private RemoconButton mBtnHelp;//help버튼
    private RemoconImageButton mBtnHeadUp;//머리 up
    private RemoconImageButton mBtnHeadDown;
    private RemoconImageButton mBtnLegUp;
    private RemoconImageButton mBtnLegDown;
    private RemoconImageButton mBtnAllUp;//두다 up
    private RemoconImageButton mBtnAllDown;
    private RemoconImageButton mBtnANTI;//자세
    private RemoconImageButton mBtnZG;
    private RemoconImageButton mBtnFLAT;
    private RemoconImageButton mBtnLight;//침대조명
    private RemoconImageButton mBtnMemoryA;
    private RemoconImageButton mBtnMemoryB;

    /**
     * True means the next light tap sends "11" and shows the off icon; each tap flips it.
     */
    private boolean mBtnLightChek = true; //침대 라이트

    //down버튼 눌렀을 때
    private boolean mOSecElapsed = true;
    /**
     * Set while the head-down button is held; together with mOAllDown it lets the 3-second timer
     * start.
     */
    private boolean mOHeadDown = false;
    private boolean mOAllDown = false;
    /**
     * Zero means the both-buttons timer is not running; it is set once both down buttons are held
     * and neither down code has been sent.
     */
    private long mOStartTime = 0;
    /**
     * Counts move events while one down button is held; the start code goes out only after it
     * passes 5.
     */
    private int mOCnt = 0;
    /**
     * True means "02" has not been sent during this press; false tells the release handler to send
     * the "03" stop code.
     */
    private boolean mOHeadSendChk = true;
    private boolean mOAllSendChk = true;

    /**
     * Assigned only when mDID exceeds 100000; otherwise it stays null and is passed as is into
     * every command packet.
     */
    private String mSensorID;

    /**
     * Packs the id, name and rdid into the argument bundle; unlike the four-argument overload, no
     * SID key is written.
     */
    public static RemoconPad14MotionBed newInstance(int rid, String rname, int rdid) {
        RemoconPad14MotionBed fragment = new RemoconPad14MotionBed();
        Bundle b = new Bundle();
        b.putInt("RID", rid);
        b.putString("NAME", rname);
        b.putInt("RDID", rdid);
        fragment.setArguments(b);
        return fragment;
    }

    public static RemoconPad14MotionBed newInstance(int rid, String rname, int rdid, String rsid) {
        RemoconPad14MotionBed fragment = new RemoconPad14MotionBed();
        Bundle b = new Bundle();
        b.putInt("RID", rid);
        b.putString("NAME", rname);
        b.putInt("RDID", rdid);
        b.putString("SID", rsid);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Left empty, since this pad finds and wires its own buttons in addButtonAction.
        BUTTONS = new int[]{};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Same threshold that gates receiver registration; only then is the sensor tag looked up
        // by mRID.
        if (mDID > 100000) {
            setSensorID(app().remoconManager().getSensorRemoteTag(mRID));
        }

        onSetButtonsView(inflater, container, savedInstanceState, R.layout.remocon_14_motion_bed);

        return mRootView;
    }

    private void setSensorID(String sid) {
        mSensorID = sid;
    }

    /**
     * Movement buttons get touch listeners because they need both press and release; presets,
     * memory and light act on a single click.
     */
    @Override
    protected void addButtonAction() {
        super.addButtonAction();

        //헬프
        mBtnHelp = (RemoconButton) mRootView.findViewById(R.id.remocon_motion_bed_button_help);
        mBtnHelp.setOnClickListener(this);

        //A,B,C,D,E
        mBtnHeadUp = (RemoconImageButton) mRootView.findViewById(R.id.remocon_motion_bed_button_up_head);
        mBtnLegUp = (RemoconImageButton) mRootView.findViewById(R.id.remocon_motion_bed_button_up_leg);
        mBtnAllUp = (RemoconImageButton) mRootView.findViewById(R.id.remocon_motion_bed_button_up_head_leg);
        mBtnHeadUp.setOnTouchListener(this);
        mBtnLegUp.setOnTouchListener(this);
        mBtnAllUp.setOnTouchListener(this);

        mBtnHeadDown = (RemoconImageButton) mRootView.findViewById(R.id.remocon_motion_bed_button_down_head);
        mBtnLegDown = (RemoconImageButton) mRootView.findViewById(R.id.remocon_motion_bed_button_down_leg);
        mBtnAllDown = (RemoconImageButton) mRootView.findViewById(R.id.remocon_motion_bed_button_down_head_leg);
        mBtnHeadDown.setOnTouchListener(this);
        mBtnLegDown.setOnTouchListener(this);
        mBtnAllDown.setOnTouchListener(this);

        //zero gravity ,flat
        mBtnZG = (RemoconImageButton) mRootView.findViewById(R.id.remocon_motion_bed_button_zg);
        mBtnFLAT = (RemoconImageButton) mRootView.findViewById(R.id.remocon_motion_bed_button_flat);
        mBtnZG.setOnClickListener(this);
        mBtnFLAT.setOnClickListener(this);


        //메모리 모드
        mBtnMemoryA = (RemoconImageButton) mRootView.findViewById(R.id.remocon_motion_bed_button_memory_a);
        mBtnMemoryB = (RemoconImageButton) mRootView.findViewById(R.id.remocon_motion_bed_button_memory_b);

        mBtnLight = (RemoconImageButton) mRootView.findViewById(R.id.remocon_motion_bed_button_light);
        mBtnMemoryA.setOnClickListener(this);
        mBtnMemoryB.setOnClickListener(this);
        mBtnLight.setOnClickListener(this);

        // The save/reset test row starts hidden; the help dialog can reveal it.
        testButton(View.GONE);
    }

    /**
     * Sets the test row's visibility and wires its buttons to the same codes as the memory dialog:
     * "10" saves A, "14" saves B, "15" resets.
     */
    private void testButton(int type){

        mRootView.findViewById(R.id.remocon_motion_bed_button_test_layout).setVisibility(type);

        // Labels come from filling the save template with each memory slot's name.
        String resaveMemoryA = String.format(Locale.US, getString(R.string.motion_bed_param1_save), getString(R.string.schedule_remote_motionbed_memory_a));
        String resaveMemoryB = String.format(Locale.US, getString(R.string.motion_bed_param1_save), getString(R.string.schedule_remote_motionbed_memory_b));


        ((RemoconButton) mRootView.findViewById(R.id.remocon_motion_bed_button_memory_a_save)).setText(resaveMemoryA);
        ((RemoconButton) mRootView.findViewById(R.id.remocon_motion_bed_button_memory_b_save)).setText(resaveMemoryB);

        ((RemoconButton) mRootView.findViewById(R.id.remocon_motion_bed_button_memory_a_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sensorDataSend("10");
            }
        });

        ((RemoconButton) mRootView.findViewById(R.id.remocon_motion_bed_button_reset)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sensorDataSend("15");
            }
        });

        ((RemoconButton) mRootView.findViewById(R.id.remocon_motion_bed_button_memory_b_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sensorDataSend("14");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration and onPause's unregistration test the same condition, so a pause never
        // unregisters a receiver that was not registered while mDID is unchanged.
        if (mDID > 100000) {
            getActivity().registerReceiver(mReceiver, new IntentFilter("com.teltevex.necon.ACTION_CHERISH_MOTION_BED"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mDID > 100000) {
            getActivity().unregisterReceiver(mReceiver);
        }
    }

    protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    @SuppressLint("NewApi")
    public void onClick(View v) {

        MLog.w("onClick v : " + v.getId());
        //버튼 비활성화 판단
        if (v.getAlpha() == BUTTON_DISABLE_ALPHA) {
            ButtonStateStting(true);
            return;
        }

        // Presets send one code per click, with no stop code.
        if (v == mBtnZG) sensorDataSend("0C");
        else if (v == mBtnFLAT) sensorDataSend("0D");
        else if (v == mBtnANTI) sensorDataSend("0E");
        else if (v == mBtnMemoryA) {
            // A disabled zero gravity button marks save mode: the tap stores memory A with "10"
            // and re-enables the pad; otherwise "0F" recalls it.
            if (mBtnZG.getAlpha() == BUTTON_DISABLE_ALPHA) {
                sensorDataSend("10");//저장 10
                ButtonStateStting(true); //버튼 활성화시켜줌
            } else {
                sensorDataSend("0F");
            }
        } else if (v == mBtnMemoryB) {
            // Same pattern for memory B: "14" saves, "13" recalls.
            if (mBtnZG.getAlpha() == BUTTON_DISABLE_ALPHA) {
                sensorDataSend("14"); //저장
                ButtonStateStting(true); //버튼 활성화시켜줌
            } else {
                sensorDataSend("13");
            }
        } else if (v == mBtnLight) {
            // The icon shows the state the bed switches to, so sending "11" shows the off image
            // and "12" the on image.
            if (mBtnLightChek) {
                sensorDataSend("11");
                mBtnLight.setImageResource(R.drawable.re_motion_bed_under_bed_light_off);
            } else {
                sensorDataSend("12");
                mBtnLight.setImageResource(R.drawable.re_motion_bed_under_bed_light_on);
            }
            mBtnLightChek = mBtnLightChek ? false : true;
        } else if (v == mBtnHelp) {
            helpDialog();
        }
    }

    //down 눌렀을 때 동작하는 놈들
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        //down버튼 다른 버튼들과 다르다.
        if (v == mBtnHeadDown || v == mBtnAllDown) {//다운 버튼 눌렀을 때 다른 동작
            // Head-down and both-down go through their own state machine, which does its own
            // disabled check on press.
            downButtonOtherOptions(v, event);
        } else {
            //버튼 비활성화 판단
            if (v.getAlpha() == BUTTON_DISABLE_ALPHA) {
                ButtonStateStting(true);
                return false;
            }

            switch (event.getAction()) {
                // Press sends the start code, e.g. head up sends "00".
                case MotionEvent.ACTION_DOWN:
                    if (v == mBtnHeadUp) sensorDataSend("00");
                    else if (v == mBtnLegUp) sensorDataSend("04");
                    else if (v == mBtnAllUp) sensorDataSend("08");
                    else if (v == mBtnLegDown) sensorDataSend("06");
                    break;
                // Release and cancel both send the matching stop code 200 ms later, e.g. head up
                // sends "01", so a cancelled gesture still stops the motor.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (v == mBtnHeadUp) sensorDataSendDelay("01");
                    else if (v == mBtnLegUp) sensorDataSendDelay("05");
                    else if (v == mBtnAllUp) sensorDataSendDelay("09");
                    else if (v == mBtnLegDown) sensorDataSendDelay("07");
                    break;
            }
        }
        return false;
    }

    //down button 눌렀을 때 하는 행동들
    private void downButtonOtherOptions(View v, MotionEvent event) {

        // Hold time in milliseconds after which holding both down buttons opens the memory dialog.
        int ds = 3000;//만약 3초 넘으면, 메모리 모드

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //버튼 비활성화 판단
                if (v.getAlpha() == BUTTON_DISABLE_ALPHA) {
                    // Resetting the send checks here keeps a later release from sending a stop
                    // code for a press that sent nothing.
                    mOHeadSendChk = true;
                    mOAllSendChk = true;
                    ButtonStateStting(true);
                    return;
                }
                if (v == mBtnHeadDown) mOHeadDown = true;
                else if (v == mBtnAllDown) mOAllDown = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Elapsed time reads 0 while the timer is not running, so the 3-second branch
                // cannot fire before both buttons are held.
                long mToT = mOStartTime == 0 ? 0 : System.currentTimeMillis() - mOStartTime;
                // Example: timer set at t, a move at t+3001 opens the dialog once; clearing
                // mOSecElapsed blocks repeats until a release sets it again.
                if (mToT > ds && mOSecElapsed) {
                    MLog.d("==>3초 지남");
                    twoBtn3secElapsedDialog();
                    app().vibrator().vibrate(100);

                    mOHeadDown = false;//초기화
                    mOAllDown = false;
                    mOCnt = 0;
                    mOSecElapsed = false;
                    mOStartTime = 0;//시작시간 초기화
                    mOCnt = 0;//초기화
                } else if (mOStartTime == 0 && mOSecElapsed) {
                    //한쪽 down 버튼만 누르고 있을 때 몇 번의 move 후 한 번 보냄
                    if (mOCnt > 5) {
                        mOCnt = 0;//초기화
                        if (mOHeadDown && !mOAllDown && mOHeadSendChk) {//한번만 보냄.
                            sensorDataSend("02");
                            mOHeadSendChk = false;
                        } else if (!mOHeadDown && mOAllDown && mOAllSendChk) {
                            sensorDataSend("0A");
                            mOAllSendChk = false;
                        }
                    } else mOCnt++;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release clears the timer, counter and elapsed flag so the next press starts
                // fresh.
                MLog.i("==>초기화");
                mOSecElapsed = true;
                mOStartTime = 0;

                mOCnt = 0;//초기화

                if (v == mBtnHeadDown) {
                    mOHeadDown = false;
                    // If the start code went out, the stop code follows after 200 ms; if not,
                    // fakeSend gives feedback without sending anything.
                    if (!mOHeadSendChk) {//한번만 보내는 부분.
                        mOHeadSendChk = true;
                        sensorDataSendDelay("03");
                    } else fakeSend();
                } else if (v == mBtnAllDown) {
                    mOAllDown = false;
                    if (!mOAllSendChk) {
                        mOAllSendChk = true;
                        sensorDataSendDelay("0B");
                    } else fakeSend();
                }
                break;
        }

        //둘다 눌렀을 때의 동작
        if (mOHeadDown && mOAllDown) {
            if (mOStartTime == 0 && mOHeadSendChk && mOAllSendChk) {
                mOStartTime = System.currentTimeMillis();
                MLog.i("둘다 눌리고 다운 센드 보낸적이 없음" + mOStartTime);
            }
        }
    }

    /**
     * Shows the two down-button icons joined by a plus as a picture of the memory-mode gesture,
     * with the memory-mode text below.
     */
    @SuppressLint("NewApi") private void helpDialog() {

        String title = getString(R.string.help);
        String con = getString(R.string.motion_bed_memory_mode);

        RemoconImageButton mBtnHead;
        TextView mPlus;
        RemoconImageButton mBtnOther;


        mPlus = new TextView(getActivity());
        mPlus.setText("  +  ");
        mPlus.setTextSize(30f);
        mPlus.setPadding(0, 15, 0, 15);

        mBtnHead = new RemoconImageButton(getActivity());
        mBtnHead.setBackgroundResource(R.drawable.remocon_tv_no);
        mBtnHead.setImageResource(R.drawable.re_motion_bed_head_down);

        mBtnOther = new RemoconImageButton(getActivity());//다른 모드 두번째
        mBtnOther.setBackgroundResource(R.drawable.remocon_tv_no);
        mBtnOther.setImageResource(R.drawable.re_motion_bed_union_down);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.addView(mBtnHead);
        layout.addView(mPlus);
        layout.addView(mBtnOther);
        layout.setPadding(0, 60, 0, 10);


        new MDialogAlert(getActivity())
                .setAddLayout(layout)
                .setTitle(title)
                .setDescription(con)
                .show();


        // The head icon counts clicks in eastEgg: clicks 1 to 100 raise it to 100, the 101st shows
        // the test row and resets the count.
        mBtnHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (eastEgg == 100) {
                    testButton(View.VISIBLE);
                    eastEgg = 0;
                } else {
                    eastEgg++;
                }
            }
        });

        // The second icon hides the test row and restarts the click count.
        mBtnOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testButton(View.GONE);
                eastEgg = 0;
            }
        });
    }

    /**
     * Kept as a field, so the count survives closing and reopening the help dialog.
     */
    private int eastEgg = 0;

    //down버튼 3초 이상 눌렀을 때
    private void twoBtn3secElapsedDialog() {

        // Titles the dialog with mRname.
        String title = mRname;

        ArrayList<String> mDesList = new ArrayList<>();

        String a = String.format(Locale.US, getString(R.string.motion_bed_param1_save), getString(R.string.schedule_remote_motionbed_memory_a));
        String b = String.format(Locale.US, getString(R.string.motion_bed_param1_save), getString(R.string.schedule_remote_motionbed_memory_b));
        String reset = getString(R.string.motion_bed_memory_reset);

        mDesList.add(a);
        mDesList.add(b);
        mDesList.add(reset);

        MDialogListAdapter adapter = new MDialogListAdapter(getActivity(), mDesList);

        new MDialogList(getActivity())
                .setTitle(title)
                .setAdapter(adapter)
                .setMSelectedListener(new MDialogList.IMDialogListListener() {
                    @Override
                    public void onSelectedItem(View view, int position, String msg) {

                        // Positions follow the order items were added: 0 saves A ("10"), 1 saves B
                        // ("14"), 2 resets ("15").
                        switch (position) {
                            case 0:
                                sensorDataSend("10");
                                break;
                            case 1:
                                sensorDataSend("14");
                                break;
                            case 2:
                                sensorDataSend("15");
                                break;
                        }
                    }
                }).show();
    }

    //해당 버튼 선택됨, 비활성화 // true 일 때만 활성화됨
    private void ButtonStateStting(boolean s) {
        // The alpha written here is the value onClick and onTouch compare with
        // BUTTON_DISABLE_ALPHA to decide whether a button is disabled.
        float buSt = s ? BUTTON_ENABLE_ALPHA : BUTTON_DISABLE_ALPHA;

        //down버튼 빼고
        RemoconImageButton[] buttons = {mBtnHeadUp, mBtnLegUp, mBtnAllUp, mBtnLegDown, mBtnZG, mBtnFLAT, mBtnANTI, mBtnLight};
        for (RemoconImageButton btn : buttons) {
            btn.setAlpha(buSt);
        }
        mBtnHeadDown.setAlpha(buSt);
        mBtnAllDown.setAlpha(buSt);
    }


    //3초 이내에 손 땐 버튼 -> fake send
    private void fakeSend() {
        // Gives two 100 ms vibrations 200 ms apart without sending a command, marking a down press
        // released before its start code was sent.
        MLog.i("fakeSend ==> ");
        app().vibrator().vibrate(100);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                app().vibrator().vibrate(100);
            }
        }, 200);
    }

    private void sensorDataSendDelay(final String value) {
        // The 200 ms delay spaces a stop code after its start code; the Handler posts to the
        // looper of the calling thread, which for touch events is the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sensorDataSend(value);
            }
        }, 200);// 0.2초 후에 실행합니다.
    }

    @Override
    protected void sensorDataSend(String command) {

        // Every command vibrates, including those that end up dropped because there is no
        // connection.
        app().vibrator().vibrate(100);
        MLog.i("value ==> " + command + " time : " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(System.currentTimeMillis())));
        // When offline the command is not queued; only a connection attempt starts, so the user
        // must press again.
        if (app().isConnected()) {
            app().send(app().neconJNI().cherishMotionBed(mSensorID, command, mUID));
        } else {
            app().connectNecon(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
