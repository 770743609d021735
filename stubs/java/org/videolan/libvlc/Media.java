// Stand-in for libvlc-android's org.videolan.libvlc.Media: holds the location a MediaPlayer opens.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {

    private final Uri mUri;

    public Media(LibVLC libVLC, Uri uri) {
        if (libVLC == null || uri == null) {
            throw new IllegalArgumentException("libVLC and uri must not be null");
        }
        mUri = uri;
    }

    Uri getUri() {
        return mUri;
    }

    /**
     * Drops the caller's reference; the player that was given this media keeps its own.
     */
    public void release() {
    }
}
