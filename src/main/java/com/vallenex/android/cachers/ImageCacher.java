/*
 * Keeps bitmaps in memory by URL and evicts the least recently used ones once their total bytes
 * pass the limit.
 */
package com.vallenex.android.cachers;

import android.graphics.Bitmap;
import android.util.LruCache;

/** In-memory cache of the images the screens show, keyed by URL. */
public class ImageCacher {
    /**
     * 16 MiB is 16,777,216 bytes; a 1920x1080 ARGB_8888 bitmap is 8,294,400, so two fit.
     */
    private static final int MAX_BYTES = 16 * 1024 * 1024;
    private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(MAX_BYTES) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Sized in bytes to match the byte limit.
            return value.getByteCount();
        }
    };

    public void put(String url, Bitmap bitmap) {
        memoryCache.put(url, bitmap);
    }

    public Bitmap get(String url) {
        return memoryCache.get(url);
    }

    public void purgeCache() {
        memoryCache.evictAll();
    }
}
