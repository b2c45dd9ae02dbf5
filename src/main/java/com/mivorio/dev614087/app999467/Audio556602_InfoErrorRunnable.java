/*
 * Runnable that showTrackInfo posts when the stats fetch returned DownloadResult.empty().
 */
package com.mivorio.dev614087.app999467;

import android.widget.Toast;

final class Audio556602_InfoErrorRunnable
        implements Runnable
{

    Audio556602_InfoErrorRunnable(Audio556602 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and reports the failure.
        owner.removeDialog(3);
        // Dialog 2 is not opened, and showTrackInfo has already ended the fetch before posting
        // this.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio556602 owner;
}
