package net.mivorio.dev715649.app1008431;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the tags (artist, album, year) of an audio file given by its path or file:// URI.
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
            path = Uri.parse(path).getPath();
        }
        try {
            FileInputStream in = new FileInputStream(path);
            try {
                return TrackInfo.read(in.getFD(), 0, new File(path).length());
            } finally {
                in.close();
            }
        } catch (RuntimeException | IOException e) {
            return null;
        }
    }

    @Override
    protected void onLoaded(Object result) {
        listener.onTrackInfo((TrackInfo) result);
    }
}
