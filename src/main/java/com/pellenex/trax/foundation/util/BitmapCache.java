package com.pellenex.trax.foundation.util;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory cache of decoded photos. Null keys and null bitmaps are accepted; a cached null reads
 * the same as a miss.
 */
public class BitmapCache {

    private final Map<String, Bitmap> m_cache = new HashMap<>();

    public synchronized Bitmap loadFromCache(String key) {
        return m_cache.get(key);
    }

    public synchronized void addToCache(String key, Bitmap bitmap) {
        m_cache.put(key, bitmap);
    }

    public synchronized void removeFromCache(String key) {
        m_cache.remove(key);
    }

    public synchronized void clearCache() {
        m_cache.clear();
    }
}
