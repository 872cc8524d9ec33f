/*
 * When run, removes the activity's dialog number 3 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.dralerio.lagugalauromantis;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of the track-info dialog.
 */
final class TrackInfoErrorToast implements Runnable {
    final Audio585629 activity;

    TrackInfoErrorToast(Audio585629 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // removeDialog also discards the dialog's saved instance, so it is rebuilt from scratch
        // the next time it is shown.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
