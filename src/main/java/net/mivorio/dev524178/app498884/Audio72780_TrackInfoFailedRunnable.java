/*
 * Holds only its owner, which is both the one whose dialog 3 is removed and the Context of the
 * long unable_to_get_track_info toast; no track info field changes.
 */
package net.mivorio.dev524178.app498884;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and reports that track info could not be read.
 */
final class Audio72780_TrackInfoFailedRunnable
  implements Runnable
{
  final Audio72780 owner;

  Audio72780_TrackInfoFailedRunnable(Audio72780 activity)
  {
    this.owner = activity;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
