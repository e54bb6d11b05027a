/*
 * A MetadataLoadTask that opens a MediaMetadataRetriever on the source in the background, builds a
 * TrackInfo from it, and passes that to the listener from onLoaded.
 */
package net.mivorio.dev715649.app1008431;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags (artist, album, year) of an audio file given by its path, a file:// URI or an
 * http(s) address.
 */
public class FileLoadTask extends MetadataLoadTask<String> {

    private final TrackInfoListener listener;

    public FileLoadTask(TrackInfoListener listener, Runnable onFailure) {
        super(onFailure);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        String path = params[0];
        if (path != null && path.startsWith("file:")) {
            // A file: URI is reduced to its path, since the retriever's plain-path form takes a
            // file system path.
            path = Uri.parse(path).getPath();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                if (path.startsWith("http:") || path.startsWith("https:")) {
                    // Network addresses go through the overload that takes a header map, here an
                    // empty one.
                    retriever.setDataSource(path, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(path);
                }
                return TrackInfo.read(retriever);
            } finally {
                retriever.release();
            }
        } catch (Exception e) {
            // Any failure, including setting the source, yields null instead of a TrackInfo.
            return null;
        }
    }

    @Override
    protected void onLoaded(Object result) {
        listener.onTrackInfo((TrackInfo) result);
    }
}
