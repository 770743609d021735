package com.teltevex.necon.ipcam;

import android.net.DhcpInfo;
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

import java.nio.ByteOrder;

/**
 * Manual camera registration, set-info step: the camera's fixed IP, the router's external web,
 * RTSP and media ports, gateway, subnet mask and DNS. Gateway, mask and DNS start from the
 * phone's current Wi-Fi. Next stores them in the wizard activity (shown by the check step, sent to
 * the camera later), Previous goes back one step.
 */
public class IPCamRegistManual2SetInfo extends AbstractAddressFragment implements View.OnClickListener {

    private TextView mTitle;
    private EditText mIP, mPortWeb, mPortRTSP, mPortMedia, mGateway, mSubnet, mDNS;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.ipcam_regist_manual_2_set_info, container, false);

        mTitle = (TextView) root.findViewById(R.id.ipcam_regist_manual_2_title);
        mIP = (EditText) root.findViewById(R.id.ipcam_regist_manual_2_ip);
        mPortWeb = (EditText) root.findViewById(R.id.ipcam_regist_manual_2_port_web);
        mPortRTSP = (EditText) root.findViewById(R.id.ipcam_regist_manual_2_port_rtsp);
        mPortMedia = (EditText) root.findViewById(R.id.ipcam_regist_manual_2_port_media);
        mGateway = (EditText) root.findViewById(R.id.ipcam_regist_manual_2_gateway);
        mSubnet = (EditText) root.findViewById(R.id.ipcam_regist_manual_2_subnet);
        mDNS = (EditText) root.findViewById(R.id.ipcam_regist_manual_2_dns);

        ((Button) root.findViewById(R.id.ipcam_regist_manual_2_prev)).setOnClickListener(this);
        ((Button) root.findViewById(R.id.ipcam_regist_manual_2_next)).setOnClickListener(this);

        return root;
    }

    /**
     * The camera model shown in the title.
     */
    protected String getCameraName() {
        return getString(R.string.neconcam);
    }

    /**
     * What the wizard holds: ip, web, rtsp, media port, gateway, mask, dns (null = not set yet).
     */
    protected String[] getRouterInfo() {
        IPCamRegistManual0Activity host = (IPCamRegistManual0Activity) getActivity();
        return new String[]{host.getRouterIP(), host.getExternalPortWeb(), host.getExternalPortRTSP(),
                host.getExternalPortMedia(), host.getGateWay(), host.getSubnetMask(), host.getRouterDNS()};
    }

    protected void setRouterInfo(String ip, String web, String rtsp, String media, String gateway, String subnet, String dns) {
        ((IPCamRegistManual0Activity) getActivity()).setRouterInfo(ip, web, rtsp, media, gateway, subnet, dns);
    }

    /**
     * Runs each time the page is shown.
     */
    private void init() {
        mTitle.setText("[" + getCameraName() + "]");
        String[] info = getRouterInfo();
        // Nothing stored yet: gateway, mask and DNS come from the Wi-Fi the phone is on.
        if (info[4] == null) {
            try {
                DhcpInfo d = app().wifi().getWIFIManager().getDhcpInfo();
                info[4] = intToIp(d.gateway);
                info[5] = intToIp(d.netmask);
                info[6] = intToIp(d.dns1);
            } catch (Exception e) {
                MLog.w(Log.getStackTraceString(e));
            }
        }
        EditText[] fields = {mIP, mPortWeb, mPortRTSP, mPortMedia, mGateway, mSubnet, mDNS};
        for (int i = 0; i < fields.length; i++) {
            if (info[i] != null) {
                fields[i].setText(info[i]);
            }
        }
    }

    /**
     * DhcpInfo keeps the first octet in the low byte.
     */
    private String intToIp(int i) {
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            i = Integer.reverseBytes(i);
        }
        return ((i >> 24) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + (i & 0xFF);
    }

    @Override
    public void onClick(View v) {
        IPCamRegist host = (IPCamRegist) getActivity();
        if (v.getId() == R.id.ipcam_regist_manual_2_prev) {
            host.setPrevStep();
        } else if (v.getId() == R.id.ipcam_regist_manual_2_next) {
            // The values go into camera CGI URLs and the Smart-WiFi payload, so only dotted IPv4
            // addresses and port numbers are accepted.
            if (!checkIP(mIP) || !checkPort(mPortWeb) || !checkPort(mPortRTSP) || !checkPort(mPortMedia)
                    || !checkIP(mGateway) || !checkIP(mSubnet) || !checkIP(mDNS)) {
                return;
            }
            setRouterInfo(text(mIP), text(mPortWeb), text(mPortRTSP), text(mPortMedia), text(mGateway),
                    text(mSubnet), text(mDNS));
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
