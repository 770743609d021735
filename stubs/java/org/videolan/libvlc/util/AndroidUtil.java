// Stand-in for libvlc-android's org.videolan.libvlc.util.AndroidUtil: location string to Uri.
package org.videolan.libvlc.util;

import android.net.Uri;

public class AndroidUtil {

    /**
     * Parses a location with a scheme ("rtsp://...", "http://..."). A location without one is
     * rejected, as libvlc does.
     */
    public static Uri LocationToUri(String location) {
        Uri uri = Uri.parse(location);
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("location has no scheme");
        }
        return uri;
    }
}
