package com.teltevex.necon.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory image cache for Volley's ImageLoader, bounded to an eighth of the heap (sizes in KB).
 */
public class VollyBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public VollyBitmapCache() {
        super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return Math.max(1, value.getByteCount() / 1024);
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
