package net.mivorio.dev524178.app498884;

/**
 * Runnable that shows dialog 2 using only the item's title and path, with every tag field blank.
 */
final class Audio72780$18
  implements Runnable
{
  final Audio72780 owner;
  final AudioItem item;

  Audio72780$18(Audio72780 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio72780.access$5400(this.owner);
    Audio72780.access$5600(this.owner);
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoYear = "";
    this.owner.infoComment = "";
    this.owner.infoPath = this.item.path;
    // The fields are filled before access$5100 and before showDialog(2), the same order used by
    // Audio72780$17.
    Audio72780.access$5100(this.owner);
    this.owner.infoLoaded = true;
    this.owner.showDialog(2);
  }
}
