/*
 * Shows track info built from the AudioItem alone when no lookup data is used. It closes the
 * pending dialog, clears the pending lookup, and leaves artist, album, year and shoutcast empty.
 */
package net.mivorio.dev715649.app1008431;

final class FallbackRunnable implements Runnable {
    final Audio568546 audio;
    final AudioItem item;

    FallbackRunnable(Audio568546 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        audio.removeDialog(Audio568546.DIALOG_PENDING);
        audio.clearPendingLookup();

        // Unlike TrackInfoCallback, this prepares the dialog before the fields are filled.
        audio.prepareTrackInfoDialog();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio568546.DIALOG_TRACK_INFO);
    }
}
