/*
 * Calls the given action once at once and then every 500 ms on the main thread until stop(), by
 * having the tick post itself again after each run.
 */
package com.dralerio.lagugalauromantis;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second from start until stop.
 */
final class BlinkController {
	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	BlinkController(final Runnable action) {
		tick = new Runnable() {
			@Override
			public void run() {
				action.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	void start() {
		// Pending ticks are dropped first, so calling start twice restarts the cycle instead of
		// running two interleaved chains at double rate.
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
