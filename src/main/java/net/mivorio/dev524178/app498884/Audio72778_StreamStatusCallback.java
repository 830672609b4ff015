package net.mivorio.dev524178.app498884;

final class Audio72778_StreamStatusCallback implements Loader.Callback
{

    final Audio72778 owner;
    final AudioItem audioItem;

    @Override
    public final void onLoadError(String s, int i)
    {
        // Only codes -3 and -1 record the message as lastBadHtml; all other codes are ignored.
        if (i == -3 || i == -1)
        {
            owner.lastBadHtml = s;
            return;
        } else
        {
            return;
        }
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        // Track info is shown only through the owner, which decides how to present it.
        owner.showTrackInfo(audioItem, loadresult);
    }

    Audio72778_StreamStatusCallback(Audio72778 audio, AudioItem audioItem1)
    {
        owner = audio;
        audioItem = audioItem1;
    }
}
