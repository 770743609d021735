package com.teltevex.necon.lockspeech;

/**
 * The lock screen's recorder: marks where an utterance starts (start) and ends (dismiss, stop) for
 * CloudSpeechService. The platform recognizer behind that service takes the microphone itself, so
 * no audio is recorded here and onVoice is not called.
 */
public class VoiceRecorder {

    public interface Callback {
        void onVoiceStart();

        void onVoice(byte[] data, int size);

        void onVoiceEnd();
    }

    private final Callback mCallback;
    private boolean mHearing;

    public VoiceRecorder(Callback callback) {
        mCallback = callback;
    }

    public void start() {
        mHearing = true;
        mCallback.onVoiceStart();
    }

    public void stop() {
        dismiss();
    }

    /** Ends the current utterance, if there is one. */
    public void dismiss() {
        if (mHearing) {
            mHearing = false;
            mCallback.onVoiceEnd();
        }
    }

    /** The rate the recognizer hears at (16 kHz mono). */
    public int getSampleRate() {
        return 16000;
    }
}
