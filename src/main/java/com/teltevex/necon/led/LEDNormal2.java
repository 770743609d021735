/*
 * A fragment lets the user pick a lamp colour with a ColorPicker and switch the lamp on or off
 * with a checkbox, and sends changes to the device. On resume it registers for the
 * current-lamp-colour broadcast and, if connected, sends getLampColor; the receiver parses the
 * reported colour, moves the picker to it on the main thread and then starts a background loop.
 * Every 250 ms that loop compares the picker colour and on/off mode with what was last sent and
 * sends only when one differs. The picker and checkbox callbacks only update mCurrentIntColor and
 * mCurrentMode, which the loop reads; onPause unregisters the receiver and stops the loop.
 */
package com.teltevex.necon.led;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.MainActivity;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

import java.util.Locale;

public class LEDNormal2 extends AbstractFragment implements ColorPicker.OnColorChangedListener,
                                                            CompoundButton.OnCheckedChangeListener {

    private Button mBreathBtn;
    private ColorPicker mColorPicker;
    /**
     * Last known lamp colour as nine digits, three-digit decimal R, G and B; null until the first
     * broadcast.
     */
    private String mCurrentColor;
    /**
     * Picker colour written on the main thread and read by the sending loop.
     */
    private int mCurrentIntColor;
    /**
     * Mode at the last send; a difference from mCurrentMode forces a send even if the colour is
     * unchanged.
     */
    private int mLastMode;
    private CheckBox mLampNormal;
    private Thread mThread;
    private final int THREAD_SLEEP_TIME = 250; //mSec
    private int mCurrentMode = 1;
    /**
     * Cleared to end the loop; volatile so the loop thread sees a change made on the main thread.
     */
    private volatile boolean mThreadRunning = false;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.led_normal2, container, false);

        mColorPicker = (ColorPicker) view.findViewById(R.id.led_color_picker);
        SVBar svBar = (SVBar) view.findViewById(R.id.led_color_svbar);

        mColorPicker.addSVBar(svBar);
        mColorPicker.setShowOldCenterColor(false);

        mColorPicker.setOnColorChangedListener(this);
        mLampNormal = (CheckBox) view.findViewById(R.id.led_btn_normal);
        mLampNormal.setOnCheckedChangeListener(this);

        return view;
    }

    @Override
    public void onResume () {
        super.onResume();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.teltevex.necon.ACTION_CURRENT_LAMP_COLOR");
        // Registered here and unregistered in onPause, so broadcasts are handled only between
        // resume and pause.
        getActivity().registerReceiver(mReceiver, iFilter);

        if (app().isConnected()) {
            app().send(app().neconJNI().getLampColor());
        } else {
            app().showAlert(getActivity(), R.string.alert, R.string
                    .please_check_your_internet_connection);
            ((MainActivity) getActivity()).displayView(MainActivity.MENU_NECON);
        }
    }

    @Override
    public void onPause () {
        super.onPause();
        getActivity().unregisterReceiver(mReceiver);
        // The loop stays stopped until a new colour broadcast restarts it through
        // rePositionCursorByColor.
        stopColorSendingThread();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive (Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            if (intent.getAction().equals("com.teltevex.necon.ACTION_CURRENT_LAMP_COLOR")) {
                // Only RESULT "00" updates the mode and picker; COLOR_RGB is parsed as nine
                // digits.
                String result = extras.getString("RESULT");
                String color = extras.getString("COLOR_RGB");
                app().send(app().neconJNI().lampNormal(color));
                if (result.equals("00")) {
                    // mLastMode now equals mCurrentMode, so the loop's first pass sends only if
                    // the picker colour differs from the received one.
                    mCurrentMode = MODE_NORMAL;
                    mLastMode = mCurrentMode;

                    switch (mLastMode) {
                        case MODE_OFF:
                            mLampNormal.setChecked(false);
                            break;
                        case MODE_NORMAL:
                            mLampNormal.setChecked(true);
                            break;
                    }
                    rePositionCursorByColor(color);
                }
            }
            return;
        }
    };

    /**
     * The Handler is created on the receiver's thread, the main thread, so setColor and the loop
     * start run there after parsing on a worker.
     */
    private void rePositionCursorByColor (final String color) {
        app().showProgressDialog(getActivity(), null, true);
        final Handler handler = new Handler();
        new Thread(new Runnable() {

            @Override
            public void run () {
                mCurrentColor = color;
                // Needs three digits per channel, e.g. "255128000" gives red 255, green 128, blue
                // 0; a shorter string throws.
                int red = Integer.valueOf(color.substring(0, 3));
                int green = Integer.valueOf(color.substring(3, 6));
                int blue = Integer.valueOf(color.substring(6, 9));

                mCurrentIntColor = Color.rgb(red, green, blue);
                MLog.d("R:" + red, "G:" + green, "B:" + blue, "Int:" + mCurrentIntColor,
                              "Str:" + mCurrentColor);

                handler.post(new Runnable() {

                    @Override
                    public void run () {
                        mColorPicker.setColor(mCurrentIntColor);
                        app().dismissDialog();
                        // Started after setColor, so the loop's first comparison sees the received
                        // colour in the picker.
                        startColorSendingThread();
                    }
                });
            }
        }).start();
    }

    /**
     * The flag is set before the null check, so a still-referenced loop keeps running and no
     * second thread is created.
     */
    private void startColorSendingThread () {
        mThreadRunning = true;
        if (mThread == null) {
            mThread = new Thread(new Runnable() {

                @Override
                public void run () {
                    while (mThreadRunning) {
                        changeLEDColor();
                        try {
                            Thread.sleep(THREAD_SLEEP_TIME);
                        } catch (Exception e) {
                            //nop
                        }
                    }
                }
            });
            // an existing thread is already running; starting it again would throw
            mThread.start();
        }
    }

    /**
     * Clearing the flag ends the loop after its current pass and interrupt cuts the sleep short;
     * dropping the reference lets the next start create a fresh thread.
     */
    private void stopColorSendingThread () {
        if (mThread != null) {
            mThreadRunning = false;
            if (mThread.isAlive()) {
                mThread.interrupt();
            }
            mThread = null;
        }
    }

    public void changeLEDColor () {
        // e.g. picker colour 0xFF00FF80 becomes "000255128".
        String color = get255Color(mCurrentIntColor);

        // Off mode or an unknown colour sends every channel as zero.
        if (mCurrentColor == null || mCurrentMode == MODE_OFF) {
            color = "000000000";
        }

        // Sends only on change; since mCurrentColor and mLastMode are updated to what was sent,
        // identical passes that follow do nothing.
        if (mLastMode != mCurrentMode || !mCurrentColor.equals(color)) {
            if (app().isConnected()) {
                mCurrentColor = color;
                app().vibrator().vibrate(80);
                mLastMode = mCurrentMode;
                app().send(app().neconJNI().lamp(mCurrentMode, color));
            } else {
                // This runs on the loop thread, so the alert and screen switch are posted to the
                // main looper.
                stopColorSendingThread();
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run () {
                        app().showAlert(getActivity(), R.string.alert, R.string
                                .please_check_your_internet_connection);
                        ((MainActivity) getActivity()).displayView(MainActivity.MENU_NECON);
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        MLog.i("LED Destroyed");
    }

    /**
     * Mode codes passed to lamp() and held in mCurrentMode.
     */
    public final static int MODE_OFF = 0;
    public final static int MODE_NORMAL = 1;

    @Override
    public void onColorChanged (int color) {
        // Only stores the colour; the loop sends it on its next pass, within about 250 ms.
        mCurrentIntColor = color;
    }

    public String get255Color (int color) {
        // Keeps the low three bytes; alpha is dropped.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = (color >> 0) & 0xFF;

        // Pads each channel to three digits, the format rePositionCursorByColor parses.
        return String.format(Locale.US, "%03d%03d%03d", r, g, b);
    }


    @Override
    public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.led_btn_normal:
                if (isChecked) {
                    mCurrentMode = MODE_NORMAL;
                } else {
                    mCurrentMode = MODE_OFF;
                }
                break;
        }
    }

}
