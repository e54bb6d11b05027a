/*
 * Answers an asset or file tag read for one item: it closes the progress and current dialogs,
 * copies title, tags and description into the activity's track-info fields, and opens the
 * track-info dialog.
 */
package net.mivorio.dev715649.app1008431;

/**
 * Fills in the track-info fields for one item and opens the track-info dialog once the lookup
 * answers.
 */
final class TrackInfoDialogCallback implements TrackInfoListener {
	final Audio568547 activity;
	final AudioItem item;

	TrackInfoDialogCallback(Audio568547 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Both dialogs close before the fields change, so neither can show half-updated values.
		activity.removeDialog(Audio568547.DIALOG_TRACK_INFO_PROGRESS);
		activity.dismissCurrentDialog();
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier item never show.
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always blank for tags read this way.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Receivers are registered and showingTrackInfo is set before the dialog is prepared and
		// opened.
		activity.registerReceivers();
		activity.showingTrackInfo = true;
		// The fields must be set before this call and before showDialog.
		activity.prepareTrackInfoDialog();
		activity.showDialog(Audio568547.DIALOG_TRACK_INFO);
	}
}
