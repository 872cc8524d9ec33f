/*
 * Cancellation handle with no work of its own.
 */
package com.dralerio.lagugalauromantis;

/**
 * A {@link CacheLoadTask} that is only a flag: cancel() sets it, the loader polls it.
 */
public class CancelSignal implements CacheLoadTask {
    /**
     * volatile so a cancel set on one thread is seen by the loader polling on another.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
