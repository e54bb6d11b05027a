/*
 * Fills the Audio568546 track info fields from the AudioItem and the received TrackInfo, then
 * shows the track info dialog. A null info leaves artist, album and year empty.
 */
package net.mivorio.dev715649.app1008431;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio568546 audio;
    final AudioItem item;

    TrackInfoCallback(Audio568546 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        // The pending dialog is closed and the pending lookup cleared before the result is shown.
        audio.removeDialog(Audio568546.DIALOG_PENDING);

        audio.clearPendingLookup();

        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
        }
        // Shoutcast info is always cleared on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // All fields are set before updateTrackInfo and showDialog, which read them.
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(Audio568546.DIALOG_TRACK_INFO);
    }
}
