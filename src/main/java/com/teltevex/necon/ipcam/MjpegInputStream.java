package com.teltevex.necon.ipcam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

/**
 * Reads the camera's MJPEG stream (cgi-bin/videostream.cgi, multipart/x-mixed-replace) one JPEG
 * at a time. A part's headers are everything before the JPEG start marker (FF D8). When they carry
 * Content-Length, that many bytes are the frame; otherwise the frame runs to the end marker
 * (FF D9) after the image data, so an end marker inside an EXIF thumbnail does not cut it short.
 * Parts without a boundary (JPEGs back to back) are read the same way.
 */
public class MjpegInputStream extends DataInputStream {

    /**
     * Size of the last frame that did not fit the caller's bitmap. readMjpegFrame returns
     * SIZE_CHANGED after setting these, and the caller rebuilds its bitmap at this size.
     */
    public static int STREAM_WIDTH = 640;
    public static int STREAM_HEIGHT = 368;

    public static final int SIZE_CHANGED = -99999;
    public static final int FAILED = -1;

    private static final int BUFFER_SIZE = 64 * 1024;
    private static final int MAX_HEADER_LENGTH = 8 * 1024;
    private static final int MAX_FRAME_LENGTH = 8 * 1024 * 1024;
    private static final int MAX_BAD_FRAMES = 10;
    private static final String CONTENT_LENGTH = "content-length:";

    private byte[] mHeader = new byte[MAX_HEADER_LENGTH];
    private byte[] mFrame = new byte[BUFFER_SIZE];
    private int mFrameLength = 0;
    /**
     * True while mFrame holds a frame that was not drawn because its size differed from the
     * bitmap; the next readMjpegFrame decodes it instead of reading a new one.
     */
    private boolean mPending = false;

    public MjpegInputStream(InputStream in) {
        super(new BufferedInputStream(in, BUFFER_SIZE));
    }

    /**
     * Reads the next frame into bmp. Returns the frame's byte length, SIZE_CHANGED (with
     * STREAM_WIDTH/STREAM_HEIGHT set to the frame size; the frame is kept for the next call) or
     * FAILED at the end of the stream, on a read error or after too many undecodable frames.
     */
    public int readMjpegFrame(Bitmap bmp) {
        if (mFrame == null || bmp == null) {
            return FAILED;
        }
        try {
            int bad = 0;
            while (true) {
                if (!mPending) {
                    mFrameLength = readFrame();
                    if (mFrameLength < 0) {
                        return FAILED;
                    }
                }
                mPending = false;

                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(mFrame, 0, mFrameLength, bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    if (++bad > MAX_BAD_FRAMES) {
                        return FAILED;
                    }
                    continue;
                }
                if (bounds.outWidth != bmp.getWidth() || bounds.outHeight != bmp.getHeight()) {
                    STREAM_WIDTH = bounds.outWidth;
                    STREAM_HEIGHT = bounds.outHeight;
                    mPending = true;
                    return SIZE_CHANGED;
                }

                Bitmap decoded = decodeInto(bmp);
                if (decoded == null) {
                    if (++bad > MAX_BAD_FRAMES) {
                        return FAILED;
                    }
                    continue;
                }
                if (decoded != bmp) {
                    new Canvas(bmp).drawBitmap(decoded, 0, 0, null);
                    decoded.recycle();
                }
                return mFrameLength;
            }
        } catch (IOException e) {
            return FAILED;
        }
    }

