package com.privano.song.devpersia;

/**
 * Opens dialog 2 with only the item's title and description; album, artist, year and the
 * Shoutcast section are left empty.
 */
final class Audio526316$18
implements Runnable
{
    final Audio526316 outer;
    final AudioItem item;
    
    Audio526316$18(Audio526316 audio526316, AudioItem audioitem)
    {
        outer = audio526316;
        item = audioitem;
    }

    @Override
	public final void run()
    {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoAlbum = "";
        outer.trackInfoArtist = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
