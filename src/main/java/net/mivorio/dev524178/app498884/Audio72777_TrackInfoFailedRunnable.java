/*
 * Runs when track info for an item could not be got: it closes dialog 3 and shows a long toast
 * with the unable_to_get_track_info text, using the owner as the toast's Context.
 */
package net.mivorio.dev524178.app498884;

import android.widget.Toast;

final class Audio72777_TrackInfoFailedRunnable implements Runnable {

	final Audio72777 audio;
	
	Audio72777_TrackInfoFailedRunnable(Audio72777 audio) {
		this.audio = audio;
	}
	
    @Override
    public final void run() {
        audio.removeDialog(3);
        // Only removes dialog 3 and shows a toast. No track fields change.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
