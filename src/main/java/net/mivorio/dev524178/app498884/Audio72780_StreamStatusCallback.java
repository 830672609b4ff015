/*
 * Holds the owner and the item given at construction, and reports both Loader outcomes to that
 * owner. Success goes to showTrackInfo with the item and the result, while an error only stores
 * its message, and only for codes -3 and -1.
 */
package net.mivorio.dev524178.app498884;

/**
 * Loader callback for one audio item that reports back to its Audio72780 owner.
 */
final class Audio72780_StreamStatusCallback
  implements Loader.Callback
{
  final Audio72780 owner;
  final AudioItem item;

  Audio72780_StreamStatusCallback(Audio72780 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void onLoadError(String message, int code)
  {
    // Only codes -3 and -1 keep the message, and other codes are ignored.
    if ((code == -3) || (code == -1))
      this.owner.lastBadHtml = message;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    // Passes the result on together with the item this callback was created for.
    this.owner.showTrackInfo(this.item, result);
  }
}
