// Stand-in for Google Maps' com.google.android.gms.maps.MapFragment (a framework Fragment, used as
// a <fragment> tag). Its view is a plain panel showing the camera target; dragging it pans the
// camera with Web Mercator scaling for the current zoom and reports the move when the finger
// lifts. getMapAsync hands over the map on the main looper.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class MapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PlainMapView view = new PlainMapView(inflater.getContext(), mMap);
        mMap.setView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        mMap.setView(null);
        super.onDestroyView();
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    private static class PlainMapView extends View {
        private static final double TILE_SIZE_DP = 256.0;

        private final GoogleMap mMap;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float mLastX, mLastY;
        private boolean mDragged;

        PlainMapView(Context context, GoogleMap map) {
            super(context);
            mMap = map;
            mPaint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
            mPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            canvas.drawColor(Color.rgb(0xE5, 0xE3, 0xDF));
            mPaint.setColor(Color.DKGRAY);
            float arm = Math.min(w, h) / 20f;
            canvas.drawLine(w / 2f - arm, h / 2f, w / 2f + arm, h / 2f, mPaint);
            canvas.drawLine(w / 2f, h / 2f - arm, w / 2f, h / 2f + arm, mPaint);
            CameraPosition camera = mMap.getCameraPosition();
            canvas.drawText(String.format(Locale.US, "%.6f, %.6f  z%.0f", camera.target.latitude,
                    camera.target.longitude, camera.zoom), w / 2f, h / 2f + arm + mPaint.getTextSize() * 1.5f, mPaint);
        }

        /**
         * Only one-finger panning is handled, and it is read from the first pointer's coordinates.
         * There is no pinch or double-tap zoom here, unlike Google Maps, whose map view zooms with
         * those gestures by default. A second finger's down and up events fall through to View's
         * default handling.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mLastX = event.getX();
                    mLastY = event.getY();
                    mDragged = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    pan(event.getX() - mLastX, event.getY() - mLastY);
                    mLastX = event.getX();
                    mLastY = event.getY();
                    mDragged = true;
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mDragged) {
                        mMap.moveTo(mMap.getCameraPosition());
                    }
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }

        /**
         * Moves the centre opposite to the finger, in Web Mercator pixels of the current zoom.
         */
        private void pan(float dx, float dy) {
            CameraPosition camera = mMap.getCameraPosition();
            double world = TILE_SIZE_DP * getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
            double lat = Math.toRadians(camera.target.latitude);
            double x = (camera.target.longitude + 180.0) / 360.0 * world - dx;
            double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * world - dy;
            y = Math.max(0, Math.min(world, y));
            double lng = x / world * 360.0 - 180.0;
            double newLat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
            mMap.setCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(newLat, lng), camera.zoom));
        }
    }
}
