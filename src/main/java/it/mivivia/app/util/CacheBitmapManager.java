package it.mivivia.app.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Cache in memoria per le immagini.
 * <p>
 * Utilizzo della classe:
 * <p>
 * CacheBitmapManager.addBitmapToMemoryCache(String.valueOf(resId), bitmap); or
 * CacheBitmapManager.getBitmapFromMemCache(String.valueOf(resId));
 */

public final class CacheBitmapManager {

    private static LruCache<String, Bitmap> mMemoryCache;

    public CacheBitmapManager() {

        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/4th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 4;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap value) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                if (value.getByteCount() > 0) {
                    return value.getByteCount() / 1024;
                } else {
                    return 0;
                }
            }
        };

    }

    public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public static Bitmap getBitmapFromMemCache(String key) {
        Bitmap bitmap = null;

        if (key != null) {
            bitmap = mMemoryCache.get(key);
        }

        return bitmap;
    }

}
