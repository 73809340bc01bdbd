package com.privano.song.devpersia;

/**
 * Opens the track info dialog with only the item's title and description; album, artist, year and the
 * Shoutcast section are left empty.
 */
final class Audio526316$18
implements Runnable
{
    final Audio526316 outer;
    final AudioItem item;
    
    Audio526316$18(Audio526316 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
	public final void run()
    {
        outer.removeDialog(Audio526316.DIALOG_GETTING_TRACK_INFO);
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
        outer.showDialog(Audio526316.DIALOG_TRACK_INFO);
    }
}
