package net.mivorio.dev715649.app1008431;

import android.widget.Toast;

final class ErrorRunnable implements Runnable {
    final Audio568546 audio;

    ErrorRunnable(Audio568546 audio) {
        this.audio = audio;
    }

    /**
     * Closes the pending dialog and shows a long toast; the track info fields stay unchanged.
     */
    @Override
    public void run() {
        audio.removeDialog(Audio568546.DIALOG_PENDING);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
