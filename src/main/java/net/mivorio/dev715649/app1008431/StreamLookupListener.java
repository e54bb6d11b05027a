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
    public final void onLookupFailed(String message, int code) {
        // Only codes -3 and -1 keep the message in lastHtml. Any other error leaves it as it is.
        if (code == -3 || code == -1) {
            activity.lastHtml = message;
        }
    }
}
