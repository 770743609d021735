/*
 * First screen of the Ezcam registration flow. It inflates its layout and wires two buttons:
 * cancel calls setPrevStep and next calls setNextStep on the host IPCamRegistEzcam0Activity. The
 * fragment must be attached to that activity, because getActivity() is cast to it.
 */
package com.teltevex.necon.ipcam;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;

public class IPCamRegistEzcam1Start extends AbstractFragment implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.ipcam_regist_ezcam_1_start, container, false);

        root.findViewById(R.id.ipcam_regist_ezcam_1_start_cancel).setOnClickListener(this);
        root.findViewById(R.id.ipcam_regist_ezcam_1_start_next).setOnClickListener(this);

        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ipcam_regist_ezcam_1_start_cancel:{
                ((IPCamRegistEzcam0Activity)getActivity()).setPrevStep();
            }break;
            case R.id.ipcam_regist_ezcam_1_start_next:{
                // On next, app().disconnectNecon() runs before setNextStep, so the disconnect is
                // issued before the following step is shown.
                app().disconnectNecon();
                ((IPCamRegistEzcam0Activity)getActivity()).setNextStep();
            }break;
        }
    }
}
