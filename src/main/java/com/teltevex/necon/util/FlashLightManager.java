/*
 * Turns the device torch on or off. On Android M and later it uses the CameraManager torch mode;
 * on older versions it opens the legacy Camera, sets its flash mode and starts or stops preview.
 * The requested state is stored in isFlashOn and returned by getFlashOn(), even when switching
 * failed, because every exception is caught.
 */
package com.teltevex.necon.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;

/**
 * Flash를 컨트롤하기
 */
public class FlashLightManager {

    private Camera mCamera;
    private Camera.Parameters mParameters;
    private Context mContext;
    private boolean isFlashOn;

    public FlashLightManager(Context context) {
        this.mContext = context;
    }

    /**
     * 플래쉬 켜기 끄기
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void turnFlash(boolean _isFlashOn) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CameraManager cameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
                // Uses the first camera id; an empty list throws here, and the catch below
                // swallows it.
                String cameraId = cameraManager.getCameraIdList()[0];
                cameraManager.setTorchMode(cameraId, _isFlashOn);
            } else {
                // The camera is opened when needed and released when the flash is turned off. If opening fails, mCamera stays null and the
                // exception that follows is swallowed below.
                getCamera();
                mParameters = mCamera.getParameters();
                mParameters = mCamera.getParameters ();
                if (_isFlashOn) {
                    mParameters.setFlashMode (Camera.Parameters.FLASH_MODE_TORCH);
                } else {
                    mParameters.setFlashMode (Camera.Parameters.FLASH_MODE_OFF);
                }

                mCamera.setParameters (mParameters);
                if (_isFlashOn) {
                    // The torch is driven through a running preview, so turning off stops the
                    // preview before the camera is released.
                    mCamera.startPreview();
                } else {
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                }
            }
        } catch (Exception e) {

        }
        // Set after the try block, so it records the requested state even if switching threw.
        isFlashOn = _isFlashOn;
    }

    /**
     * mCamera 가져오기
     */
    private void getCamera() {
        // Opens only when no camera is held, so a second turn-on reuses the camera that is already
        // open.
        if (mCamera == null) {
            try {
                mCamera = Camera.open ();
                mParameters = mCamera.getParameters ();
            } catch (RuntimeException e) {
            }
        }
    }

    public boolean getFlashOn() {
        return isFlashOn;
    }
}
