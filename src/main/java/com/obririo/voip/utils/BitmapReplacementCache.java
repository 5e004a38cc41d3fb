/*
 * Keeps a size-bounded cache of bitmaps and recycles a bitmap when it is removed by key. If
 * recycling fails, it logs a warning rather than throwing.
 */
package com.obririo.voip.utils;

import android.graphics.Bitmap;

import com.obririo.voip.utils.logging.PtLog;

public class BitmapReplacementCache<K> extends ReplacementCache<K, Bitmap> {

    private static final String TAG = BitmapReplacementCache.class.getSimpleName();

    public BitmapReplacementCache(int maxCapacity) {
        super(maxCapacity);
    }

    @Override
    public Bitmap remove(Object key) {
        Bitmap bitmapToRemove = super.remove(key);
        try {
            // A missing key gives a null result here, and the exception this raises is caught,
            // logged, and followed by returning null.
            bitmapToRemove.recycle();
        } catch (Throwable e) {
            PtLog.warn(TAG, "Something went wrong when tried to recycle bitmap on removal", e);
        }
        return bitmapToRemove;
    }

}
