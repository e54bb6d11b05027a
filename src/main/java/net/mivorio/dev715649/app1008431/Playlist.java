/*
 * Holds an unmodifiable list of AudioItems plus mutable playback state: the current item index, a
 * permutation that is walked under SHUFFLE, and the repeat and shuffle modes that previous and
 * advance consult. PlaylistBuilder collects tracks from resource arrays, can fetch RSS feeds over
 * HTTP, and can be cancelled from another thread. Its build() then constructs the Playlist under
 * the class lock that complete() waits on. PlaylistStore writes this state to a JSON file through
 * toJson and restores it through fromJson. Entries of order and currentIndex are item indexes,
 * while play positions index into order.
 */
package net.mivorio.dev715649.app1008431;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A player's list of tracks, with the current track, the play order and the repeat and shuffle
 * modes. Its items don't change once built; the play order and the current track do.
 */
public class Playlist {
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum ExpandMode {
        /** Feed entries are expanded into their tracks when the playlist is built by the manager. */
        AUTOMATIC
    }

    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track played to its end. */
        COMPLETED
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Shared by the shuffle of every playlist.
     */
    private static final Random random = new Random();

    public final String id;
    public final String name;
    /** The asset sub-folder that asset tracks are in. */
    public final String folder;
    public final String activityClassName;
    public final ExpandMode expandMode;
    public volatile RepeatMode repeatMode;
    public volatile ShuffleMode shuffleMode;
    /**
     * toJson does not write this field, so a playlist restored by fromJson starts as Stopped.
     */
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    // Copied by the playlist manager into the rebuilt playlist.
    public final int baseResId;
    public final String resources;
    public final String packageName;
    public final String prefix;
    // Copied by Audio568548's playlist manager into the rebuilt playlist.
    public final String author;
    public final String artwork;
    public final String description;
    public final String link;
    // Copied by Audio568546's playlist manager into the rebuilt playlist.
    public final String artist;
    public final String album;
    public final String artworkUrl;
    public final String genre;

    /**
     * An unmodifiable wrapper over a fresh copy, so later changes to the builder's list don't
     * reach it.
     */
    private final List<AudioItem> items;
    /** The shuffled play order: positions into items, walked under SHUFFLE. */
    private volatile int[] order;
    /**
     * -1 means no track is selected. Otherwise it stays within 0..size-1, because setCurrentIndex
     * ignores other values and trackAt only yields stored order entries or in-range positions.
     */
    private volatile int currentIndex = -1;

