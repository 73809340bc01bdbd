package com.privano.song.devpersia;

final class Audio526316$17
implements TrackInfoCallback
{
    final Audio526316 outer;
    final AudioItem item;
    
    Audio526316$17(Audio526316 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // The progress dialog is dismissed before the info fields are refilled and the info dialog
        // is shown.
        outer.removeDialog(Audio526316.DIALOG_GETTING_TRACK_INFO);
        outer.infoTask = null;
        outer.trackInfoTitle = item.title;
        // A null track info clears album, artist and year so that values from an earlier item do
        // not show.
        if (info != null)
        {
            outer.trackInfoAlbum = info.album;
            outer.trackInfoArtist = info.artist;
            outer.trackInfoYear = info.year;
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
        outer.showDialog(Audio526316.DIALOG_TRACK_INFO);
    }
}
