package com.dralerio.lagugalauromantis;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of the track-info dialog.
 */
final class Audio585629$19 implements Runnable {
    final Audio585629 activity;

    Audio585629$19(Audio585629 audio_585_629) {
        this.activity = audio_585_629;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
