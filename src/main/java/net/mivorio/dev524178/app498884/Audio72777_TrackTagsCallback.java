/*
 * Fills and shows the track info dialog for one item once its tags arrive. Dialog 3 goes and the
 * owner's info is cleared; the item gives title and description and the tags give artist, album
 * and year. The views are then refreshed, info is marked as showing, and dialog 2 is prepared and
 * opened.
 */
package net.mivorio.dev524178.app498884;

final class Audio72777_TrackTagsCallback implements TagCallback {

	final Audio72777 audio;
	final AudioItem item;
	
	Audio72777_TrackTagsCallback(Audio72777 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Remove the progress dialog.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (trackInfo != null) {
            // Tag values are copied as they are, so a null field inside a non-null trackInfo stays
            // null.
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Cleared whatever trackInfo holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
