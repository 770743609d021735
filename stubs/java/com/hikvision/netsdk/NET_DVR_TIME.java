// Stand-in for HikVision HCNetSDK's com.hikvision.netsdk.NET_DVR_TIME (month 1-12, device local time).
package com.hikvision.netsdk;

public class NET_DVR_TIME {
    public int dwYear;
    public int dwMonth;
    public int dwDay;
    public int dwHour;
    public int dwMinute;
    public int dwSecond;
}
