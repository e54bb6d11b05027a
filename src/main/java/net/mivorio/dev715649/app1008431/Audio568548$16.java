package net.mivorio.dev715649.app1008431;

final class Audio568548$16 implements TrackLookup.LookupListener {

    final Audio568548 this$0;

    final AudioItem val$audioItem;

    Audio568548$16(Audio568548 audio568548, AudioItem audioitem) {
        this$0 = audio568548;
        val$audioItem = audioitem;
    }

    @Override
    public final void onLookupResult(LookupResult lookupresult) {
        this$0.showTrackInfo(val$audioItem, lookupresult);
    }

    @Override
    public final void onLookupFailed(String message, int code) {
        // Only codes -3 and -1 keep the message in lastHtml. Any other error leaves it as it is.
        if (code == -3 || code == -1) {
            this$0.lastHtml = message;
        }
    }
}