    private Playlist(PlaylistBuilder builder, List<AudioItem> items) {
        id = builder.key;
        name = builder.name;
        // Takes what comes before the first '/'. Example: the key "rock/Live" gives "rock". A key
        // with no '/', or one that starts with '/', gives "".
        folder = builder.key != null && builder.key.indexOf('/') > 0
                ? builder.key.substring(0, builder.key.indexOf('/')) : "";
        activityClassName = builder.activityClassName;
        expandMode = builder.expandMode;
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        baseResId = builder.baseResId;
        resources = builder.resources;
        packageName = builder.packageName;
        prefix = builder.prefix;
        author = builder.author;
        artwork = builder.artwork;
        description = builder.description;
        link = builder.link;
        artist = builder.artist;
        album = builder.album;
        artworkUrl = builder.artworkUrl;
        genre = builder.genre;
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        // Starts as the identity order 0,1,2,..., which gives the same sequence that SEQUENTIAL
        // play walks.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // currentIndex is still -1 here, so this shuffle moves no track to the front.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /** Whether the track arrays hold an entry that is expanded into tracks, such as a feed. */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Stops at the shorter array and returns on the first FEED entry. Example: types {HTTP,
        // FEED} with a single file is never found expandable.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Waits until no playlist is being built on another thread, so that one can be compared. */
    static void complete() {
        // The block is empty. It only waits for the lock that build() holds while it constructs. A
        // feed expansion in expandFromArrays runs outside this lock and is not waited for.
        synchronized (Playlist.class) {
            // Builds hold this lock.
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Selects a track; an index that names none is ignored. */
    public void setCurrentIndex(int index) {
        // An out-of-range index keeps the previous selection, including -1.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even though it is the value when nothing is selected.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match by AudioItem.matches wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A case-sensitive comparison of URIs. With duplicate URIs, the first one wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the other playlist is a version of this one: the same id. */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids count as the same, because TextUtils.equals treats two nulls
        // as equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** Whether the other playlist is this one with the same tracks in the same play order. */
    public boolean isIdentical(Playlist other) {
        if (other == this) {
            return true;
        }
        // The cheap checks come first: id, then length, then play order. Only after them are the
        // items compared pairwise in list order.
        if (!isSameAs(other) || other.size() != size() || !hasSameOrder(other)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the stored permutation whatever the shuffle mode. Under SEQUENTIAL, two
        // playlists can fail this check while still playing in the same order.
        return other != null && Arrays.equals(order, other.order);
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        // Shuffles a copy and assigns it at the end, so a reader of the volatile order sees either
        // the old permutation or the new one, never a half-shuffled array.
        int[] shuffled = order.clone();
        for (int i = shuffled.length - 1; i > 0; i--) {
            // j is drawn from 0..i inclusive, as the Fisher–Yates shuffle needs for every
            // permutation to be equally likely.
            int j = random.nextInt(i + 1);
            int swap = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = swap;
        }
        // Swaps the current track into position 0 so that shuffled play starts with it. Example:
        // {2,0,1} with current 1 becomes {1,0,2}. With -1 selected, no entry matches and the drawn
        // order stays as it is.
        for (int i = 0; i < shuffled.length; i++) {
            if (shuffled[i] == currentIndex) {
                shuffled[i] = shuffled[0];
                shuffled[0] = currentIndex;
            }
        }
        order = shuffled;
    }

    /** The track at a play position: from the shuffled order under SHUFFLE, else the list's own. */
    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int playPosition() {
        // A linear search that returns -1 when nothing is selected. That makes advance start at
        // position 0 and previous wrap to the last position.
        for (int i = 0; i < order.length; i++) {
            if (trackAt(i) == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /** Moves to the track before the current one in the play order, from the first to the last. */
    public boolean previous() {
        if (order.length == 0) {
            return false;
        }
        int position = playPosition();
        // Example with three tracks under SEQUENTIAL: from index 0 this moves to 2, and from 2 to
        // 1. The repeat mode is not consulted.
        currentIndex = trackAt(position <= 0 ? order.length - 1 : position - 1);
        return true;
    }

    /**
     * Moves to the next track in the play order. A finished track repeats under ONE_TRACK, and the
     * end of the list wraps to its start under ALL_TRACKS or when the user asks. False when
     * playback is to stop.
     */
    public boolean advance(AdvanceReason reason) {
        if (order.length == 0) {
            return false;
        }
        // Under ONE_TRACK, a finished track leaves currentIndex unchanged and returns true, so the
        // caller plays the same item again. A MANUAL skip ignores ONE_TRACK.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int next = playPosition() + 1;
        if (next >= order.length) {
            // Example with three tracks at play position 2: a COMPLETED advance under OFF returns
            // false and keeps the last track selected. A MANUAL advance, or COMPLETED under
            // ALL_TRACKS, wraps to position 0.
            if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = trackAt(next);
        return true;
    }

    private JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value removes the key, so null fields are absent from the
        // file and fromJson's optString(..., null) returns null for them. folder and playbackState
        // are not stored; folder is derived again from id.
        JSONObject json = new JSONObject()
                .put("id", id).put("name", name)
                .put("activityClassName", activityClassName)
                .put("expandMode", expandMode != null ? expandMode.name() : null)
                .put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name())
                .put("baseResId", baseResId).put("resources", resources)
                .put("packageName", packageName).put("prefix", prefix)
                .put("author", author).put("artwork", artwork)
                .put("description", description).put("link", link)
                .put("artist", artist).put("album", album)
                .put("artworkUrl", artworkUrl).put("genre", genre)
                .put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                    .put("uri", item.uri).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("type", item.type.name()));
        }
        // The permutation is written whatever the shuffle mode, so it survives a save and load
        // made under SEQUENTIAL.
        JSONArray playOrder = new JSONArray();
        for (int position : order) {
            playOrder.put(position);
        }
        return json.put("items", tracks).put("order", playOrder);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        // id is required. getString throws JSONException when it is missing, which
        // PlaylistStore.load reports as a bad file.
        PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.optString("name", null));
        builder.activityClassName = json.optString("activityClassName", null);
        // An unknown enum name makes valueOf throw IllegalArgumentException, which load also turns
        // into an IOException.
        builder.expandMode = json.has("expandMode") ? ExpandMode.valueOf(json.getString("expandMode")) : null;
        builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        builder.baseResId = json.optInt("baseResId");
        builder.resources = json.optString("resources", null);
        builder.packageName = json.optString("packageName", null);
        builder.prefix = json.optString("prefix", null);
        builder.author = json.optString("author", null);
        builder.artwork = json.optString("artwork", null);
        builder.description = json.optString("description", null);
        builder.link = json.optString("link", null);
        builder.artist = json.optString("artist", null);
        builder.album = json.optString("album", null);
        builder.artworkUrl = json.optString("artworkUrl", null);
        builder.genre = json.optString("genre", null);
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("title"), track.optString("description", null),
                    track.getString("uri"), AudioItem.TrackType.valueOf(track.getString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            builder.items.add(item);
        }
        // Built with the builder's default SEQUENTIAL mode, so the constructor doesn't shuffle.
        // The saved mode and saved order are applied afterwards.
        Playlist playlist = builder.build();
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        JSONArray playOrder = json.getJSONArray("order");
        int[] order = new int[playOrder.length()];
        for (int i = 0; i < order.length; i++) {
            order[i] = playOrder.getInt(i);
        }
        // A saved order whose length differs from the track count is dropped, and the identity
        // order is kept. An order of matching length is used as stored.
        if (order.length == playlist.size()) {
            playlist.order = order;
        }
        // A saved index outside the list, including -1, leaves no track selected.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Builds a playlist from the track arrays, either as they are or with each expandable entry
     * replaced by the tracks it lists. An expansion can be cancelled from another thread.
     */
    public static class PlaylistBuilder {
        /** The playlist's id: "folder/name", where folder is the asset sub-folder. */
        public String key;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public int baseResId;
        public String resources;
        public String packageName;
        public String prefix;
        public String author;
        public String artwork;
        public String description;
        public String link;
        public String artist;
        public String album;
        public String artworkUrl;
        public String genre;

        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() and the status getters are called from threads other than the
         * one that expands.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        /** A builder for the screen that the context is, named by its title. */
        public PlaylistBuilder(Context context) {
            // With a context that is not an Activity, the name is null, and the id always starts
            // as null.
            this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null);
        }

        public PlaylistBuilder(String id, String name) {
            this.key = id;
            this.name = name;
        }

        /** Adds the arrays' entries as tracks, without expanding any. */
        public PlaylistBuilder loadResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId), false);
        }

        /**
         * Adds the arrays' entries as tracks, replacing each feed entry by the tracks that its
         * address lists. A feed that can't be read or parsed fails the whole build.
         */
        public PlaylistBuilder expandFromArrays(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started and finished bracket the expansion, so finished is set even when a feed
            // fails or the build is cancelled.
            started = true;
            try {
                return addTracks(files, titles, descriptions, types, true);
            } finally {
                finished = true;
            }
        }

        private PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types, boolean expand) {
            // titles, descriptions and types must be at least as long as files. cancelled is
            // checked before each entry, so a cancel skips the entries that remain, and build()
            // then returns null.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
                // Without expand, a feed entry is kept as a single track of type FEED.
                if (expand && type == AudioItem.TrackType.FEED) {
                    try {
                        addFeedTracks(files[i]);
                    } catch (IOException e) {
                        // When the error comes after cancel(), for example from its disconnect, it
                        // is not recorded as a failure. Either way, the remaining entries are
                        // skipped.
                        if (!cancelled) {
                            e.printStackTrace();
                            failed = true;
                        }
                        return this;
                    } catch (XmlPullParserException e) {
                        if (!cancelled) {
                            e.printStackTrace();
                            failed = true;
                        }
                        return this;
                    }
                } else {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                }
            }
            return this;
        }

