/*
 * Runs TrackInfo.read off the main thread over the byte range that an AssetFileDescriptor covers
 * inside the package file, then hands the result to the listener. Any exception while reading
 * becomes a null result, and the descriptor is closed in every case.
 */
package net.mivorio.dev715649.app1008431;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags (artist, album, year) of an asset opened with AssetManager.openFd, then closes
 * the descriptor.
 */
public class AssetLoadTask extends MetadataLoadTask<AssetFileDescriptor> {

    private final TrackInfoListener listener;

    public AssetLoadTask(TrackInfoListener listener, Runnable onFailure) {
        super(onFailure);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor passed to execute is read.
        AssetFileDescriptor afd = params[0];
        try {
            // The offset and length are needed because the asset is a slice of a larger file, not
            // a file of its own.
            return TrackInfo.read(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (Exception e) {
            return null;
        } finally {
            try {
                afd.close();
            } catch (IOException ignored) {
                // Nothing more is read from it.
            }
        }
    }

    @Override
    protected void onLoaded(Object result) {
        listener.onTrackInfo((TrackInfo) result);
    }
}
