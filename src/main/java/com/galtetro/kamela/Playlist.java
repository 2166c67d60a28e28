/*
 * Keeps a track list with a current index and maps list indexes to the playing order through
 * positionOf and indexAt, so moveToNext and moveToPrevious work alike in sequential and shuffle
 * mode. Builder turns arrays into tracks as they are, and PlaylistExpander makes a playlist while
 * fetching remote M3U and PLS lists; both finish through create. PlaylistStore carries a playlist
 * to and from JSON, writing toJson's output and loading what the JSON constructor reads. The
 * expander and the store keep volatile states that another thread sets to CANCELLED.
 */
package com.galtetro.kamela;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track, a shuffle order and the modes that decide which track
 * comes next. The activity and the playback service may share one instance.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum Type {AUTOMATIC}

    public enum AdvanceReason {MANUAL, TRACK_ENDED}

    Type type = Type.AUTOMATIC;
    String id;
    String name;
    /**
     * The asset folder of the playlist's asset tracks; null for the assets' root.
     */
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    int lastPosition;
    RepeatMode repeatMode = RepeatMode.OFF;
    int revision;
    List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indexes; for example, [2, 0, 1] plays index 2 first. It is null until
     * shuffle runs or a stored order is loaded.
     */
    List<Integer> shuffleOrder;
    /**
     * Not written by toJson, so a restored playlist starts Stopped.
     */
    AudioService.State playerState = AudioService.State.Stopped;
    String title;
    String description;
    String author;
    long createdMillis;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * A playlist from the data a store has read.
     */
    public Playlist(PlaylistStore store, Context context) {
        // store.data must be set, so the store must have been read successfully first.
        JSONObject data = store.data;
        // valueOf throws IllegalArgumentException for an unknown name, so one unexpected mode or
        // type fails the whole load.
        type = Type.valueOf(data.optString("type", Type.AUTOMATIC.name()));
        id = data.optString("id", null);
        name = data.optString("name", null);
        folder = data.optString("folder", null);
        shuffleMode = ShuffleMode.valueOf(data.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(data.optString("repeatMode", RepeatMode.OFF.name()));
        lastPosition = data.optInt("lastPosition");
        revision = data.optInt("revision");
        title = data.optString("title", null);
        description = data.optString("description", null);
        author = data.optString("author", null);
        createdMillis = data.optLong("createdMillis");
        JSONArray itemArray = data.optJSONArray("items");
        for (int i = 0; itemArray != null && i < itemArray.length(); i++) {
            JSONObject itemData = itemArray.optJSONObject(i);
            // optString without a fallback gives "" for a missing key, so loaded tracks have empty
            // rather than null text.
            AudioItem item = new AudioItem(itemData.optString("location"), itemData.optString("title"),
                    itemData.optString("description"), AudioItem.Type.valueOf(itemData.optString("type")));
            item.artist = itemData.optString("artist");
            item.album = itemData.optString("album");
            item.year = itemData.optString("year");
            items.add(item);
        }
        JSONArray order = data.optJSONArray("shuffleOrder");
        if (order != null) {
            shuffleOrder = new ArrayList<>();
            // Taken as stored; isShuffled replaces the order when its size differs from the track
            // count.
            for (int i = 0; i < order.length(); i++) shuffleOrder.add(order.optInt(i));
        }
        // Without a stored value the first track is current, or none for an empty list; a stored
        // value is taken as is, without the range check of setCurrentIndex.
        currentIndex = data.optInt("currentIndex", items.isEmpty() ? -1 : 0);
    }

    JSONObject toJson() throws JSONException {
        // org.json's put with a null value removes the key, so null fields are left out and the
        // constructor's optString(..., null) reads them back as null.
        JSONObject data = new JSONObject()
                .put("type", type.name()).put("id", id).put("name", name).put("folder", folder)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("lastPosition", lastPosition).put("revision", revision)
                .put("title", title).put("description", description).put("author", author)
                .put("createdMillis", createdMillis).put("currentIndex", currentIndex);
        JSONArray itemArray = new JSONArray();
        for (AudioItem item : items) {
            itemArray.put(new JSONObject().put("location", item.location).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name())
                    .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        data.put("items", itemArray);
        if (shuffleOrder != null) data.put("shuffleOrder", new JSONArray(shuffleOrder));
        return data;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    /**
     * Whether the other playlist is this one, possibly another copy of it: the ids match.
     */
    public boolean isSameAs(Playlist other) {
        // Two playlists whose ids are both null count as the same.
        return other != null && ObjectHelper.equal(id, other.id);
    }

    /**
     * Makes a new random order of all tracks.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) order.add(i);
        // Uses Collections.shuffle's default random source; currentIndex is left as it is.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Playlists shared by the activity and the service are changed on the main thread only.
     */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("A shared playlist is changed off the main thread");
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves the current track as it is.
     */
    public void setCurrentIndex(int index) {
        // With three tracks, for example, 3 and -1 are ignored, so the current track can't be
        // cleared through here.
        if (isValidIndex(index)) currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The item at index, null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getLocation(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.location : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Whether the playing order is a shuffle order. A shuffling playlist without an order of its
     * own tracks, such as one just expanded, gets a new one here.
     */
    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) return false;
        // The size is the only check that the order fits the tracks: with five tracks, a
        // three-entry order is discarded for a new one of 0 to 4.
        if (shuffleOrder == null || shuffleOrder.size() != size()) shuffle();
        return true;
    }

    /**
     * The place of a track in the playing order; -1 for none.
     */
    private int positionOf(int index) {
        // In shuffle mode an index missing from the order, such as -1 for no current track, also
        // gives -1.
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        // position must lie in 0 to size() - 1; the move methods wrap or stop before calling.
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the next track in the playing order. A track that ended stays current while
     * repeating one track; past the last track the list starts over only while repeating all.
     *
     * @return false when there is no next track, and the current one stays.
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (size() == 0) return false;
        // Only an ended track repeats; a MANUAL move goes on to the next track even in ONE_TRACK
        // mode.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With order [2, 0, 1] and index 0 current, position 1 + 1 = 2 makes index 1 current; with
        // no current track this is 0, the first in the order.
        int position = positionOf(currentIndex) + 1;
        if (position >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in the playing order; before the first one it goes to the last
     * only while repeating all.
     *
     * @return false when there is no previous track, and the current one stays.
     */
    public boolean moveToPrevious() {
        if (size() == 0) return false;
        // With no current track this is -2, so only repeat-all moves to the last position.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Whether the resource arrays hold a playlist-type entry, which must be fetched and expanded.
     */
    public static boolean isExpandable(Context context) {
        return Arrays.asList(context.getResources().getStringArray(R.array.Audio408566_track_types))
                .contains(AudioItem.Type.PLAYLIST.name());
    }

    /**
     * The asset folder named by the first part of a playlist id, such as "Audio408566" for
     * "Audio408566/playlist_1"; null for an id without one.
     */
    static String folderOf(String id) {
        int slash = id != null ? id.indexOf('/') : -1;
        // The slash must come after the first character, so "/x" also has no folder.
        return slash > 0 ? id.substring(0, slash) : null;
    }

    private static String entry(String[] array, int index) {
        // A null array or an index past its end gives "", which lets the title and description
        // arrays be shorter than files.
        return array != null && index < array.length ? array[index] : "";
    }

    private static Playlist create(String id, List<AudioItem> items) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.folder = folderOf(id);
        // The list is used as given, not copied.
        playlist.items = items;
        playlist.createdMillis = System.currentTimeMillis();
        playlist.currentIndex = items.isEmpty() ? -1 : 0;
        return playlist;
    }

    /**
     * Builds a playlist straight from the track arrays, with no fetching.
     */
    public static class Builder {
        public enum Source {RESOURCES}

        String id;
        Type type = Type.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        Source source;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * Adds one track for each file; the other arrays give its title, description and type
         * name (an AudioItem.Type), "" where they are shorter.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // files sets the track count: three files with two titles give the third track the
            // title "".
            for (int i = 0; i < files.length; i++) {
                // AudioItem.Type.valueOf("") throws IllegalArgumentException, so types must be at
                // least as long as files and hold only Type names.
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.Type.valueOf(entry(types, i))));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = create(id, items);
            playlist.type = type;
            playlist.name = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Turns the track arrays into tracks, fetching each playlist-type entry (an M3U or PLS
     * address) and adding its entries in its place. Runs on a worker thread; cancel() may come
     * from another one.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {READY, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * volatile because cancel() writes it from another thread while addTracks and build read
         * it on the worker.
         */
        volatile ExpanderState state = ExpanderState.READY;
        String title;
        String description;
        String author;
        long createdMillis;
        private final String id;
        private final List<AudioItem> items;
        /**
         * The fetch under way, which cancel() breaks off.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, List<AudioItem> items) {
            this.id = id;
            // Copied, so expansion never changes the caller's list; null starts empty.
            this.items = items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>();
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
            // Read once into a local so the field can't change between the null check and the
            // disconnect; the disconnect makes a blocked fetch fail with an IOException.
            HttpURLConnection running = connection;
            if (running != null) running.disconnect();
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Adds the tracks of the arrays, as Builder.setTracks does. A playlist entry that cannot
         * be fetched fails the whole expansion.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only READY becomes RUNNING, so further calls append more arrays, while after a
            // failure, a cancel or build nothing is added.
            if (state == ExpanderState.READY) state = ExpanderState.RUNNING;
            // state is rechecked each round, so a cancel or a failed fetch skips the remaining
            // entries.
            for (int i = 0; i < files.length && state == ExpanderState.RUNNING; i++) {
                AudioItem.Type type = AudioItem.Type.valueOf(entry(types, i));
                if (type != AudioItem.Type.PLAYLIST) {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    continue;
                }
                try {
                    // The entry's description goes to every fetched track; its title is not used.
                    items.addAll(fetchEntries(files[i], entry(descriptions, i)));
                } catch (IOException e) {
                    e.printStackTrace();
                    // A fetch broken by cancel() leaves state CANCELLED instead of FAILED.
                    if (state == ExpanderState.RUNNING) state = ExpanderState.FAILED;
                }
            }
            return this;
        }

        /**
         * The expanded playlist; null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            // A second call finds DONE and returns null, and so does a call before any addTracks,
            // which leaves state READY.
            if (state != ExpanderState.RUNNING) return null;
            state = ExpanderState.DONE;
            Playlist playlist = create(id, items);
            // The expander's own title, description, author and createdMillis replace create's
            // values; createdMillis stays 0 unless it was set.
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.createdMillis = createdMillis;
            return playlist;
        }

        /**
         * The entries of the playlist at address. An entry marked with a length of -1 is a live
         * stream, any other a file. Relative entries are resolved against the address.
         */
        private List<AudioItem> fetchEntries(String address, String description) throws IOException {
            URL url = new URL(address);
            // Stored in the field so cancel() can disconnect it while a read blocks.
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            String text;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
            List<AudioItem> entries = new ArrayList<>();
            String[] lines = text.split("\r?\n");
            // A first line of [playlist], in any case, selects PLS parsing; anything else is read
            // as M3U, where other lines starting with # are skipped.
            boolean pls = lines.length > 0 && lines[0].trim().equalsIgnoreCase("[playlist]");
            String title = "";
            boolean stream = false;
            for (String rawLine : lines) {
                String line = rawLine.trim();
                if (pls) {
                    // FileN, TitleN and LengthN keys; each entry is complete once its length is read.
                    int equals = line.indexOf('=');
                    // Keys match by prefix, ignoring the number, so each FileN starts an entry in
                    // file order and TitleN and LengthN apply to the latest: File1=a.mp3,
                    // Title1=A, Length1=-1 gives a STREAM titled A.
                    String key = equals > 0 ? line.substring(0, equals).toLowerCase() : "";
                    String value = equals > 0 ? line.substring(equals + 1).trim() : "";
                    if (key.startsWith("file")) {
                        // new URL(url, value) resolves a relative entry against the playlist's
                        // address; one that can't be parsed throws MalformedURLException, an
                        // IOException that fails the expansion.
                        entries.add(new AudioItem(new URL(url, value).toString(), "", description, AudioItem.Type.FILE));
                    } else if (key.startsWith("title") && !entries.isEmpty()) {
                        entries.get(entries.size() - 1).title = value;
                    } else if (key.startsWith("length") && !entries.isEmpty() && value.startsWith("-")) {
                        entries.get(entries.size() - 1).type = AudioItem.Type.STREAM;
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // The text after the 8-character "#EXTINF:" and before the comma is the
                    // length: #EXTINF:-1,Radio gives a stream titled Radio, and #EXTINF:215,Song
                    // gives a file; with no comma the title is empty.
                    stream = line.substring(8, comma > 0 ? comma : line.length()).trim().startsWith("-");
                    title = comma > 0 ? line.substring(comma + 1).trim() : "";
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // The pending title and stream flag apply to this address line only and are
                    // then reset, so a line with no #EXTINF before it is a FILE with an empty
                    // title.
                    entries.add(new AudioItem(new URL(url, line).toString(), title, description,
                            stream ? AudioItem.Type.STREAM : AudioItem.Type.FILE));
                    title = "";
                    stream = false;
                }
            }
            return entries;
        }
    }

    /**
     * Reads and writes a playlist as JSON. The manager marks a store CANCELLED from another
     * thread to stop it.
     */
    public static class PlaylistStore {
        public enum StoreState {IDLE, READING, READ, WRITING, WRITTEN, FAILED, CANCELLED}

        /**
         * volatile so a CANCELLED set by another thread is seen in read's loop.
         */
        volatile StoreState state = StoreState.IDLE;
        /**
         * When the playlist was written, from System.currentTimeMillis().
         */
        long timestamp;
        JSONObject data;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the app-private file. A file that is not a stored playlist leaves the store FAILED.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void read(Context context, String filename) throws IOException {
            state = StoreState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[4096];
                // The cancel check follows each read, so a cancel stops reading within one buffer
                // and that buffer is dropped.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) bytes.write(buffer, 0, n);
            }
            if (isCancelled()) return;
            try {
                data = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // getLong throws when timestamp is missing, so JSON without one also ends FAILED,
                // though data then already holds the parsed object.
                timestamp = data.getLong("timestamp");
                state = StoreState.READ;
            } catch (JSONException e) {
                state = StoreState.FAILED;
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void write(DataOutputStream out) throws IOException {
            // Set before the write, so it keeps the new time even if the write fails.
            timestamp = System.currentTimeMillis();
            try {
                // The whole JSON is built before anything is written, so a toJson failure writes
                // nothing; read needs the timestamp key added here.
                out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }
    }
}
