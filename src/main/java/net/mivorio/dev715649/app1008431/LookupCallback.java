package net.mivorio.dev715649.app1008431;

/**
 * Hands a successful result on together with the item it was created for.
 */
final class LookupCallback implements TrackLookup.LookupListener {
    final Audio568546 audio;
    final AudioItem item;

    LookupCallback(Audio568546 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onLookupResult(LookupResult result) {
        audio.handleLookupResult(item, result);
    }

    @Override
    public void onLookupFailed(String html, int error) {
        // Only errors -3 and -1 keep the returned HTML; other errors are dropped.
        if (error == -3 || error == -1) {
            audio.lastBadHtml = html;
        }
    }
}
