/*
 * First step of the camera registration flow run by IPCamRegistXcam0Activity, which owns step
 * order. Cancel asks the host for the previous step. Next first calls app().disconnectNecon() and
 * then asks for the next step, so the disconnect is always issued before the flow moves on.
 */
package com.teltevex.necon.ipcam;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;

public class IPCamRegistXcam1Start extends AbstractFragment implements OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.ipcam_regist_xcam_1_start, container, false);
        ((Button) root.findViewById(R.id.ipcam_regist_xcam_1_start_cancel)).setOnClickListener(this);
        ((Button) root.findViewById(R.id.ipcam_regist_xcam_1_start_next)).setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ipcam_regist_xcam_1_start_cancel:
                ((IPCamRegistXcam0Activity) getActivity()).setPrevStep();
                break;

            case R.id.ipcam_regist_xcam_1_start_next:
                // Runs before setNextStep, so the next step starts only after this disconnect call
                // has returned.
                app().disconnectNecon();
                ((IPCamRegistXcam0Activity) getActivity()).setNextStep();
                break;

            default:
                break;
        }
    }
}
