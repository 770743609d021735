/*
 * Full-screen dialog that streams the phone's microphone to a camera over TCP while it is showing.
 * onStart mutes the notification, alarm, music, ring and system streams and starts an
 * IPCamTalkConnector thread; onStop flags that thread to stop and unmutes the same streams. The
 * thread connects to mIP and mPort and sends a start command for model "1". It then records 8 kHz
 * mono PCM, encodes each block with G.711 and writes one packet per block. On exit it sends a stop
 * command for model "1", releases the recorder and dismisses the dialog, unless the stop came from
 * the dialog itself.
 */
package com.teltevex.necon.ipcam;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.teltevex.necon.R;
import com.teltevex.necon.util.MLog;
import com.encoder.util.EncG711;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class IPCamMicDialog extends Dialog implements OnClickListener {
    public interface IIPCamMicListener {
        void onClickCancel();
    }
    
    private String          mIP;
    private int             mPort;
    /**
     * When false, back is ignored completely: no callback and no dismissal.
     */
    private boolean         mBackPress      = true;
    private Button          mCancel;
    private Context         mContext;
    private IIPCamMicListener    mCancelCallback = null;
    
    // Animation
    private ImageView                       mImage1;
    
    private IPCamTalkConnector                   mIPCamConnector;
    
    /**
     * Passed to the connector at every onStart; a null or empty value is treated as "1".
     */
    private String                          mCamModel;
    
    /**
     * Constructing the dialog starts no audio; streaming begins in onStart, when the dialog is
     * shown.
     */
    public IPCamMicDialog(Context context, String ip, int port) {
        super(context);
        mContext = context;
        mIP = ip;
        mPort = port;
        init();
    }
    
    public IPCamMicDialog(Context context, String ip, int port, String camModel) {
        super(context);
        mContext = context;
        mIP = ip;
        mPort = port;
        mCamModel = camModel;
        init();
    }
    
    public IPCamMicDialog setOnClickCancel(IIPCamMicListener callback) {
        mCancelCallback = callback;
        return this;
    }
    
    /**
     * The content view must be set before findViewById. Stretching the window to MATCH_PARENT in
     * both directions makes the transparent dialog cover the whole screen.
     */
    public void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ipcam_mic_dialog);
        
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        
        getWindow().setBackgroundDrawableResource(android.R.color.transparent); // 이거
        // 꼭이
        // 들어가야
        // 투명으로
        // 설정된다!
        
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        mCancel = (Button) findViewById(R.id.ipcam_mic_dialog_cancel);
        mCancel.setOnClickListener(this);
        
        mImage1 = (ImageView) findViewById(R.id.ipcam_mic_dialog_img1);
        // The animation is loaded with the dialog's context and started once, when the dialog is
        // built.
        Animation anim_Right = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_out_reverse);
        mImage1.startAnimation(anim_Right);
    }
    
    @Override
    public void onBackPressed() {
        // The callback fires before super.onBackPressed(), which cancels and dismisses the dialog
        // and so runs onStop.
        if (mBackPress) {
            if (mCancelCallback != null) {
                mCancelCallback.onClickCancel();
            }
            super.onBackPressed();
        }
    }
    
    public IPCamMicDialog setBackPress(boolean bool) {
        mBackPress = bool;
        return this;
    }
    
    public IPCamMicDialog setCamModel(String model) {
        mCamModel = model;
        return this;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Every start creates a new connector with its own AudioRecord, because each connector
        // releases its recorder when its thread ends.
        startTalk(mCamModel);
    }
    
    @Override
    protected void onStop() {
        // Stopping comes before super.onStop(), so the streams are unmuted whenever the dialog
        // leaves the screen.
        stopTalk();
        super.onStop();
    }
    
    @SuppressWarnings("unused")
	@Override
    public void onClick(View v) {
        if (v.getId() == R.id.ipcam_mic_dialog_cancel) {
            // dismiss() runs onStop, and so stopTalk(), before the listener is told.
            dismiss();
            if (mCancelCallback != null) {
                mCancelCallback.onClickCancel();
            }
        }
    }
    
    // 선택된 NECONCAM에 음성을 전송
    private void startTalk(String camModel) {
        
        // These streams stay muted for the whole session. stopTalk() unmutes exactly the same
        // five, so the two lists must stay in step.
        AudioManager mAudio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

            mAudio.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
            mAudio.setStreamMute(AudioManager.STREAM_ALARM, true);
            mAudio.setStreamMute(AudioManager.STREAM_MUSIC, true);
            mAudio.setStreamMute(AudioManager.STREAM_RING, true);
            mAudio.setStreamMute(AudioManager.STREAM_SYSTEM, true);

        mIPCamConnector = new IPCamTalkConnector();
        
        mIPCamConnector.camSelect(camModel);
        mIPCamConnector.start();
        
    }
    
    private void stopTalk() {
        // disconnect() only sets flags, so the thread finishes its current read and write, then
        // closes the socket and releases the recorder on its own. Setting mCancelled here also
        // keeps the thread from dismissing the dialog.
        if (mIPCamConnector != null) {
            mIPCamConnector.disconnect();
        }
        
        mIPCamConnector = null;
        
        AudioManager mAudio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

            mAudio.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
            mAudio.setStreamMute(AudioManager.STREAM_ALARM, false);
            mAudio.setStreamMute(AudioManager.STREAM_MUSIC, false);
            mAudio.setStreamMute(AudioManager.STREAM_RING, false);
            mAudio.setStreamMute(AudioManager.STREAM_SYSTEM, false);
    }
    
    private class IPCamTalkConnector extends Thread {
        /**
         * 1280 bytes of 16-bit PCM is 640 samples, or 80 ms at 8000 Hz. G.711 gives one byte per
         * sample, hence the 640-byte output.
         */
        private static final int   BUFFER_IN_SIZE   = 1280;
        private static final int   BUFFER_OUT_SIZE  = 640;
        private static final int   SAMPLE_RATE      = 8000;
        
        private Socket             socket;
        /**
         * Offset in each outgoing packet where the encoded audio starts, and also the padded
         * length of the start and stop commands; camSelect sets it.
         */
        private int                BUFFER_POSITION  = 0;
        /**
         * Shadows the dialog's mCamModel and holds the value after camSelect has normalized it.
         */
        private String             mCamModel       = "";
        private final byte[]       START_COMMAND    = { 0x20, 0x00, 0x00, 0x00, 0x54, 0x00, 0x00, 0x00, 0x12, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        private final byte[]       STOP_COMMAND     = { 0x20, 0x00, 0x00, 0x00, 0x54, 0x00, 0x00, 0x00, 0x12, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        private final byte[]       HEADER           = { 0x20, 0x00, 0x00, 0x00, (byte) 0xd4, 0x02, 0x00, 0x00, 0x11, 0x00, 0x00, 0x00, 0x20, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        private AudioRecord      mRecorder;
        private OutputStream     outputStream;
        private volatile boolean isStream;
        private volatile boolean mCancelled;
        private byte[]           bufferInG711     = new byte[1280];
        private byte[]           bufferOutG711    = new byte[640];
        /**
         * Output-length slot that the encoder writes; nothing here reads it.
         */
        private long[]           bufferLenOutG711 = new long[1];
        
        public IPCamTalkConnector() {
            
            // Built in the constructor on the caller's thread, so the recorder exists from
            // construction on; it is released only at the end of run().
            mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, BUFFER_IN_SIZE);
            
        }
        
        /**
         * Must be called before start(). Model "2" sends bare 640-byte audio packets; every other
         * model, including the default "1", places the audio at offset 84.
         */
        public void camSelect(String camModel) {
            if (camModel == null || camModel.equals("")) {
                mCamModel = "1";
            } else {
                mCamModel = camModel;
            }
            if (mCamModel.equals("2")) {
                BUFFER_POSITION = 0;
            } else {
                BUFFER_POSITION = 84;
            }
        }
        
        private void disconnect() {
            mCancelled = true;
            isStream = false;
        }
        
        @Override
        public void run() {
            try {
                socket = new Socket();
                // bind(null) picks an ephemeral local port, and connect then waits at most 3000
                // ms.
                socket.bind(null);
                MLog.i("MIC START - IP:" + mIP, "PORT:" + mPort);
                
                socket.connect(new InetSocketAddress(mIP, mPort), 3000);
                
                outputStream = socket.getOutputStream();
                // Only model "1" gets a start command: its 20 bytes, zero-padded to 84, are sent
                // before any audio.
                if (mCamModel.equals("1")) {
                    byte[] startCommand = new byte[BUFFER_POSITION];
                    System.arraycopy(START_COMMAND, 0, startCommand, 0, 20);
                    outputStream.write(startCommand);
                }
                mRecorder.startRecording();
                
                isStream = true;
                byte buffer[];
                
                // For model "1", each packet is 724 bytes: HEADER in bytes 0 to 19, zeros up to
                // 83, audio from 84. For any model other than "1" and "2", the 84-byte prefix
                // stays all zero; for "2", the packet is just the audio.
                if (mCamModel.equals("1")) {
                    buffer = new byte[84 + BUFFER_OUT_SIZE];
                    System.arraycopy(HEADER, 0, buffer, 0, 20);
                } else {
                    buffer = new byte[BUFFER_POSITION + BUFFER_OUT_SIZE];
                }
                
                while (isStream && !mCancelled) {
                    // BUFFER_IN_SIZE 만큼 읽어라!
                    int bufferReadResult = mRecorder.read(bufferInG711, 0, BUFFER_IN_SIZE);
                    
                    if (bufferReadResult > 0) {
                        // Cleared so that any bytes the encoder leaves unwritten do not carry over
                        // from the previous block.
                        Arrays.fill(bufferOutG711, (byte) 0);
                        EncG711.G711Encoder(bufferInG711, BUFFER_OUT_SIZE, bufferOutG711, bufferLenOutG711, 0);
                        // The packet buffer is reused on every pass and only the audio region is
                        // rewritten, so the header set before the loop stays in place.
                        System.arraycopy(bufferOutG711, 0, buffer, BUFFER_POSITION, BUFFER_OUT_SIZE);
                        try {
                            outputStream.write(buffer);
                            MLog.i("Mic Start !! run() outputStream.write");
                            outputStream.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                            MLog.i("Mic run error");
                            // A failed write ends streaming; the finally block still tries to send
                            // the stop command.
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                MLog.i("Mic run error" + e);
            } finally {
                try {
                    // For model "1", the 20-byte stop command is sent zero-padded to 84 bytes, but
                    // only if the output stream was opened.
                    if (mCamModel.equals("1") && outputStream != null) {
                        byte[] stopCommand = new byte[BUFFER_POSITION];
                        System.arraycopy(STOP_COMMAND, 0, stopCommand, 0, 20);
                        outputStream.write(stopCommand);
                    }
                    mRecorder.stop();
                    
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (socket != null) {
                        socket.close();
                    }
                    outputStream = null;
                    socket = null;
                    MLog.i("MIC END");
                } catch (Exception ea) {
                    
                }
                // Placed outside the try, so the recorder is freed even if the stop command,
                // recorder stop or closes throw.
                mRecorder.release();
                
                // Runs on every exit not caused by stopTalk(), so a refused or dropped connection
                // also closes the dialog.
                if (!mCancelled) {
                    dismiss();
                }
                
            }
        }
        
    }
}
