/*
 * Pairs a cancel request with a check that a loader polls.
 */
package com.dralerio.lagugalauromantis;

/**
 * Lets a running load of a cache file be cancelled from another thread.
 */
public interface CacheLoadTask {
    void cancel();

    boolean isCancelled();
}
