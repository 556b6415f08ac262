package com.mivorio.dev540217.app748421;

import android.widget.Toast;

final class Audio265969_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio265969 this$0;

  Audio265969_TrackInfoErrorRunnable(Audio265969 paramAudio265969)
  {
    this.this$0 = paramAudio265969;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
