package net.mivorio.dev715649.app1008431;

/**
 * Shows the track dialog with only the item's title and description; every other field is blanked.
 */
final class FallbackRunnable implements Runnable {
    final Audio568546 audio;
    final AudioItem item;

    FallbackRunnable(Audio568546 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        audio.clearScreenLockOverride();

        // The lock-screen override is requested again before the fields are filled.
        audio.requestLockScreenOverride();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
