package net.mivorio.dev715649.app1008431;

/**
 * Opens the track-info dialog with only the title and description, leaving artist, album, year and shoutcast
 * empty.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio568547 outer;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio568547 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio568547.DIALOG_TRACK_INFO_PROGRESS);
		outer.dismissCurrentDialog();
		// Unlike TrackInfoDialogCallback, this prepares the dialog before the fields are set.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.registerReceivers();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio568547.DIALOG_TRACK_INFO);
	}
}
