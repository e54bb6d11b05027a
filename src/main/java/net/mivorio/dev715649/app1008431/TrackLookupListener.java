package net.mivorio.dev715649.app1008431;

/**
 * Passes lookup results for one item to Audio568547. On failure it may keep the returned page and
 * shows nothing.
 */
final class TrackLookupListener implements TrackLookup.LookupListener {
	final Audio568547 outer;
	final AudioItem item;

	TrackLookupListener(Audio568547 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLookupResult(LookupResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onLookupFailed(String html, int failureTest) {
		// Keep the page only for failure codes -3 and -1.
		if (failureTest == -3 || failureTest == -1) {
			// Any other failure code leaves the previously stored page unchanged.
			outer.lastBadHtml = html;
		}
	}
}
