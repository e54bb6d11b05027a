package net.mivorio.dev715649.app1008431;

import android.widget.Toast;

/**
 * Closes the lookup's progress dialog and shows an error toast. No track-info dialog opens.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio568547 activity;

	TrackInfoErrorRunnable(Audio568547 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio568547.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
