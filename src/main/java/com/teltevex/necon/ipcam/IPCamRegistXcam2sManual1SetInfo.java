package com.teltevex.necon.ipcam;

import com.teltevex.necon.R;

/**
 * The set-info step of the EveryXcam wizard in MANUAL mode: the same form as the NeconCam manual
 * wizard, stored in IPCamRegistXcam0Activity (its Smart-WiFi/QR step sends ip, mask, gateway and
 * DNS to the camera).
 */
public class IPCamRegistXcam2sManual1SetInfo extends IPCamRegistManual2SetInfo {

    @Override
    protected String getCameraName() {
        return getString(R.string.everyxcam);
    }

    @Override
    protected String[] getRouterInfo() {
        IPCamRegistXcam0Activity host = (IPCamRegistXcam0Activity) getActivity();
        return new String[]{host.getRouterIP(), host.getExternalPortWeb(), host.getExternalPortRTSP(),
                host.getExternalPortMedia(), host.getGateWay(), host.getSubnetMask(), host.getRouterDNS()};
    }

    @Override
    protected void setRouterInfo(String ip, String web, String rtsp, String media, String gateway, String subnet, String dns) {
        ((IPCamRegistXcam0Activity) getActivity()).setRouterInfo(ip, web, rtsp, media, gateway, subnet, dns);
    }
}
