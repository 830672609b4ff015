/*
 * Handles the tag lookup for one item of an Audio72780 owner. Dialog 3 is removed and the info
 * cleared; the item gives title and description, the tags give artist, album and year, and
 * Shoutcast is blanked. After the views are refreshed and showingTrackInfo is set, dialog 2 is
 * prepared and shown.
 */
package net.mivorio.dev524178.app498884;

/**
 * Tag callback that fills the owner's info fields for one item and then shows dialog 2.
 */
final class Audio72780_TrackTagsCallback
  implements TagCallback
{
  final Audio72780 owner;
  final AudioItem item;

  Audio72780_TrackTagsCallback(Audio72780 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.clearTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    // Without tag info, artist, album and year are blank, while title and description still come from the
    // item.
    if (trackInfo != null)
    {
      // Fields are copied as given, so a null artist, album or year inside trackInfo stays null
      // rather than becoming blank.
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // Every field is set before updateTrackInfoViews runs and before dialog 2 opens, so both see this
    // item's values.
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
  }
}
