// Stand-in for the HikVision demo helper com.hikvision.util.OtherFunction: the recording search
// HIKVisionOneFragment runs before playback, done through the HCNetSDK stand-in's search calls.
package com.hikvision.util;

import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_FILECOND;
import com.hikvision.netsdk.NET_DVR_FINDDATA_V30;
import com.hikvision.netsdk.NET_DVR_TIME;

public class OtherFunction {

    /**
     * Looks for any recording of channel between the two times (month 1-12). Returns 1 if one
     * exists, 0 if none, -1 if the search could not run (not logged in, bad channel, error).
     */
    public static int FindFile(int logID, int channel,
                               int year, int month, int day, int hour, int minute, int second,
                               int endYear, int endMonth, int endDay, int endHour, int endMinute, int endSecond) {
        HCNetSDK sdk = HCNetSDK.getInstance();
        NET_DVR_FILECOND cond = new NET_DVR_FILECOND();
        cond.lChannel = channel;
        cond.dwFileType = 0xff;
        setTime(cond.struStartTime, year, month, day, hour, minute, second);
        setTime(cond.struStopTime, endYear, endMonth, endDay, endHour, endMinute, endSecond);

        int find = sdk.NET_DVR_FindFile_V30(logID, cond);
        if (find < 0) {
            return -1;
        }
        try {
            NET_DVR_FINDDATA_V30 data = new NET_DVR_FINDDATA_V30();
            while (true) {
                int result = sdk.NET_DVR_FindNextFile_V30(find, data);
                if (result == HCNetSDK.NET_DVR_FILE_SUCCESS) {
                    return 1;
                } else if (result == HCNetSDK.NET_DVR_ISFINDING) {
                    Thread.sleep(5);
                } else if (result == HCNetSDK.NET_DVR_FILE_NOFIND || result == HCNetSDK.NET_DVR_NOMOREFILE) {
                    return 0;
                } else {
                    return -1;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        } finally {
            sdk.NET_DVR_FindClose_V30(find);
        }
    }

    private static void setTime(NET_DVR_TIME time, int year, int month, int day, int hour, int minute, int second) {
        time.dwYear = year;
        time.dwMonth = month;
        time.dwDay = day;
        time.dwHour = hour;
        time.dwMinute = minute;
        time.dwSecond = second;
    }
}
