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
        Audio526316.access$5300(outer);
        outer.infoTitle = item.title;
        // A null track info clears album, artist and year so that values from an earlier item do
        // not show.
        if (trackinfo != null)
        {
            outer.infoAlbum = trackinfo.album;
            outer.infoArtist = trackinfo.artist;
            outer.infoYear = trackinfo.year;
        } else
        {
            outer.infoAlbum = "";
            outer.infoArtist = "";
            outer.infoYear = "";
        }
        // The comment is always cleared. The URL always comes from the item.
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audio526316.access$5100(outer);
        outer.infoChanged = true;
        Audio526316.access$5500(outer);
        outer.showDialog(2);
    }
}
