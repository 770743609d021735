// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap. No map is drawn or fetched: it
// keeps the camera position, moves it on animateCamera (or a drag on the fragment's plain view)
// and then calls the camera change listener on the main looper.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    /**
     * Called with the final position after each camera move.
     */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CameraPosition mCameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private OnCameraChangeListener mCameraChangeListener;
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled = false;
    private View mView;

    GoogleMap() {
    }

    /**
     * Kept only; the plain view shows no location layer.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    /**
     * Kept only; the plain view has one look.
     */
    public void setMapType(int type) {
        mMapType = type;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    /**
     * Moves at once (nothing is animated) and reports the new position afterwards.
     */
    public void animateCamera(CameraUpdate update) {
        moveTo(update.getPosition());
    }

    CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    void setView(View view) {
        mView = view;
    }

    /**
     * Sets the camera without telling the listener (while a drag is in progress).
     */
    void setCameraPosition(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        mCameraPosition = CameraPosition.fromLatLngZoom(position.target, zoom);
        redraw();
    }

    void moveTo(CameraPosition position) {
        setCameraPosition(position);
        final CameraPosition moved = mCameraPosition;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCameraChangeListener != null) {
                    mCameraChangeListener.onCameraChange(moved);
                }
            }
        });
    }

    private void redraw() {
        if (mView != null) {
            mView.postInvalidate();
        }
    }
}
