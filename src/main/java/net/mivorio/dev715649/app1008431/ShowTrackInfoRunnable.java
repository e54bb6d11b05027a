package net.mivorio.dev715649.app1008431;

/**
 * Opens the track-info dialog with only the title and description, leaving artist, album, year and shoutcast
 * empty.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio568547 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio568547 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio568547.DIALOG_TRACK_INFO_PROGRESS);
		activity.dismissCurrentDialog();
		// Unlike TrackInfoDialogCallback, this prepares the dialog before the fields are set.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.registerReceivers();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio568547.DIALOG_TRACK_INFO);
	}
}
