/*
 * Sets up the frame shared by the app's screens. onCreate has the subclass set its content view,
 * hides the action bar when the subclass turns its toolbar off, and shows Up only when
 * isParentReachable allows it. Subclasses answer the abstract questions and may override the empty
 * hooks. This class calls onToolbarSwatchReady with the theme's primary colour once onCreate is
 * done. It calls onDelayedAdLoad after the posted runnable runs, once the view hierarchy exists.
 */
package com.dralerio.lagugalauromantis;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the track-list screens. onCreate sets the screen's content view and its action bar;
 * onPostCreate hands the bar colour to onToolbarSwatchReady, and the ad hook runs once posted.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether one of the screen's parent screens, named in getParentClassNamesArray, is an
	 * activity of this app that Up could open.
	 */
	public static class ParentReachability {
		/**
		 * Goes through the parent class names in order and stops at the first one the package
		 * manager resolves to an activity. An empty array, or names that resolve to nothing, give
		 * false.
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			for (String className : activity.getParentClassNamesArray()) {
				Intent intent = new Intent().setClassName(activity, className);
				if (activity.getPackageManager().resolveActivity(intent, 0) != null)
					return true;
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConnectivityChecker.init(getApplicationContext());
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled())
				actionBar.hide();
			// Up is set even when the bar is hidden, so a later show keeps the right arrow state.
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
		// Posted, so the subclass has finished onCreate and inflated its views.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	/**
	 * The subclass has inflated its views, and its service connections, which tint the play bar
	 * by mode, have not run yet.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The colour comes from the theme's colorPrimary attribute. The text colour of -1 tells
		// the hook to keep the theme's text colour.
		onToolbarSwatchReady(ThemeAttrs.resolveColor(this, R.attr.colorPrimary), -1);
	}

	/**
	 * Screens whose theme has no support action bar still get the title, set on the activity
	 * itself.
	 */
	protected void setToolbarTitle(int titleRes) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(titleRes);
		else
			setTitle(titleRes);
	}

	public void onDelayedAdLoad() {
	}

	/**
	 * swatchColor is the bar colour, or -1 for none; textColor is -1 for the theme's text colour.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	/**
	 * Leaves out the inflater and the default-items flag and goes straight to the framework's menu
	 * creation; subclasses add their own items.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		return super.onCreateOptionsMenu(menu);
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();
}
