package com.privano.song.devpersia;

/**
 * Opens dialog 2 with only the item's title and URL; album, artist, year and comment are left
 * empty.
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
        Audio526316.access$5300(outer);
        Audio526316.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoAlbum = "";
        outer.infoArtist = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audio526316.access$5100(outer);
        outer.infoChanged = true;
        outer.showDialog(2);
    }
}
