package com.privano.song.devpersia;

final class Audio526316$17
implements TrackInfoCallback
{
    final Audio526316 outer;
    final AudioItem item;
    
    Audio526316$17(Audio526316 audio526316, AudioItem audioitem)
    {
        outer = audio526316;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is dismissed before the info fields are refilled and dialog 2 is shown.
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackInfoTitle = item.title;
        // A null track info clears album, artist and year so that values from an earlier item do
        // not show.
        if (trackinfo != null)
        {
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoAlbum = "";
            outer.trackInfoArtist = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast section is always cleared. The description always comes from the item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackItem = null;
        outer.showDialog(2);
    }
}
