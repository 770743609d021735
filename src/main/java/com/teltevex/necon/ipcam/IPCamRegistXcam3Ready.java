/*
 * Step where the user gets the camera ready. One layout holds two panels: a ready panel and a
 * reset-instructions panel. Next and QR code both advance, but they call setSmartWiFiwork with
 * true and false respectively, recording which setup method later steps use. Reset swaps to the
 * reset panel. Its back button and the hardware back key, routed here through onBack, return to
 * the ready panel. From the ready panel, back goes to the previous step.
 */
package com.teltevex.necon.ipcam;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.ipcam.IPCamRegistXcam0Activity.onKeyBackPressedListener;

public class IPCamRegistXcam3Ready extends AbstractFragment implements OnClickListener, onKeyBackPressedListener {

    /**
     * After layoutSelect runs, exactly one of these panels is visible.
     */
    LinearLayout mReady, mReset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ((IPCamRegistXcam0Activity) getActivity()).setOnKeyBackPressedListener(this);

        View root = inflater.inflate(R.layout.ipcam_regist_xcam_3_0_ready, container, false);
        mReady = (LinearLayout) root.findViewById(R.id.xcam_ready);
        mReset = (LinearLayout) root.findViewById(R.id.xcam_reset);

        ((Button) mReset.findViewById(R.id.ipcam_regist_xcam_3_1_back)).setOnClickListener(this);
        ((Button) root.findViewById(R.id.ipcam_regist_xcam_3_0_back)).setOnClickListener(this);
        ((Button) root.findViewById(R.id.ipcam_regist_xcam_3_0_next)).setOnClickListener(this);
        ((Button) root.findViewById(R.id.ipcam_regist_xcam_3_0_reset)).setOnClickListener(this);
        ((Button) root.findViewById(R.id.ipcam_regist_xcam_3_0_qrcode)).setOnClickListener(this);

        return root;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ipcam_regist_xcam_3_0_back:
                ((IPCamRegistXcam0Activity) getActivity()).setPrevStep();
                break;
            case R.id.ipcam_regist_xcam_3_0_next:
                ((IPCamRegistXcam0Activity) getActivity()).setSmartWiFiwork(true);
                ((IPCamRegistXcam0Activity) getActivity()).setNextStep();
                break;
            case R.id.ipcam_regist_xcam_3_0_reset:
                layoutSelect(mReset, true);
                break;
            case R.id.ipcam_regist_xcam_3_1_back:
                layoutSelect(mReady, false);
                break;
            case R.id.ipcam_regist_xcam_3_0_qrcode:
                ((IPCamRegistXcam0Activity) getActivity()).setSmartWiFiwork(false);
                ((IPCamRegistXcam0Activity) getActivity()).setNextStep();
                break;
            default:
                break;
        }
    }


    @Override
    public void onBack() {
        // A visible reset panel means back only returns to the ready panel, not to the previous
        // step.
        if (mReset.getVisibility() == View.VISIBLE) {
            layoutSelect(mReady, false);
        } else {
            ((IPCamRegistXcam0Activity) getActivity()).setPrevStep();
        }
    }

    /**
     * Hides both panels, shows addView, then slides it into place.
     */
    private void layoutSelect(LinearLayout addView, boolean isopen) {
        mReady.setVisibility(View.GONE);
        mReset.setVisibility(View.GONE);
        addView.setVisibility(View.VISIBLE);

        // slide in from below when opening, from above when going back
        int val = ((IPCamRegistXcam0Activity) getActivity()).mPager.getHeight();
        float from = isopen ? val : val * -1;
        float to = 0;
        TranslateAnimation anim = new TranslateAnimation(0, 0, from, to);
        anim.setDuration(180);

        addView.startAnimation(anim);

    }

}
