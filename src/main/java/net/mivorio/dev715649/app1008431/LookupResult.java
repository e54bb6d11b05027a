/*
 * An immutable snapshot of a stream server's status line, with one shared all-zero instance for
 * when nothing is known.
 */
package net.mivorio.dev715649.app1008431;

/**
 * What a live stream's server tells about it on its status page: whether the stream is up, its
 * listener counts, its bitrate and the song now playing.
 */
public class LookupResult {

    /**
     * All zeros leave streamStatus at 0, so the empty result reads as a stream that is down, with
     * no listeners and no title.
     */
    private static final LookupResult EMPTY = new LookupResult(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the stream is up. */
    public final int streamStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /** The arguments come in the order of the status line: CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. */
    LookupResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                 int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The one shared result that stands for "nothing known"; callers compare it by reference. */
    public static LookupResult empty() {
        return EMPTY;
    }

    /** The song now playing, or "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
