/*
 * Formats a millisecond time as minutes and zero-padded seconds, with a fixed locale so the digits
 * are always ASCII.
 */
package com.dralerio.lagugalauromantis;

import java.util.Locale;

/**
 * Play bar times: minutes and two-digit seconds, e.g. 65000 ms gives "1:05".
 */
final class TimeFormat {
	private TimeFormat() {
	}

	static String format(int millis) {
		// Negative times show as 0:00 and the remainder is dropped, so 59999 gives "0:59"; minutes
		// are not capped, so 3600000 gives "60:00".
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
