/*
 * Ties a stream status lookup to one activity and item: a result is handed to showTrackInfo with
 * the item, and an unreadable or non-status reply records the stream address in
 * lastFailedStreamUri. A failure shows nothing itself.
 */
package net.mivorio.dev715649.app1008431;

final class StreamLookupListener implements TrackLookup.LookupListener {

    final Audio568548 activity;

    final AudioItem item;

    StreamLookupListener(Audio568548 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLookupResult(LookupResult result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onLookupFailed(String streamUri, int code) {
        // Any other error leaves lastFailedStreamUri as it is.
        if (code == MetadataTask.FAILURE_NOT_STATUS || code == MetadataTask.FAILURE_UNREADABLE) {
            activity.lastFailedStreamUri = streamUri;
        }
    }
}
