/*
 * Holds LookupListener, the callback a stream status lookup reports to; the private constructor
 * keeps the class from being created.
 */
package net.mivorio.dev715649.app1008431;

/**
 * Holds the listener type of the live-stream status lookup that MetadataTask runs.
 */
public final class TrackLookup {

    private TrackLookup() {
    }

    /** Called on the main thread with the stream's status, or with the reason it couldn't be had. */
    public interface LookupListener {
        /**
         * StreamLookupListener passes the result on to the activity's showTrackInfo.
         */
        void onLookupResult(LookupResult result);

        /**
         * @param streamUri the stream address that was looked up
         * @param code {@link MetadataTask#FAILURE_UNREADABLE} when the status page could not be
         *             read, {@link MetadataTask#FAILURE_NOT_STATUS} when it was not a status line
         */
        void onLookupFailed(String streamUri, int code);
    }
}
