// Stand-in for libvlc-android's org.videolan.libvlc.LibVLC (old option-list constructor). The
// served library carries Android-only native code, so nothing is decoded; this only keeps the
// options the players read.
package org.videolan.libvlc;

import java.util.ArrayList;

public class LibVLC {

    private final ArrayList<String> mOptions;

    public LibVLC(ArrayList<String> options) {
        mOptions = options != null ? new ArrayList<String>(options) : new ArrayList<String>();
    }

    /**
     * Seconds given by "--start-time=N", or 0. Players report TimeChanged from this offset.
     */
    long getStartTimeMillis() {
        for (String option : mOptions) {
            if (option.startsWith("--start-time=")) {
                try {
                    return (long) (Double.parseDouble(option.substring("--start-time=".length())) * 1000);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Nothing native is held; players made from this instance keep working until stopped.
     */
    public void release() {
    }
}
