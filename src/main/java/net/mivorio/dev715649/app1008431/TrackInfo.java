/*
 * Reads artist, album and year through a MediaMetadataRetriever, either a new one on a file
 * section or one the caller already set up, and keeps them as strings.
 */
package net.mivorio.dev715649.app1008431;

import android.media.MediaMetadataRetriever;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * The tags read from an audio file: artist, album and year, each "" when the file has no such tag.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of the audio data at offset..offset+length in the file. The retriever throws a
     * RuntimeException for data it can't read.
     */
    static TrackInfo read(FileDescriptor fd, long offset, long length) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // offset and length let a section of a larger file, such as an asset inside the app
            // package, be read.
            retriever.setDataSource(fd, offset, length);
            return read(retriever);
        } finally {
            // Released even when setDataSource or a read throws, so no retriever is left open.
            retriever.release();
        }
    }

    /** The tags of the retriever's data source. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata returns null for a missing tag; the year stays the raw tag text,
        // unparsed.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
