/*
 * Shows a confirmation page with the router IP and external port held by
 * NeconRegistManual0Activity and lets the user accept or go back. init fills the text each time
 * the page becomes visible to the user, so it shows the activity's values at that moment. Yes
 * advances the wizard by two steps and No goes back one. The two guide buttons open a
 * SettingWebViewActivity that posts to the server's support page.
 */
package com.teltevex.necon.necon;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teltevex.necon.AbstractFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.setting.SettingWebViewActivity;

import java.util.Locale;

public class NeconRegistManual3CheckInfo extends AbstractFragment implements
        View.OnClickListener {

    /**
     * Filled by init, not by onCreateView, so their text follows the activity's current values.
     */
    private TextView mDesc, mNecon, mIP, mPort;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.necon_regist_manual_3_check_info,
                container, false);

        mDesc = (TextView) v.findViewById(R.id.necon_regist_manual_3_desc);
        mNecon = (TextView) v.findViewById(R.id.necon_regist_manual_3_necon);
        mIP = (TextView) v.findViewById(R.id.necon_regist_manual_3_ip);
        mPort = (TextView) v.findViewById(R.id.necon_regist_manual_3_port);

        ((Button) v.findViewById(R.id.necon_regist_manual_3_ip_btn))
                .setOnClickListener(this);
        ((Button) v.findViewById(R.id.necon_regist_manual_3_port_btn))
                .setOnClickListener(this);
        ((Button) v.findViewById(R.id.necon_regist_manual_3_no))
                .setOnClickListener(this);
        ((Button) v.findViewById(R.id.necon_regist_manual_3_no))
                .setOnClickListener(this);
        ((Button) v.findViewById(R.id.necon_regist_manual_3_yes))
                .setOnClickListener(this);

        return v;
    }

    /**
     * Writes to the views made in onCreateView, so it is reached only through setUserVisibleHint
     * after the view is shown.
     */
    private void init() {
        mDesc.setText(Html.fromHtml(getString(R.string.necon_manual_install_info_msg)));
        mNecon.setText("["+getString(R.string.necon_station)+"]");

        String routerIP = ((NeconRegistManual0Activity) getActivity()).getRouterIP();
        // Both values are joined with string concatenation, so a null value appears as the text
        // "null".
        String routerPort = ((NeconRegistManual0Activity) getActivity())
                .getExternalPort();
        mIP.setText(getString(R.string.necon_manual_install_ip_address) + " " + routerIP);
        mPort.setText(getString(R.string.necon_manual_install_port_ext) + " " + routerPort);
    }

    @Override
    public void onClick(View v) {
        final int resId = v.getId();
        // -- No 이전 단계로 이동
        if (resId == R.id.necon_regist_manual_3_no) {
            ((NeconRegistManual0Activity) getActivity()).setPrevStep();
        }
        // -- Yes 두 단계 다음으로 이동
        else if (resId == R.id.necon_regist_manual_3_yes) {
            ((NeconRegistManual0Activity) getActivity()).setNextTwoStep();
        }
        // -- IP 가이드로 이동
        else if (resId == R.id.necon_regist_manual_3_ip_btn) {
            // The two guide requests differ only in title and num: num=1 for the internal IP
            // guide, num=2 for the port guide.
            Intent i = new Intent(getActivity(), SettingWebViewActivity.class);
            i.putExtra("TITLE", "Internal IP");
            i.putExtra("URL", app().serverURL() + "get_support.php");
            i.putExtra("Method", "POST");
            // lang is the device's ISO 639 language code, e.g. "en", so the guide can match the
            // user's language.
            i.putExtra("Params", "type=1&num=1&lang=" + Locale.getDefault().getLanguage());
            startActivity(i);
        }
        // -- Port 가이드로 이동
        else if (resId == R.id.necon_regist_manual_3_port_btn) {
            Intent i = new Intent(getActivity(), SettingWebViewActivity.class);
            i.putExtra("TITLE", "Port");
            i.putExtra("URL", app().serverURL() + "get_support.php");
            i.putExtra("Method", "POST");
            i.putExtra("Params", "type=1&num=2&lang=" + Locale.getDefault().getLanguage());
            startActivity(i);
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // isVisible is false before the view exists, so init is skipped until then; hiding the
        // page does nothing.
        if (isVisible()) {
            if (isVisibleToUser) {
                init();
            }
        }
    }

}
