/*
 * In-memory image cache keyed by URL, with its limit counted in bytes.
 */
package com.solvobex.solvobex.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley加载小图片时使用的内存缓存
 */
public class BitmapCache implements ImageLoader.ImageCache {

    private final LruCache<String, Bitmap> mCache;

    public BitmapCache() {
        // The budget is one eighth of the most heap the VM may use, in bytes, for example 32 MB
        // out of 256 MB. sizeOf reports each bitmap's byte count, so the least recently used
        // entries are evicted once the total passes this budget.
        int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        mCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    @Override
    public Bitmap getBitmap(String url) {
        return mCache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        mCache.put(url, bitmap);
    }
}
