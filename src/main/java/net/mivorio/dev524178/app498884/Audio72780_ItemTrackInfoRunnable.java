/*
 * Pairs an Audio72780 owner with one item and, when run, swaps dialog 3 for dialog 2. The owner's
 * info is cleared and prepared before the item's title and description and the blank tag fields
 * are set. showingTrackInfo is marked true just before the dialog opens.
 */
package net.mivorio.dev524178.app498884;

/**
 * Runnable that shows dialog 2 using only the item's title and description, with every tag field blank.
 */
final class Audio72780_ItemTrackInfoRunnable
  implements Runnable
{
  final Audio72780 owner;
  final AudioItem item;

  Audio72780_ItemTrackInfoRunnable(Audio72780 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.clearTrackInfo();
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // The fields are filled before updateTrackInfoViews and before showDialog(2), the same order used by
    // Audio72780_TrackTagsCallback.
    this.owner.updateTrackInfoViews();
    // Set before showDialog(2) and after the views are refreshed, as in the tag callback.
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
