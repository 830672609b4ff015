/*
 * Turns the tag lookup result for one item into the owner's track info. Dialog 3 is removed and
 * the info cleared; the item gives title and description, the tags give artist, album and year,
 * and Shoutcast is blanked. Once the views refresh and showingTrackInfo is set, dialog 2 opens.
 */
package net.mivorio.dev524178.app498884;

final class Audio72778_TrackTagsCallback implements TagCallback {

    final Audio72778 owner;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = audioItem.title;
        // Without tag data, artist, album and year are blanked instead of keeping values from an
        // earlier track.
        if (trackinfo != null) {
            // A non-null trackinfo is copied field by field, so a null artist, album or year in it
            // stays null.
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // The dialog is prepared after the fields and views are updated, then shown.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    Audio72778_TrackTagsCallback(final Audio72778 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
}
