/*
 * Run on the main thread when a track-info lookup fails: it closes the loading dialog and shows a
 * long toast saying the info couldn't be had.
 */
package net.mivorio.dev715649.app1008431;

import android.widget.Toast;

final class StreamLookupErrorRunnable
    implements Runnable
{

    final Audio568548 activity;

    StreamLookupErrorRunnable(Audio568548 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio568548.DIALOG_LOADING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
