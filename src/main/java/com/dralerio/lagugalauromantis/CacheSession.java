/*
 * Declares only the StatusListener callback; the session interface itself adds no methods.
 */
package com.dralerio.lagugalauromantis;

/**
 * A session with the audio cache, implemented by {@link AudioCacheService}.
 */
public interface CacheSession {

    /** Told about every state set on a cache entry. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
