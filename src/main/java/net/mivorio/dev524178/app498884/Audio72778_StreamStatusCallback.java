/*
 * Loader callback bound to one owner and one item. A completed load goes with that item to the
 * owner's showTrackInfo, and an error of code -3 or -1 stores its html as the owner's lastBadHtml.
 */
package net.mivorio.dev524178.app498884;

final class Audio72778_StreamStatusCallback implements Loader.Callback
{

    final Audio72778 owner;
    final AudioItem audioItem;

    @Override
    public final void onLoadError(String html, int errorType)
    {
        // Only codes -3 and -1 record the html as lastBadHtml; all other codes are ignored.
        if (errorType == -3 || errorType == -1)
        {
            owner.lastBadHtml = html;
        }
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        // Track info is shown only through the owner, which decides how to present it.
        owner.showTrackInfo(audioItem, loadresult);
    }

    Audio72778_StreamStatusCallback(Audio72778 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }
}
