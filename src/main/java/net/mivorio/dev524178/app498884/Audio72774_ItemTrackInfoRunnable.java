/*
 * Shows the track info dialog for an item from its own fields alone. Progress dialog 3 is removed,
 * the request ended and dialog 2 reset before the fields are set, then dialog 2 is shown.
 */
package net.mivorio.dev524178.app498884;

final class Audio72774_ItemTrackInfoRunnable implements Runnable {

	final Audio72774 audio;
	final AudioItem item;
	
	Audio72774_ItemTrackInfoRunnable(Audio72774 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        // Shows the item's own title and description with every tag field blank, the same as a
        // null result in the track info callback.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // The flag is set before showDialog(2), because the screen's dialog preparation checks it
        // before filling its views.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
