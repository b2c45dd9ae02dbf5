package com.mivorio.dev614087.app999467;

import android.widget.Toast;

final class Audio556646$19
  implements Runnable
{

  Audio556646$19(Audio556646 audio556646)
  {
    audio = audio556646;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }

  final Audio556646 audio;
}
