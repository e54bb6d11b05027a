/*
 * One-method callback for read tags; implementations here treat a null info as no tags.
 */
package net.mivorio.dev715649.app1008431;

/**
 * Receives the tags that an AssetLoadTask or FileLoadTask read, on the main thread.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
