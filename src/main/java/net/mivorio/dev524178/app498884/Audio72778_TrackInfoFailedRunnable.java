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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio72778_TrackInfoFailedRunnable(Audio72778 audio)
    {
        owner = audio;
    }
}
