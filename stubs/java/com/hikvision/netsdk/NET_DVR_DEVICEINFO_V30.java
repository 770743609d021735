// Stand-in for HikVision HCNetSDK's com.hikvision.netsdk.NET_DVR_DEVICEINFO_V30: the device info
// NET_DVR_Login_V30 fills in (only the channel fields are kept).
package com.hikvision.netsdk;

public class NET_DVR_DEVICEINFO_V30 {
    /** Analog channels and the first analog channel number. */
    public byte byChanNum;
    public byte byStartChan;
    /** IP (digital) channels: low byte of the count, high byte, and the first channel number. */
    public byte byIPChanNum;
    public byte byHighDChanNum;
    public byte byStartDChan;
}
