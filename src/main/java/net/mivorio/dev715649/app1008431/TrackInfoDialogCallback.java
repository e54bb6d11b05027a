package net.mivorio.dev715649.app1008431;

/**
 * Fills in the track-info fields for one item and opens the track-info dialog once the lookup
 * answers.
 */
final class TrackInfoDialogCallback implements TrackInfoListener {
	final Audio568547 outer;
	final AudioItem item;

	TrackInfoDialogCallback(Audio568547 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		outer.removeDialog(Audio568547.DIALOG_TRACK_INFO_PROGRESS);
		outer.dismissCurrentDialog();
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier item never show.
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.registerReceivers();
		outer.showingTrackInfo = true;
		// The fields must be set before this call and before showDialog.
		outer.prepareTrackInfoDialog();
		outer.showDialog(Audio568547.DIALOG_TRACK_INFO);
	}
}
