/*
 * Shows dialog 2 for one item of an Audio72778 owner without tags. Dialog 3 is removed and the
 * info cleared and prepared; title and description come from the item and the other fields are
 * blank. The views are refreshed and showingTrackInfo is set before the dialog opens.
 */
package net.mivorio.dev524178.app498884;

final class Audio72778_ItemTrackInfoRunnable
    implements Runnable
{

    final Audio72778 owner;
    final AudioItem audioItem;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Prepared here before the fields are set, unlike the tag callback.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio72778_ItemTrackInfoRunnable(Audio72778 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }
}
