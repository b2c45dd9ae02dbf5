/*
 * Posted by showTrackInfo when a stats fetch returns the empty result, so the dialog removal and
 * the toast run on the UI thread after that call has returned.
 */
package com.mivorio.dev614087.app999467;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio556660_InfoErrorRunnable implements Runnable {
    final Audio556660 owner;

    Audio556660_InfoErrorRunnable(Audio556660 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
