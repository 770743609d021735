package com.teltevex.necon.lockspeech;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.teltevex.necon.util.MLog;

/**
 * Records 16-bit mono PCM from the microphone on its own thread and cuts it into utterances by
 * level: onVoiceStart when a buffer is loud enough, onVoice for every buffer while speaking,
 * onVoiceEnd after SPEECH_TIMEOUT_MILLIS of quiet (or MAX_SPEECH_LENGTH_MILLIS in all, or
 * dismiss()). All callbacks come from the recorder thread. Needs RECORD_AUDIO.
 */
public class VoiceRecorder {

    private static final int[] SAMPLE_RATE_CANDIDATES = new int[]{16000, 11025, 22050, 44100};
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int AMPLITUDE_THRESHOLD = 1500;
    private static final int SPEECH_TIMEOUT_MILLIS = 2000;
    private static final int MAX_SPEECH_LENGTH_MILLIS = 30 * 1000;

    public static abstract class Callback {
        public void onVoiceStart() {
        }

        public void onVoice(byte[] data, int size) {
        }

        public void onVoiceEnd() {
        }
    }

    /**
     * While true the recorder gives the microphone up (CloudSpeechService sets it when the
     * platform recognizer must listen with its own microphone).
     */
    static volatile boolean sMicrophoneHeld;

    private final Callback mCallback;
    private final Object mLock = new Object();
    private AudioRecord mAudioRecord;
    private Thread mThread;
    private byte[] mBuffer;
    private int mSampleRate = SAMPLE_RATE_CANDIDATES[0];
    private volatile long mLastVoiceHeardMillis = Long.MAX_VALUE;
    private long mVoiceStartedMillis;

    public VoiceRecorder(Callback callback) {
        mCallback = callback;
    }

    public void start() {
        stop();
        mAudioRecord = createAudioRecord();
        if (mAudioRecord == null) {
            MLog.e("==> VoiceRecorder: no usable microphone (permission?)");
            return;
        }
        mAudioRecord.startRecording();
        mThread = new Thread(new ProcessVoice(), "VoiceRecorder");
        mThread.start();
    }

    public void stop() {
        synchronized (mLock) {
            dismiss();
            if (mThread != null) {
                mThread.interrupt();
                mThread = null;
            }
            releaseRecord();
            mBuffer = null;
        }
    }

    /**
     * Ends the current utterance now, if there is one.
     */
    public void dismiss() {
        if (mLastVoiceHeardMillis != Long.MAX_VALUE) {
            mLastVoiceHeardMillis = Long.MAX_VALUE;
            mCallback.onVoiceEnd();
        }
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    private AudioRecord createAudioRecord() {
        for (int rate : SAMPLE_RATE_CANDIDATES) {
            int size = AudioRecord.getMinBufferSize(rate, CHANNEL, ENCODING);
            if (size <= 0) {
                continue;
            }
            try {
                AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate, CHANNEL,
                        ENCODING, size);
                if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                    mBuffer = new byte[size];
                    mSampleRate = rate;
                    return record;
                }
                record.release();
            } catch (Exception e) {
                MLog.w("==> AudioRecord " + rate + " : " + e);
            }
        }
        return null;
    }

    private void releaseRecord() {
        if (mAudioRecord != null) {
            try {
                mAudioRecord.stop();
            } catch (Exception e) {
                MLog.w("==> AudioRecord stop " + e);
            }
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    private class ProcessVoice implements Runnable {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                synchronized (mLock) {
                    if (mThread != Thread.currentThread() || mBuffer == null) {
                        return;
                    }
                    if (sMicrophoneHeld) {
                        // The recognizer listens by itself; the utterance ends with its result.
                        releaseRecord();
                    } else {
                        if (mAudioRecord == null) {
                            mAudioRecord = createAudioRecord();
                            if (mAudioRecord == null) {
                                return;
                            }
                            mAudioRecord.startRecording();
                        }
                        process();
                        continue;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        private void process() {
            int size = mAudioRecord.read(mBuffer, 0, mBuffer.length);
            if (size <= 0) {
                return;
            }
            long now = System.currentTimeMillis();
            if (isHearingVoice(mBuffer, size)) {
                if (mLastVoiceHeardMillis == Long.MAX_VALUE) {
                    mVoiceStartedMillis = now;
                    mCallback.onVoiceStart();
                }
                mCallback.onVoice(mBuffer, size);
                mLastVoiceHeardMillis = now;
                if (now - mVoiceStartedMillis > MAX_SPEECH_LENGTH_MILLIS) {
                    end();
                }
            } else if (mLastVoiceHeardMillis != Long.MAX_VALUE) {
                mCallback.onVoice(mBuffer, size);
                if (now - mLastVoiceHeardMillis > SPEECH_TIMEOUT_MILLIS) {
                    end();
                }
            }
        }

        private void end() {
            mLastVoiceHeardMillis = Long.MAX_VALUE;
            mCallback.onVoiceEnd();
        }

        /**
         * Little-endian 16-bit samples; any one above the threshold counts as voice.
         */
        private boolean isHearingVoice(byte[] buffer, int size) {
            for (int i = 0; i < size - 1; i += 2) {
                int s = (short) ((buffer[i + 1] << 8) | (buffer[i] & 0xff));
                if (Math.abs(s) > AMPLITUDE_THRESHOLD) {
                    return true;
                }
            }
            return false;
        }
    }
}
