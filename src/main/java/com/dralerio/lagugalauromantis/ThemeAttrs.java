/*
 * Small helpers that read values from a context's theme. getResourceId follows an attribute to the
 * resource it names; obtainTheme wraps a context in another theme, and the colour readers then
 * pull colour attributes from whichever context they get, falling back to a fixed value when the
 * theme lacks the attribute.
 */
package com.dralerio.lagugalauromantis;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads theme attributes: a referenced theme, and colours of the current or of a given theme.
 */
final class ThemeAttrs {
	private ThemeAttrs() {
	}

	/** The resource an attribute of the context's theme refers to, or 0. */
	static int getResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so an attribute that points at another attribute still
		// yields the final resource; an attribute missing from the theme gives 0.
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	static Context obtainTheme(Context context, int themeRes) {
		// The wrapper only changes the theme seen through it; the wrapped context keeps its own.
		return new ContextThemeWrapper(context, themeRes);
	}

	static int getPrimaryTextColor(Context themed) {
		// Falls back to opaque white when the theme defines no primary text colour.
		return resolveColor(themed, android.R.attr.textColorPrimary, 0xFFFFFFFF);
	}

	static int getSecondaryTextColor(Context themed, int fallback) {
		return resolveColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	static int resolveColor(Context context, int attr) {
		// The one-argument form falls back to 0, which is fully transparent black.
		return resolveColor(context, attr, 0);
	}

	private static int resolveColor(Context context, int attr, int fallback) {
		// A one-entry attribute array, so the colour is read at index 0; recycle returns the array
		// to the framework for reuse.
		TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		int color = array.getColor(0, fallback);
		array.recycle();
		return color;
	}
}
