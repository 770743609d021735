/*
 * Sends camera commands as HTTP GET requests to URLs built by the IPCam, queued through the
 * application's digest-authenticated Volley queue; responses and errors are only logged. The
 * one-shot methods send a command once. The moveUp/Down/Left/Right methods start a handler loop
 * that re-sends the same direction every 500 ms until moveStop or another move call clears it. The
 * handler holds the controller only weakly, so each tick reads the current camera through
 * getCam().
 */
package com.teltevex.necon.ipcam;

import android.os.Handler;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teltevex.necon.ApplicationClass;
import com.teltevex.necon.util.MLog;

import java.lang.ref.WeakReference;

public class IPCamController {
    /**
     * Replaced by setCam; the pan-tilt loop reads it on every tick, so a swap redirects a running
     * loop to the new camera.
     */
    private IPCam mIPCam;
    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs the controller, and that thread must have one.
     */
    private PanTiltTimerHandler mPanTiltTimerHandler;

    public void setCam(IPCam ipcam){
        mIPCam = ipcam;
    }
    public IPCam getCam(){
        return mIPCam;
    }

    public IPCamController(IPCam ipcam){
        mIPCam = ipcam;
        mPanTiltTimerHandler = new PanTiltTimerHandler(this);
    }

    /**
     * Clearing pending loop messages first keeps only one direction looping. sendMessage is not
     * delayed, so the first command goes out on the next pass of the looper, then every 500 ms.
     */
    public void moveUp() {
        mPanTiltTimerHandler.removeMessages(PanTiltTimerHandler.WHAT);
        Message msg = new Message();
        msg.what = PanTiltTimerHandler.WHAT;
        msg.arg1 = PanTiltTimerHandler.UP;
        mPanTiltTimerHandler.sendMessage(msg);
    }
    public void moveDown() {
        mPanTiltTimerHandler.removeMessages(PanTiltTimerHandler.WHAT);
        Message msg = new Message();
        msg.what = PanTiltTimerHandler.WHAT;
        msg.arg1 = PanTiltTimerHandler.DOWN;
        mPanTiltTimerHandler.sendMessage(msg);
    }
    public void moveLeft() {
        mPanTiltTimerHandler.removeMessages(PanTiltTimerHandler.WHAT);
        Message msg = new Message();
        msg.what = PanTiltTimerHandler.WHAT;
        msg.arg1 = PanTiltTimerHandler.LEFT;
        mPanTiltTimerHandler.sendMessage(msg);
    }
    public void moveRight() {
        mPanTiltTimerHandler.removeMessages(PanTiltTimerHandler.WHAT);
        Message msg = new Message();
        msg.what = PanTiltTimerHandler.WHAT;
        msg.arg1 = PanTiltTimerHandler.RIGHT;
        mPanTiltTimerHandler.sendMessage(msg);
    }
    /**
     * Only stops future ticks; a request already handed to Volley still completes.
     */
    public void moveStop() {
        mPanTiltTimerHandler.removeMessages(PanTiltTimerHandler.WHAT);
    }

    /**
     * Sends the command once, with no loop and without touching any running loop.
     */
    public void moveUpOnce() {
        execute(getCam().getPTZUp());
    }
    public void moveDownOnce() {
        execute(getCam().getPTZDown());
    }
    public void moveLeftOnce() {
        execute(getCam().getPTZLeft());
    }
    public void moveRightOnce() {
        execute(getCam().getPTZRight());
    }

    public void startRecord() {
        execute(mIPCam.getFullRecordURL());
    }
    public void loadPreset(int preset) { execute(mIPCam.getPresetLoadFullURL(preset)); }
    public void savePreset(int preset) {
        execute(mIPCam.getPresetSaveFullURL(preset));
    }
    public void setVars() {
        execute(mIPCam.getVars());
    }
    public void setMirror() {
        execute(mIPCam.getMirror());
    }
    public void setUnMirror() {
        execute(mIPCam.getUnMirror());
    }
    public void setReverse() {
        execute(mIPCam.getReverse());
    }
    public void setUnReverse() {
        execute(mIPCam.getUnReverse());
    }

    public void reBoot() { execute(mIPCam.getReboot()); }
    public void reSet() { execute(mIPCam.getReSet()); }

    /**
     * Fire-and-forget: nothing is returned to the caller, and a failure only produces a warning
     * log.
     */
    private void execute(final String command) {
        StringRequest sr = new StringRequest(Request.Method.GET, command, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                MLog.i("NeconCam Control:" + command + " - RESPONSE:" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MLog.w(error.toString());
            }
        });

        // Login ID and password are read from the current camera on every call.
        ApplicationClass.getInstance().addToRequestQueueDigest(sr, command, mIPCam.getLoginID(), mIPCam.getPassword());
    }

    private static class PanTiltTimerHandler extends Handler {
        /**
         * A weak reference, so a pending message does not keep the controller reachable.
         */
        private final WeakReference<IPCamController> mController;
        /**
         * WHAT and UP share the value 0; removeMessages(WHAT) matches on what, not arg1.
         */
        private static final int WHAT = 0;
        private static final int UP = 0;
        private static final int DOWN = 1;
        private static final int LEFT = 2;
        private static final int RIGHT = 3;
        public PanTiltTimerHandler(IPCamController controller) {
            mController = new WeakReference<IPCamController>(controller);
        }
        @Override
        public void handleMessage(Message msg) {
            IPCamController controller = mController.get();
            // Once the controller is gone, the message is dropped and nothing is rescheduled, so
            // the loop ends.
            if(controller != null){
                if (msg.what == WHAT){
                    // An arg1 outside UP to RIGHT sends no command but is still rescheduled below.
                    if (msg.arg1 == UP)
                        controller.execute(controller.getCam().getPTZUp());
                    else if (msg.arg1 == DOWN)
                        controller.execute(controller.getCam().getPTZDown());
                    else if (msg.arg1 == LEFT)
                        controller.execute(controller.getCam().getPTZLeft());
                    else if (msg.arg1 == RIGHT)
                        controller.execute(controller.getCam().getPTZRight());
                    // Use message to loop
                    Message newMsg = new Message();
                    newMsg.what = msg.what;
                    newMsg.arg1 = msg.arg1;
                    // Copies what and arg1 into a fresh message, 500 ms later, through the
                    // controller's handler so that removeMessages(WHAT) can cancel it.
                    controller.mPanTiltTimerHandler.sendMessageDelayed(newMsg,500);
                }
            }
        }
    }
}
