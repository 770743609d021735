package com.teltevex.necon.necon;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.teltevex.necon.AbstractAddressFragment;
import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;

/**
 * Manual registration step 2: the fixed network settings for the station on the router the phone
 * joined in step 1 - its IP, the router's external port forwarded to it, gateway, subnet mask and
 * DNS. Gateway, mask and DNS start from the phone's current Wi-Fi. Next stores them all in the
 * wizard activity (read by the check and connect steps), Previous goes back to step 1.
 */
public class NeconRegistManual2SetInfo extends AbstractAddressFragment implements View.OnClickListener {

    private TextView mTitle;
    private EditText mIP, mPort, mGateway, mSubnet, mDNS;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.necon_regist_manual_2_set_info, container, false);

        mTitle = (TextView) v.findViewById(R.id.necon_regist_manual_2_title);
        mIP = (EditText) v.findViewById(R.id.necon_regist_manual_2_ip);
        mPort = (EditText) v.findViewById(R.id.necon_regist_manual_2_port);
        mGateway = (EditText) v.findViewById(R.id.necon_regist_manual_2_gateway);
        mSubnet = (EditText) v.findViewById(R.id.necon_regist_manual_2_subnet);
        mDNS = (EditText) v.findViewById(R.id.necon_regist_manual_2_dns);

        ((Button) v.findViewById(R.id.necon_regist_manual_2_prev)).setOnClickListener(this);
        ((Button) v.findViewById(R.id.necon_regist_manual_2_next)).setOnClickListener(this);

        return v;
    }

    /**
     * Runs each time the page is shown, after step 1 has joined the router.
     */
    private void init() {
        NeconRegistManual0Activity host = (NeconRegistManual0Activity) getActivity();
        // Only the first time: coming back from step 3 keeps the values the user stored.
        if (host.getGateWay() == null) {
            try {
                host.updateRouterInfo();
            } catch (Exception e) {
                // No Wi-Fi information: the fields stay empty for the user to fill in.
                MLog.w(Log.getStackTraceString(e));
            }
        }
        mTitle.setText("[" + host.getRouterSSID() + "]");
        fill(mIP, host.getRouterIP());
        fill(mPort, host.getExternalPort());
        fill(mGateway, host.getGateWay());
        fill(mSubnet, host.getSubnetMask());
        fill(mDNS, host.getRouterDNS());
    }

    private void fill(EditText field, String value) {
        if (value != null) {
            field.setText(value);
        }
    }

    @Override
    public void onClick(View v) {
        NeconRegistManual0Activity host = (NeconRegistManual0Activity) getActivity();
        if (v.getId() == R.id.necon_regist_manual_2_prev) {
            host.setPrevStep();
        } else if (v.getId() == R.id.necon_regist_manual_2_next) {
            // The connect step parses the IPs as four decimal parts and sends the port as 4 hex
            // digits, so only those forms are accepted.
            if (!checkIP(mIP) || !checkPort(mPort) || !checkIP(mGateway) || !checkIP(mSubnet) || !checkIP(mDNS)) {
                return;
            }
            host.setRouterInfo(host.getRouterSSID(), host.getRouterPW(), text(mIP), text(mPort),
                    text(mGateway), text(mSubnet), text(mDNS));
            host.setNextStep();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isVisible() is false until the view exists, so init() never runs before the fields are
        // found.
        if (isVisible() && isVisibleToUser) {
            init();
        }
    }
}
