// Stand-in for HikVision HCNetSDK's com.hikvision.netsdk.NET_DVR_CLIENTINFO: which channel and
// stream NET_DVR_RealPlay_V30 opens.
package com.hikvision.netsdk;

public class NET_DVR_CLIENTINFO {
    public int lChannel;
    /** Bit 31 clear: main stream; set: sub stream. Low bits: 0 = TCP. */
    public int lLinkMode;
}
