/*
 * Routes the outcome of an AsyncTask on the main thread. A non-null result from the subclass's
 * doInBackground goes to onLoaded. A null result goes first to onFailed and then to the optional
 * onFailure runnable.
 */
package net.mivorio.dev715649.app1008431;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups: loads on a worker thread, then on the main thread hands the
 * result to the subclass's listener or, on failure, tells the listener (if it has a failure call)
 * and runs the onFailure runnable. A cancelled task calls nothing.
 */
public abstract class MetadataLoadTask<Params> extends AsyncTask<Params, Void, Object> {

    private final Runnable onFailure;

    protected MetadataLoadTask(Runnable onFailure) {
        this.onFailure = onFailure;
    }

    /** doInBackground returns what was loaded, or null when the lookup failed. */
    @Override
    protected final void onPostExecute(Object result) {
        if (result != null) {
            onLoaded(result);
        } else {
            onFailed();
            // onFailure may be null. It runs after onFailed, so the listener hears of the failure
            // first.
            if (onFailure != null) {
                onFailure.run();
            }
        }
    }

    /** Hands what doInBackground loaded to the listener. */
    protected abstract void onLoaded(Object result);

    /** Tells the listener of the failure, where it has a call for that. */
    protected void onFailed() {
    }
}
