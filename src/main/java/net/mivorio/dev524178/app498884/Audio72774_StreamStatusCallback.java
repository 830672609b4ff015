/*
 * Ties a Loader's outcome to the item it was started for, since neither Loader.Callback method
 * carries an item; a result goes to showTrackInfo along with that item.
 */
package net.mivorio.dev524178.app498884;

final class Audio72774_StreamStatusCallback implements Loader.Callback {

	final Audio72774 audio;
	final AudioItem item;
	
	Audio72774_StreamStatusCallback(Audio72774 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void onLoadError(final String html, final int errorType) {
        // Only error types -3 and -1 keep the failed HTML. Other error types are ignored here.
        if (errorType == -3 || errorType == -1) {
            // Keep the HTML that failed to load.
            audio.lastBadHtml = html;
        }
    }

    @Override
    public final void onLoaded(final LoadResult result) {
    	audio.showTrackInfo(item, result);
    }
}
