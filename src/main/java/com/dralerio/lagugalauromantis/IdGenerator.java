/*
 * Hands out increasing ints starting at 1 from one atomic counter, so calls on any thread never
 * get the same value.
 */
package com.dralerio.lagugalauromantis;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ within the process, so PendingIntents made for different tracks are
 * not matched with each other.
 */
final class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	static int nextId() {
		return lastId.incrementAndGet();
	}
}
