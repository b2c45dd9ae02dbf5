/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * activity as the toast's context.
 */
package com.mivorio.dev614087.app999467;

import android.widget.Toast;

final class Audio556635_InfoErrorRunnable
  implements Runnable
{
  final Audio556635 activity;

  Audio556635_InfoErrorRunnable(Audio556635 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
