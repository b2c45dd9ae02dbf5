/*
 * Ends a failed track-info request by removing dialog 3 and showing the unable_to_get_track_info
 * string in a long toast.
 */
package com.mivorio.dev614087.app999467;

import android.widget.Toast;

final class InfoErrorRunnable
    implements Runnable
{
    final Audio556617 owner;

    InfoErrorRunnable( Audio556617 owner )
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog( 3 );

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
