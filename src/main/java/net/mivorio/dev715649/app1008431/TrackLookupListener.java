package net.mivorio.dev715649.app1008431;

/**
 * Passes lookup results for one item to Audio568547. On failure it may keep the stream's address
 * and shows nothing.
 */
final class TrackLookupListener implements TrackLookup.LookupListener {
	final Audio568547 activity;
	final AudioItem item;

	TrackLookupListener(Audio568547 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLookupResult(LookupResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onLookupFailed(String streamUri, int code) {
		// Any other failure code leaves the previously stored address unchanged.
		if (code == MetadataTask.FAILURE_NOT_STATUS || code == MetadataTask.FAILURE_UNREADABLE) {
			activity.lastFailedStreamUri = streamUri;
		}
	}
}
