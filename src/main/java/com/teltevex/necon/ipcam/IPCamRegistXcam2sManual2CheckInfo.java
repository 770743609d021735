/*
 * Shows what the user must set up on the router by hand for the camera: the router IP and three
 * external ports held by IPCamRegistXcam0Activity, plus a description and a camera label. The
 * fields are filled in init when the page becomes visible, not in onCreateView, so they show the
 * values the host holds at that moment. Yes and No move the flow forward or back. Two help buttons
 * open SettingWebViewActivity, which posts to the server's get_support.php page with a topic
 * number and the device language.
 */
package com.teltevex.necon.ipcam;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.setting.SettingWebViewActivity;

import java.util.Locale;

public class IPCamRegistXcam2sManual2CheckInfo extends AbstractFragment implements OnClickListener {

    private TextView mDesc, mNecon;
    private TextView mIP, mPortWeb, mPortRTSP, mPortMedia;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.ipcam_regist_manual_3_check_info, container, false);

        mDesc = (TextView) root.findViewById(R.id.ipcam_regist_manual_3_desc);
        mNecon = (TextView) root.findViewById(R.id.ipcam_regist_manual_3_necon);
        mIP = (TextView) root.findViewById(R.id.ipcam_regist_manual_3_ip);
        mPortWeb = (TextView) root.findViewById(R.id.ipcam_regist_manual_3_port_web);
        mPortRTSP = (TextView) root.findViewById(R.id.ipcam_regist_manual_3_port_rtsp);
        mPortMedia = (TextView) root.findViewById(R.id.ipcam_regist_manual_3_port_media);

        ((Button) root.findViewById(R.id.ipcam_regist_manual_3_ip_btn)).setOnClickListener(this);
        ((Button) root.findViewById(R.id.ipcam_regist_manual_3_port_btn)).setOnClickListener(this);
        ((Button) root.findViewById(R.id.ipcam_regist_manual_3_no)).setOnClickListener(this);
        ((Button) root.findViewById(R.id.ipcam_regist_manual_3_no)).setOnClickListener(this);
        ((Button) root.findViewById(R.id.ipcam_regist_manual_3_yes)).setOnClickListener(this);

        return root;
    }

    /**
     * Needs the host to be IPCamRegistXcam0Activity and the TextViews to be inflated. A null value
     * from the host is shown as the text "null" by string concatenation.
     */
    private void init() {
        mDesc.setText(Html.fromHtml(getString(R.string.necon_manual_install_info_msg)));
        mNecon.setText("[" + getString(R.string.everyxcam) + "]");

        String IP = ((IPCamRegistXcam0Activity) getActivity()).getRouterIP();
        String portWeb = ((IPCamRegistXcam0Activity) getActivity()).getExternalPortWeb();
        String portRTSP = ((IPCamRegistXcam0Activity) getActivity()).getExternalPortRTSP();
        String portMedia = ((IPCamRegistXcam0Activity) getActivity()).getExternalPortMedia();

        mIP.setText("- " + getString(R.string.necon_manual_install_ip_address) + " : " + IP);
        mPortWeb.setText("- " + getString(R.string.neconcam_manual_install_port_con2) + " : " + portWeb);
        mPortRTSP.setText("- " + getString(R.string.neconcam_manual_install_port_vid2) + " : " + portRTSP);
        mPortMedia.setText("- " + getString(R.string.neconcam_manual_install_port_sound2) + " : " + portMedia);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ipcam_regist_manual_3_no:
                ((IPCamRegistXcam0Activity) getActivity()).setPrevStep();
                break;
            case R.id.ipcam_regist_manual_3_yes:
                ((IPCamRegistXcam0Activity) getActivity()).setNextStep();
                break;
            // The braces scope each case's Intent variable so both cases can name it i.
            case R.id.ipcam_regist_manual_3_ip_btn: {
                Intent i = new Intent(getActivity(), SettingWebViewActivity.class);
                i.putExtra("TITLE", "Internal IP");
                i.putExtra("URL", app().serverURL() + "get_support.php");
                i.putExtra("Method", "POST");
                // A form-encoded body. With an English locale it reads "type=2&num=1&lang=en"; the
                // port button sends num=2 instead.
                i.putExtra("Params",
                        "type=2" + "&num=1" + "&lang=" + Locale.getDefault().getLanguage());
                startActivity(i);
            }
            break;
            case R.id.ipcam_regist_manual_3_port_btn: {
                Intent i = new Intent(getActivity(), SettingWebViewActivity.class);
                i.putExtra("TITLE", "Port");
                i.putExtra("URL", app().serverURL() + "get_support.php");
                i.putExtra("Method", "POST");
                i.putExtra("Params",
                        "type=2" + "&num=2" + "&lang=" + Locale.getDefault().getLanguage());
                startActivity(i);
            }
            break;
            default:
                break;
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isVisible() is false until the view is attached, which keeps init from touching
        // TextViews that onCreateView has not yet set.
        if (isVisible() && isVisibleToUser) {
            init();
        }
    }
}
