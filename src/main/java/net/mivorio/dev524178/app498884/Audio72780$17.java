package net.mivorio.dev524178.app498884;

/**
 * Tag callback that fills the owner's info fields for one item and then shows dialog 2.
 */
final class Audio72780$17
  implements TagCallback
{
  final Audio72780 owner;
  final AudioItem item;

  Audio72780$17(Audio72780 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Audio72780.access$5400(this.owner);
    this.owner.infoTitle = this.item.title;
    // Without tag info, artist, album and year are blank, while title and path still come from the
    // item.
    if (trackInfo != null)
    {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoYear = trackInfo.year;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
    }
    this.owner.infoComment = "";
    this.owner.infoPath = this.item.path;
    // Every field is set before access$5100 runs and before dialog 2 opens, so both see this
    // item's values.
    Audio72780.access$5100(this.owner);
    this.owner.infoLoaded = true;
    Audio72780.access$5600(this.owner);
    this.owner.showDialog(2);
  }
}