        /** Reads an RSS feed: each item with an enclosure becomes an HTTP track. */
        private void addFeedTracks(String address) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
            // Published so that cancel() on another thread can disconnect the connection this
            // thread is using.
            connection = conn;
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            try {
                // Integer division by 100 accepts any 2xx code, such as 200 or 204. A 404 gives 4
                // and fails the build.
                if (conn.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + address);
                }
                InputStream in = conn.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser work out the input's encoding itself.
                parser.setInput(in, null);
                String title = null;
                String description = null;
                String enclosure = null;
                boolean inItem = false;
                // Also stops between events on cancel. Tracks already added from this feed stay in
                // items, but build() returns null for a cancelled builder.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("item".equals(tag)) {
                            // inItem keeps the channel's own title and description from being
                            // taken as a track's.
                            inItem = true;
                            // Each <item> starts fresh, so an earlier item's fields never carry
                            // over to the next.
                            title = description = enclosure = null;
                        } else if (inItem && "title".equals(tag)) {
                            // nextText returns the element's text and leaves the parser on its end
                            // tag, so the loop's next() moves past it.
                            title = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            description = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        // An item without an enclosure URL is skipped. A missing title falls back
                        // to the URL.
                        if (enclosure != null) {
                            items.add(new AudioItem(title != null ? title : enclosure, description, enclosure,
                                    AudioItem.TrackType.HTTP));
                        }
                    }
                }
            } finally {
                conn.disconnect();
                // Cleared so that a later cancel() does not disconnect a connection that is
                // already finished.
                connection = null;
            }
        }

        /** The playlist, or null if an expansion failed or was cancelled. */
        public Playlist build() {
            synchronized (Playlist.class) {
                // Holds the lock that complete() waits on. A failed or cancelled builder yields
                // null.
                return failed || cancelled ? null : new Playlist(this, items);
            }
        }

        /** Whether an expansion has started. */
        public boolean isStarted() {
            return started;
        }

        /** Whether an expansion has ended. */
        public boolean isFinished() {
            return finished;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops an expansion, also while it waits for a feed. */
        public void cancel() {
            // Set before the disconnect, so that any IOException the disconnect causes in
            // addTracks finds cancelled true and is not counted as a failure.
            cancelled = true;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Keeps a playlist as JSON in the app's files, with the time it was saved. A load can be
     * cancelled from another thread by setting state to CANCELLED.
     */
    public static class PlaylistStore {
        public enum State {
            IDLE, LOADING, SAVING, DONE, CANCELLED, ERROR
        }

        /**
         * Volatile so that another thread can set CANCELLED while load() reads.
         */
        public volatile State state = State.IDLE;
        /** When the loaded playlist was saved, in milliseconds since 1970. */
        public long lastModified;

        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the named file; FileNotFoundException when there is none. */
        public void load(Context context, String fileName) throws IOException {
            // This assignment replaces any earlier state, so a CANCELLED set before load() starts
            // has no effect.
            state = State.LOADING;
            File file = context.getFileStreamPath(fileName);
            // A missing file sets ERROR and throws, keeping the previous playlist and
            // lastModified.
            if (!file.exists()) {
                state = State.ERROR;
                throw new FileNotFoundException(file.getPath());
            }
            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(new FileInputStream(file), UTF8);
            try {
                char[] buffer = new char[8192];
                // Ends at end of file, or between chunks once state is CANCELLED.
                for (int n; (n = reader.read(buffer)) > 0 && state != State.CANCELLED; ) {
                    text.append(buffer, 0, n);
                }
            } finally {
                reader.close();
            }
            if (state == State.CANCELLED) {
                // A cancelled load returns quietly with state CANCELLED and keeps the previous
                // playlist and lastModified.
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                playlist = fromJson(json.getJSONObject("playlist"));
                lastModified = json.getLong("saved");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.ERROR;
                throw new IOException("Bad playlist file " + fileName, e);
            } catch (IllegalArgumentException e) {
                state = State.ERROR;
                throw new IOException("Bad playlist file " + fileName, e);
            }
        }

        /** Writes the playlist to the named file, replacing it only once the whole is written. */
        public void save(Context context, String fileName) throws IOException {
            state = State.SAVING;
            File file = context.getFileStreamPath(fileName);
            // Writes go to a sibling ".tmp" file, so a failure before the rename leaves the
            // existing file as it was.
            File temp = new File(file.getPath() + ".tmp");
            OutputStream out = new FileOutputStream(temp);
            try {
                // The save time is stored next to the playlist, and load() reads it back into
                // lastModified. save() itself does not update lastModified.
                JSONObject json = new JSONObject().put("saved", System.currentTimeMillis())
                        .put("playlist", playlist.toJson());
                out.write(json.toString().getBytes(UTF8));
            } catch (JSONException e) {
                state = State.ERROR;
                throw new IOException("Can't write playlist " + fileName, e);
            } finally {
                out.close();
            }
            // renameTo reports failure by returning false rather than throwing, so its result is
            // checked to set ERROR.
            if (!temp.renameTo(file)) {
                state = State.ERROR;
                throw new IOException("Can't replace " + file);
            }
            state = State.DONE;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasError() {
            return state == State.ERROR;
        }

        /**
         * The context is not used. The result is null until a load succeeds, unless a playlist was
         * passed to the constructor.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }
    }
}
