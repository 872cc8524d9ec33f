/*
 * Hides the screen's ad layout, or does nothing when none is passed; onActivityRestart has no work
 * to do.
 */
package com.dralerio.lagugalauromantis;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this project: it shows no ad, and the ad
 * layout stays hidden.
 */
final class AdHelper {
	private AdHelper() {
	}

	static void loadBannerAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null)
			adLayout.setVisibility(View.GONE);
	}

	static void onActivityRestart() {
	}
}
