/*
 * First step of the flow hosted by IPCamRegistLan0Activity. It inflates the start layout, swaps in
 * a WPS image and description when the host's mode is "WPS", and wires its buttons: cancel calls
 * setPrevStep, and next calls disconnectNecon followed by setNextStep on the host.
 */
package com.teltevex.necon.ipcam;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;

public class IPCamRegistLan1Start extends AbstractFragment implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.ipcam_regist_lan_1_start,container,false);

        ((Button)root.findViewById(R.id.ipcam_regist_start_1_cancel)).setOnClickListener(this);
        ((Button)root.findViewById(R.id.ipcam_regist_start_1_next)).setOnClickListener(this);

        // The mode comes from the host's MODE intent extra, so this fragment must be attached to
        // IPCamRegistLan0Activity for the cast to succeed.
        String currentMode = ((IPCamRegistLan0Activity)getActivity()).getCurrentMode();

        // Only the exact string "WPS" changes the content; any other mode keeps the image and text
        // defined in the layout.
        if(currentMode.equals("WPS")){
            ((ImageView)root.findViewById(R.id.ipcam_regist_start_1_img)).setImageResource(R.drawable.set_img_04);
            ((TextView)root.findViewById(R.id.ipcam_regist_start_1_txt)).setText(R.string.ipcam_regist_wps_desc);
        }

        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ipcam_regist_start_1_cancel:{
                ((IPCamRegistLan0Activity) getActivity()).setPrevStep();
            }break;
            case R.id.ipcam_regist_start_1_next:{
                // The disconnect is issued before setNextStep, in the same order as on the Ezcam
                // start screen.
                app().disconnectNecon();
                ((IPCamRegistLan0Activity) getActivity()).setNextStep();
            }break;
        }
    }
}
