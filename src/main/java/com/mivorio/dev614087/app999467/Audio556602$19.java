package com.mivorio.dev614087.app999467;

import android.widget.Toast;

final class Audio556602$19
        implements Runnable
{

    Audio556602$19(Audio556602 audio556602)
    {
        owner = audio556602;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and reports the failure. A toast duration of 1 is Toast.LENGTH_LONG.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio556602 owner;
}
