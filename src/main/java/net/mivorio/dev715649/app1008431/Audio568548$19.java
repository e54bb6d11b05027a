package net.mivorio.dev715649.app1008431;

import android.widget.Toast;

final class Audio568548$19
    implements Runnable
{

    final Audio568548 this$0;

    Audio568548$19(Audio568548 audio568548)
    {
        this$0 = audio568548;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
