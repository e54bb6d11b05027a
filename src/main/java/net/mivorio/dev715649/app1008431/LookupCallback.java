/*
 * Passes a lookup result with its item to audio.handleLookupResult.
 */
package net.mivorio.dev715649.app1008431;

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
    public void onLookupFailed(String streamUri, int code) {
        // Only these two failure codes record the stream URI; other codes are ignored.
        if (code == MetadataTask.FAILURE_NOT_STATUS || code == MetadataTask.FAILURE_UNREADABLE) {
            audio.lastFailedStreamUri = streamUri;
        }
    }
}
