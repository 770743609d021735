/*
 * Shows nothing of its own: when updateRemoconView runs, it leaves through the activity's back
 * handling and selects fragment -1.
 */
package com.teltevex.necon.speechrecognition;

import android.app.Activity;
import android.os.Bundle;

import com.teltevex.necon.remocon.RemoconSensor;
import com.teltevex.necon.util.MLog;

public class STTRemoconUpdateFragment extends RemoconSensor {
    public STTActivity mAct = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    protected void updateRemoconView() {
        super.updateRemoconView();
        MLog.w("==> updateRemoconView()");

        // Back press first, then fragment -1; mAct must already have been set by onAttach.
        mAct.onBackPressed();
        mAct.selectFragment(-1);


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mAct = (STTActivity) activity;

    }
}
