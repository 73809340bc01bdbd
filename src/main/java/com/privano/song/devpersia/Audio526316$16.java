/*
 * Load callback bound to one activity and audio item: a successful load passes the result to
 * showStreamTrackInfo for that item, error codes -3 and -1 store the message in lastBadHtml, and
 * other errors are ignored.
 */
package com.privano.song.devpersia;

final class Audio526316$16
implements UrlInfoTask.LoadCallback
{
    final Audio526316 outer;
    final AudioItem item;
    
    Audio526316$16(Audio526316 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        outer.showStreamTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        if (code == -3 || code == -1)
            outer.lastBadHtml = message;
    }
}
