package com.mivorio.dev614087.app999467;

import android.widget.Toast;

final class Audio556635$19
  implements Runnable
{
  final Audio556635 activity;

  Audio556635$19(Audio556635 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
