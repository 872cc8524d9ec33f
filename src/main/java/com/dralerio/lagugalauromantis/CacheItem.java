/*
 * Plain mutable record of one cached track: where its file lives, its current CacheState, whether
 * the file was downloaded, and a stored int value.
 */
package com.dralerio.lagugalauromantis;

/**
 * One entry of an {@link AudioCacheMap}: the track's cache and play state, a stored value (the
 * playback position), whether its file was downloaded and the file's name in the cache directory.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED,
        CANCELLED, ERROR
    }

    /**
     * One instance is shared by every caller of empty(), so writing to its public fields would
     * change what all of them see.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public String localFile = "";
    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public int value;

    /** The shared item handed out for keys that have no entry; it is never changed. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
