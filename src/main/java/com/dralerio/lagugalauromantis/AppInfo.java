/*
 * Finds the app's display name. getAppLabelRes gives the manifest label resource, and getAppLabel
 * turns it into text. When the id is 0, getAppLabel falls back to the label the package manager
 * loads.
 */
package com.dralerio.lagugalauromantis;

import android.content.Context;

/**
 * The app's label, used where a share text has no track to name.
 */
final class AppInfo {
	private AppInfo() {
	}

	static int getAppLabelRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getAppLabel(Context context, int labelRes) {
		if (labelRes != 0)
			return context.getString(labelRes);
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
