// Stand-in for HikVision HCNetSDK's com.hikvision.netsdk.NET_DVR_FILECOND: a recording search.
package com.hikvision.netsdk;

public class NET_DVR_FILECOND {
    public int lChannel;
    /** 0xff: all recording types. */
    public int dwFileType;
    public NET_DVR_TIME struStartTime = new NET_DVR_TIME();
    public NET_DVR_TIME struStopTime = new NET_DVR_TIME();
}