    /**
     * Decodes mFrame reusing bmp's memory where the platform allows it; otherwise returns a new
     * bitmap for the caller to copy.
     */
    private Bitmap decodeInto(Bitmap bmp) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        if (bmp.isMutable()) {
            options.inMutable = true;
            options.inBitmap = bmp;
            try {
                return BitmapFactory.decodeByteArray(mFrame, 0, mFrameLength, options);
            } catch (IllegalArgumentException e) {
                options.inBitmap = null;
            }
        }
        return BitmapFactory.decodeByteArray(mFrame, 0, mFrameLength, options);
    }

    /**
     * Reads one JPEG into mFrame and returns its length, or -1 at the end of the stream or when a
     * frame is larger than MAX_FRAME_LENGTH.
     */
    private int readFrame() throws IOException {
        int headerLength = 0;
        int prev = -1;
        while (true) {
            int b = read();
            if (b < 0) {
                return -1;
            }
            if (prev == 0xFF && b == 0xD8) {
                break;
            }
            if (headerLength == MAX_HEADER_LENGTH) {
                // Only the bytes just before the image can be its part headers.
                headerLength = 0;
            }
            mHeader[headerLength++] = (byte) b;
            prev = b;
        }
        // The last header byte is the FF of the start marker.
        int contentLength = parseContentLength(new String(mHeader, 0, Math.max(0, headerLength - 1), "ISO-8859-1"));

        mFrame[0] = (byte) 0xFF;
        mFrame[1] = (byte) 0xD8;
        if (contentLength > 2 && contentLength <= MAX_FRAME_LENGTH) {
            ensureCapacity(contentLength);
            readFully(mFrame, 2, contentLength - 2);
            return contentLength;
        }
        return readToEndMarker(2);
    }

    /**
     * Reads marker segments by their lengths up to the start of scan, then the image data up to
     * the end marker. If the segments are not well formed it falls back to the first end marker.
     */
    private int readToEndMarker(int pos) throws IOException {
        boolean scan = false;
        while (!scan) {
            int b = read();
            if (b < 0) {
                return -1;
            }
            pos = append(pos, b);
            if (b != 0xFF) {
                return scanToEndMarker(pos, b);
            }
            int marker;
            do {
                marker = read();
                if (marker < 0) {
                    return -1;
                }
                pos = append(pos, marker);
            } while (marker == 0xFF);
            if (marker == 0xD9) {
                return pos;
            }
            if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD8)) {
                continue;
            }
            int hi = read();
            int lo = read();
            if (hi < 0 || lo < 0) {
                return -1;
            }
            pos = append(pos, hi);
            pos = append(pos, lo);
            int length = (hi << 8) | lo;
            if (length < 2) {
                return scanToEndMarker(pos, lo);
            }
            ensureCapacity(pos + length - 2);
            readFully(mFrame, pos, length - 2);
            pos += length - 2;
            scan = (marker == 0xDA);
        }
        return scanToEndMarker(pos, -1);
    }

    private int scanToEndMarker(int pos, int prev) throws IOException {
        while (true) {
            int b = read();
            if (b < 0) {
                return -1;
            }
            pos = append(pos, b);
            if (prev == 0xFF && b == 0xD9) {
                return pos;
            }
            prev = b;
        }
    }

    private int append(int pos, int b) throws IOException {
        ensureCapacity(pos + 1);
        mFrame[pos] = (byte) b;
        return pos + 1;
    }

    private void ensureCapacity(int length) throws IOException {
        if (length > MAX_FRAME_LENGTH) {
            throw new IOException("MJPEG frame larger than " + MAX_FRAME_LENGTH);
        }
        if (length > mFrame.length) {
            mFrame = Arrays.copyOf(mFrame, Math.min(MAX_FRAME_LENGTH, Math.max(length, mFrame.length * 2)));
        }
    }

    /**
     * Returns the Content-Length of the part headers in text, or -1 if there is none.
     */
    private static int parseContentLength(String text) {
        String lower = text.toLowerCase(Locale.US);
        int index = lower.lastIndexOf(CONTENT_LENGTH);
        if (index < 0) {
            return -1;
        }
        int start = index + CONTENT_LENGTH.length();
        int end = start;
        while (end < lower.length() && lower.charAt(end) != '\r' && lower.charAt(end) != '\n') {
            end++;
        }
        try {
            return Integer.parseInt(lower.substring(start, end).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Drops the frame buffers and closes the source, so the connection is let go even though the
     * view clears its reference without calling close().
     */
    public void freeCameraMemory() {
        mFrame = null;
        mHeader = null;
        mPending = false;
        try {
            close();
        } catch (IOException e) {
        }
    }
}
