// Stand-in for libvlc-android's org.videolan.libvlc.IVLCVout (the pre-3.0 shape with onNewLayout
// on the Callback): the video output a MediaPlayer draws into. The stand-in draws nothing.
package org.videolan.libvlc;

import android.view.SurfaceView;

public interface IVLCVout {

    interface Callback {
        void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);

        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    void setVideoView(SurfaceView videoSurfaceView);

    void attachViews();

    void detachViews();

    void addCallback(Callback callback);

    void removeCallback(Callback callback);
}
