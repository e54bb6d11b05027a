package net.mivorio.dev715649.app1008431;

import android.widget.Toast;

/**
 * Closes lookup dialog 3 and shows an error toast. No track-info dialog opens.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio568547 outer;

	TrackInfoErrorRunnable(Audio568547 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
