package net.mivorio.dev715649.app1008431;

import android.widget.Toast;

/**
 * Closes the lookup's progress dialog and shows an error toast. No track-info dialog opens.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio568547 outer;

	TrackInfoErrorRunnable(Audio568547 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio568547.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
