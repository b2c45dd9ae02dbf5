/*
 * Closes the owner's dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev614087.app999467;

import android.widget.Toast;

final class AudioErrorRunnable implements Runnable {

    final Audio556623 owner;

    AudioErrorRunnable(final Audio556623 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
