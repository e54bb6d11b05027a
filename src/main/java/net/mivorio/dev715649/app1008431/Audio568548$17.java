package net.mivorio.dev715649.app1008431;

final class Audio568548$17
    implements TrackInfoListener
{

    final Audio568548 this$0;

    final AudioItem val$audioItem;

    Audio568548$17(Audio568548 audio568548, AudioItem audioitem)
    {
        this$0 = audio568548;
        val$audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$audioItem.title;
        // A null result still shows the panel with the item's title and description and blank
        // artist, album and year.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        // Fields are filled before the views update, and showingTrackInfo is set before the dialog
        // opens.
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.ensureTrackInfoPanel();
        this$0.showDialog(2);
    }
}
