package net.mivorio.dev715649.app1008431;

final class Audio568548$18 implements Runnable {

    final Audio568548 this$0;

    final AudioItem val$audioItem;

    Audio568548$18(Audio568548 audio568548, AudioItem audioitem) {
        this$0 = audio568548;
        val$audioItem = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        // Same display as a null lookup result, but the panel is ensured before the fields are
        // filled.
        this$0.ensureTrackInfoPanel();
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
