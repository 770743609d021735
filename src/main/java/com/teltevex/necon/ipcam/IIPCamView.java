/*
 * Declares a stream view that plays a URL with an auth type and credentials, either live or in
 * playback from a timestamp, and reports start result, end of stream and time changes to
 * registered callbacks.
 */
package com.teltevex.necon.ipcam;

public interface IIPCamView {
    interface IIPCamCallback {
        void onIPCamResult(boolean success);

        void onEndReached();

        void onTimeChanged(long currentTime);
    }

    void registerIPCamCallback(IIPCamCallback callback);

    void unRegisterIPCamCallback(IIPCamCallback callback);

    void startStream(String url, int timeStamp, String authtype, String user, String password, boolean isPlayback);

    void startStream(String url, String authtype, String user, String password);

    void stopStream();

    void pauseResumeStream();

}
