package net.mivorio.dev715649.app1008431;

final class TrackTagsFallbackRunnable implements Runnable {

    final Audio568548 activity;

    final AudioItem item;

    TrackTagsFallbackRunnable(Audio568548 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // Same display as a null lookup result, but the panel is ensured before the fields are
        // filled.
        activity.ensureTrackInfoPanel();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
