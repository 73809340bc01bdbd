package com.privano.song.devpersia;

/**
 * Load callback bound to one item that hands successful results back to the outer activity.
 */
final class Audio526316$16
implements UrlInfoTask.LoadCallback
{
    final Audio526316 outer;
    final AudioItem item;
    
    Audio526316$16(Audio526316 audio526316, AudioItem audioitem)
    {
        outer = audio526316;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        outer.showStreamTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the message in lastBadHtml. Any other error code is
        // ignored here.
        if (i == -3 || i == -1)
            outer.lastBadHtml = s;
    }
}
