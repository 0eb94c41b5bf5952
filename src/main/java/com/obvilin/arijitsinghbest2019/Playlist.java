package com.obvilin.arijitsinghbest2019;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, shuffle and repeat modes, and the player state last seen
 * for it. The activity and AudioService may share one Playlist object, so the fields are public
 * and read directly. All access happens on the main thread, except while a PlaylistLoader or
 * PlaylistExpander builds a new one on the manager's worker thread.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * MANUAL is a user's previous/next; AUTOMATIC is the move when a track ends.
     */
    public enum Advance {MANUAL, AUTOMATIC}

    public enum Type {AUTOMATIC, MANUAL}

    public String id;
    public String title;
    public String name;
    public String description;
    public String folder;
    public String remoteName;
    public String extras;
    public int version;
    public int flags;
    public Type type = Type.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State state = AudioService.State.Stopped;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of the item indexes, made by shuffle(). SHUFFLE mode plays in this order.
     */
    public List<Integer> shuffleOrder;
    public long expiresAt;
    public long lastModified;

    // -1 means no track is selected
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Builds the playlist a loader has read. A loader that read nothing gives an empty list.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        Playlist loaded = loader.playlist;
        if (loaded != null) {
            id = loaded.id;
            title = loaded.title;
            name = loaded.name;
            description = loaded.description;
            folder = loaded.folder;
            remoteName = loaded.remoteName;
            extras = loaded.extras;
            version = loaded.version;
            flags = loaded.flags;
            type = loaded.type;
            shuffleMode = loaded.shuffleMode;
            repeatMode = loaded.repeatMode;
            state = loaded.state;
            items = loaded.items;
            shuffleOrder = loaded.shuffleOrder;
            expiresAt = loaded.expiresAt;
            lastModified = loaded.lastModified;
            currentIndex = loaded.currentIndex;
        }
    }

    /**
     * Stated for the callers that compare playlists field by field: the fields are only touched
     * on the main thread, so there is nothing to check or lock here.
     */
    public static void checkState() {
    }

    /**
     * A publisher setting: whether the playlist manager loads, expands and saves this playlist.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Makes a new random play order of all item indexes.
     */
    public void shuffle() {
        int size = size();
        List<Integer> order = new ArrayList<>(size);
        for (int ii = 0; ii < size; ii++) {
            order.add(ii);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves the current index to the next track in play order (shuffleOrder in SHUFFLE mode) and
     * returns it, or returns -1 and leaves the index when there is none. AUTOMATIC with ONE_TRACK
     * stays on the current track. Past the last track only ALL_TRACKS wraps to the first, for
     * MANUAL too: a manual next on the last track does nothing unless repeating all.
     */
    public int next(Advance advance) {
        int size = size();
        if (size == 0) {
            return -1;
        }
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // -1 (no current track) makes the first track in play order the next one
        int position = positionOf(currentIndex) + 1;
        if (position >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves the current index to the previous track in play order and returns it. On the first
     * track it wraps to the last only with ALL_TRACKS, otherwise it returns -1 and stays. With no
     * current track it selects the first one.
     */
    public int previous() {
        int size = size();
        if (size == 0) {
            return -1;
        }
        int position = positionOf(currentIndex);
        if (position == -1) {
            position = 0;
        } else if (position == 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = size - 1;
        } else {
            position--;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    // position of an item index in play order, -1 when it is not a valid index
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return getShuffleOrder().indexOf(index);
        }
        return index;
    }

    private int indexAt(int position) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return getShuffleOrder().get(position);
        }
        return position;
    }

    // an order that no longer fits the items (or none yet) is made again
    private List<Integer> getShuffleOrder() {
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /**
     * Builds a playlist from the track arrays resources. It may run on a worker thread, where
     * cancel() from another thread stops it between two items.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {PENDING, RUNNING, DONE, CANCELLED}

        public String playlistId;
        public String remoteName;
        public String description;
        public String extras;
        public int version;
        public int flags;
        public Type type = Type.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public volatile ExpanderState state = ExpanderState.PENDING;
        public ArrayList<AudioItem> items;
        public long timestamp;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.remoteName = name;
        }

        /**
         * One item per index of the four arrays, which must have equal lengths; otherwise no
         * items are added. A type that is not an AudioItem.Type name throws.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            items = new ArrayList<>();
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                for (int ii = 0; ii < files.length; ii++) {
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[ii];
                    builder.title = titles[ii];
                    builder.description = descriptions[ii];
                    builder.type = AudioItem.Type.valueOf(types[ii]);
                    items.add(builder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            state = ExpanderState.DONE;
            return this;
        }

        /**
         * The playlist's folder is its remote name: asset tracks live under assets/folder/.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = remoteName;
            playlist.remoteName = remoteName;
            playlist.folder = remoteName;
            playlist.description = description;
            playlist.extras = extras;
            playlist.version = version;
            playlist.flags = flags;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>();
            playlist.lastModified = timestamp;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON text. timestamp is the time of writing, which the
     * manager uses to tell a fresh file from a stale one.
     */
    public static class PlaylistLoader {

        public enum LoaderState {PENDING, RUNNING, DONE, ERROR, CANCELLED}

        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException for a missing file. Text that is not a playlist sets ERROR
         * and throws IOException, so the manager reports ERROR_LOADING. A cancel that arrives
         * while reading leaves CANCELLED in place.
         */
        public void load(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            String text;
            try {
                text = readText(context, fileName);
            } catch (IOException e) {
                if (!isCancelled()) {
                    state = LoaderState.ERROR;
                }
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                loaded.id = optText(json, "id");
                loaded.title = optText(json, "title");
                loaded.name = optText(json, "name");
                loaded.description = optText(json, "description");
                loaded.folder = optText(json, "folder");
                loaded.remoteName = optText(json, "remoteName");
                loaded.extras = optText(json, "extras");
                loaded.version = json.optInt("version");
                loaded.flags = json.optInt("flags");
                loaded.expiresAt = json.optLong("expiresAt");
                loaded.lastModified = json.optLong("lastModified");
                if (!json.isNull("type")) {
                    loaded.type = Type.valueOf(json.getString("type"));
                }
                if (!json.isNull("shuffleMode")) {
                    loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                }
                if (!json.isNull("repeatMode")) {
                    loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                }
                if (!json.isNull("state")) {
                    loaded.state = AudioService.State.valueOf(json.getString("state"));
                }
                JSONArray array = json.getJSONArray("items");
                for (int ii = 0; ii < array.length(); ii++) {
                    JSONObject object = array.getJSONObject(ii);
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = optText(object, "uri");
                    builder.title = optText(object, "title");
                    builder.description = optText(object, "description");
                    builder.album = optText(object, "album");
                    builder.artist = optText(object, "artist");
                    builder.year = optText(object, "year");
                    if (!object.isNull("type")) {
                        builder.type = AudioItem.Type.valueOf(object.getString("type"));
                    }
                    loaded.items.add(builder.build());
                }
                if (!json.isNull("shuffleOrder")) {
                    JSONArray order = json.getJSONArray("shuffleOrder");
                    loaded.shuffleOrder = new ArrayList<>(order.length());
                    for (int ii = 0; ii < order.length(); ii++) {
                        loaded.shuffleOrder.add(order.getInt(ii));
                    }
                }
                loaded.currentIndex = json.optInt("currentIndex", -1);
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from valueOf on an unknown enum name
                if (!isCancelled()) {
                    state = LoaderState.ERROR;
                }
                throw new IOException("Bad playlist file " + fileName, e);
            }
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /** Reads the whole of fileName in the app's files as UTF-8 text. */
        static String readText(Context context, String fileName) throws IOException {
            InputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            Playlist p = playlist;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", p.id);
                json.put("title", p.title);
                json.put("name", p.name);
                json.put("description", p.description);
                json.put("folder", p.folder);
                json.put("remoteName", p.remoteName);
                json.put("extras", p.extras);
                json.put("version", p.version);
                json.put("flags", p.flags);
                json.put("expiresAt", p.expiresAt);
                json.put("lastModified", p.lastModified);
                json.put("type", p.type != null ? p.type.name() : null);
                json.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
                json.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
                json.put("state", p.state != null ? p.state.name() : null);
                json.put("currentIndex", p.currentIndex);
                JSONArray array = new JSONArray();
                if (p.items != null) {
                    for (AudioItem item : p.items) {
                        JSONObject object = new JSONObject();
                        object.put("uri", item.uri);
                        object.put("title", item.title);
                        object.put("description", item.description);
                        object.put("album", item.album);
                        object.put("artist", item.artist);
                        object.put("year", item.year);
                        object.put("type", item.type != null ? item.type.name() : null);
                        array.put(object);
                    }
                }
                json.put("items", array);
                if (p.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                }
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        // null for a missing or JSON null value
        private static String optText(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
