/*
 * Posted runnable that closes progress dialog 3 and tells the user with a long toast that the
 * track info could not be fetched.
 */
package com.mivorio.dev614087.app999467;

import android.widget.Toast;

final class Audio556646_InfoErrorRunnable
  implements Runnable
{

  Audio556646_InfoErrorRunnable(Audio556646 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio556646 owner;
}
