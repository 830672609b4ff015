/*
 * Closes dialog 3 on its owner and shows a long toast with unable_to_get_track_info, leaving every
 * track info field as it was.
 */
package net.mivorio.dev524178.app498884;

import android.widget.Toast;

final class Audio72778_TrackInfoFailedRunnable
    implements Runnable
{

    final Audio72778 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio72778_TrackInfoFailedRunnable(Audio72778 owner)
    {
        this.owner = owner;
    }
}
