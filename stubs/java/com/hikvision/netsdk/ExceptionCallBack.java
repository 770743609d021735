// Stand-in for HikVision HCNetSDK's com.hikvision.netsdk.ExceptionCallBack (connection exceptions).
package com.hikvision.netsdk;

public interface ExceptionCallBack {
    void fExceptionCallBack(int iType, int iUserID, int iHandle);
}
