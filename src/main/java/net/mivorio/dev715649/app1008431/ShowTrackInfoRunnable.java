package net.mivorio.dev715649.app1008431;

/**
 * Opens dialog 2 with only the title and description, leaving artist, album, year and shoutcast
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
		// Dialog 3 is shown during the lookup, dialog 2 shows the track info.
		outer.removeDialog(3);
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
		outer.showDialog(2);
	}
}
