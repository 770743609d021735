package com.teltevex.necon.ipcam;

public interface IIPCamView {
    interface IIPCamCallback {
        void onIPCamResult(boolean success);

        void onEndReached();

        void onTimeChanged(long currentTime);
    }

    void registerIPCamCallback(IIPCamCallback callback);

    void unRegisterIPCamCallback(IIPCamCallback callback);

    void startStream(String name, int port, String inIp, String id, String pw, boolean isLocal);

    void startStream(String url, String id, String pw, String model);

    void stopStream();

    void pauseResumeStream();

}
