/*
 * An AsyncTask that deletes every given path in the background and passes one combined result to
 * the listener, if any, on the main thread.
 */
package net.mivorio.dev715649.app1008431;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener on the main thread whether all of
 * them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onComplete(boolean result);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted; only a path that still exists after a
            // failed delete makes the result false. With no paths the result stays true.
            if (!file.delete() && file.exists()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            listener.onComplete(result);
        }
    }
}
