/*
 * Models a screen's track list and the machinery around it. A Playlist is an ordered list of
 * AudioItems with a current index that next, previous and shuffle move. PlaylistBuilder collects
 * fields and tracks, and build copies them into a new Playlist while updating the static counters
 * that logState prints. PlaylistExpander fills a builder from a screen's parallel resource arrays,
 * replacing each M3U entry with the tracks it lists. PlaylistStore writes a Playlist to a private
 * JSON file and reads it back; both classes share the StoreState lifecycle, in which setState
 * never leaves CANCELLED.
 */
package com.mivorio.dev614087.app999467;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.mivorio.dev614087.app999467.Playlist.PlaylistStore.StoreState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's list of tracks with its current track, shuffle and repeat modes. Asset tracks live in
 * the app's assets under audioFolder.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    /**
     * The assets folder holding the asset tracks of every playlist.
     */
    static final String AUDIO_FOLDER = "audio";

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Where a playlist's tracks come from: AUTOMATIC means the screen's resource arrays.
     */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * What moves a playlist to its next track: the user (MANUAL) or the end of the current track
     * (COMPLETION), which obeys the repeat mode.
     */
    public enum PlaylistTrigger {
        MANUAL,
        COMPLETION
    }

    /**
     * These are updated by every build() in the process, whichever builder runs it, and are read
     * only by logState.
     */
    private static int playlistsBuilt;
    private static String lastBuiltId;

    public String id;
    public String name;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String audioFolder;
    public String ownerClassName;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * The playback state the playlist was last seen in; a new playlist is stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Package-private so that PlaylistBuilder.build and PlaylistStore.fromJson can fill it
     * directly.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; setCurrentIndex does not check the range, so readers go through
     * isValidIndex.
     */
    private int currentIndex = -1;

    /**
     * True when an entry of the arrays is a sub-playlist, so the playlist must be expanded by the
     * playlist manager rather than built directly.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // The arrays are parallel: files sets the count, and a types array shorter than files
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i++) {
            if (isSubPlaylist(types[i], files[i])) {
                return true;
            }
        }
        return false;
    }

    static boolean isSubPlaylist(String type, String file) {
        // Either test is enough: "Mix.M3U" counts whatever its type says, while "live.m3u8" does
        // not, since only the .m3u ending is checked.
        return AudioItem.TrackType.fromValue(type) == AudioItem.TrackType.PLAYLIST
                || file.toLowerCase(Locale.US).endsWith(".m3u");
    }

    /**
     * Writes to the log how many playlists were built and the last one's id.
     */
    public static void logState() {
        Log.d(TAG, playlistsBuilt + " playlists built, last " + lastBuiltId);
    }

    public int size() {
        return items.size();
    }

    public boolean isSamePlaylist(Playlist other) {
        // Only ids are compared, and two null ids count as the same playlist.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * True when both playlists hold the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Tracks are compared pairwise by AudioItem.areSame, so the same tracks in a different
            // order give false.
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the other playlist is this one, in the same order and on the same track.
     */
    public boolean isIdentical(Playlist other) {
        return isSamePlaylist(other) && hasSameOrder(other) && currentIndex == other.currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public String getUri(int index) {
        return items.get(index).uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by AudioItem.isSameItem and returns the first hit; indexOfUri below needs an
            // exact match of the uri string instead.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * The current track's index, or -1 when there is none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * Moves to the previous track, from the first to the last.
     */
    public void previous() {
        // With 3 tracks, index 0 goes to 2, and -1 (no current track) also goes to 2; an empty
        // list gives -1.
        currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
    }

    /**
     * Moves to the next track. MANUAL moves on and wraps from the last to the first. COMPLETION
     * stays on the track with RepeatMode.ONE_TRACK, wraps with ALL_TRACKS, and after the last track
     * with OFF leaves no current track (-1).
     */
    public void next(PlaylistTrigger trigger) {
        // ONE_TRACK holds the track only on completion; a MANUAL next still advances.
        if (trigger == PlaylistTrigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK) {
            return;
        }
        // With 3 tracks, 0 goes to 1, and from -1 the first track becomes current.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (trigger == PlaylistTrigger.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            // At the last track, MANUAL or ALL_TRACKS wraps to 0, and an empty list stays at -1.
            currentIndex = items.isEmpty() ? -1 : 0;
        } else {
            // Only COMPLETION with RepeatMode.OFF reaches this branch, ending playback with no
            // current track.
            currentIndex = -1;
        }
    }

    /**
     * Puts the tracks in a random order. The current track stays current.
     */
    public void shuffle() {
        // The current item is captured before the reorder and found again with List.indexOf, which
        // compares by AudioItem.equals; with no current track the index is left as it was.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Collects a playlist's details and tracks; build() makes the playlist.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        /**
         * The screen's key for its playlist. It becomes the playlist's id when no id is given.
         */
        public String key;
        public String ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        /**
         * PlaylistExpander fills this directly; build copies its elements, so items added later do
         * not reach a playlist already built.
         */
        final List<AudioItem> items = new ArrayList<AudioItem>();

        public Playlist build() {
            Playlist playlist = new Playlist();
            // An explicit id wins over key; with neither set, the id is null.
            playlist.id = id != null ? id : key;
            playlist.name = name;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            // Built playlists always get the shared assets folder, while loaded playlists take
            // audioFolder from their file.
            playlist.audioFolder = AUDIO_FOLDER;
            playlist.ownerClassName = ownerClassName;
            // Unset modes default to SEQUENTIAL and OFF, so toJson never meets a null mode in a
            // built playlist.
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.items.addAll(items);
            // A non-empty playlist starts on its first track.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            playlistsBuilt++;
            lastBuiltId = playlist.id;
            return playlist;
        }
    }

    /**
     * Fills a playlist from a screen's four track arrays. An entry marked as a sub-playlist (an M3U
     * file or URL) is read and replaced by its entries. cancel() may be called from another thread.
     */
    public static class PlaylistExpander extends PlaylistBuilder {

        /**
         * Reuses PlaylistStore's StoreState, and is volatile so that the loops in addItems and
         * addSubPlaylist see a cancel made on another thread.
         */
        private volatile StoreState state = StoreState.PENDING;

        /**
         * Used by the screens: the playlist is named after the screen's title.
         */
        public PlaylistExpander(Context context) {
            // The context must be an Activity, or this cast throws ClassCastException.
            name = ((Activity) context).getTitle().toString();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the given resource arrays.
         */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int typesResId) {
            // All four arrays are parallel and are indexed by position in the files array.
            Resources resources = context.getResources();
            addItems(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
            return this;
        }

        /**
         * Adds one track per entry, reading each sub-playlist entry's M3U and adding its tracks in
         * its place. When a sub-playlist can't be read the expansion fails and build() gives null.
         */
        public PlaylistBuilder addItems(String[] files, String[] titles, String[] descriptions,
                                        String[] trackTypes) {
            // A cancel made before the start leaves the builder untouched.
            if (!setState(StoreState.RUNNING)) {
                return this;
            }
            try {
                // Cancellation is checked before each entry, and the tracks added so far remain.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if (isSubPlaylist(trackTypes[i], files[i])) {
                        addSubPlaylist(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i],
                                AudioItem.TrackType.fromValue(trackTypes[i])));
                    }
                }
                // After a cancel, setState keeps CANCELLED, and build refuses only FAILED, so a
                // cancelled expansion still builds with the tracks gathered so far.
                setState(StoreState.DONE);
            } catch (IOException ex) {
                // MalformedURLException is an IOException, so a bad sub-playlist address also
                // fails the expansion; the tracks already added stay, but build returns null.
                Log.w(TAG, "Sub-playlist not read", ex);
                setState(StoreState.FAILED);
            }
            return this;
        }

        private void addSubPlaylist(String location, String description) throws IOException {
            URL base = location.contains(":") ? new URL(location) : new File(location).toURI().toURL();
            InputStream in = base.openStream();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String title = null;
                AudioItem.TrackType type = AudioItem.TrackType.REMOTE_FILE;
                String line;
                // Reading stops at a cancel, and the entries already added are kept.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    // "#EXTINF:-1,Radio One" gives the length "-1", so the track is LIVE_STREAM
                    // with the title "Radio One"; "#EXTINF:215" has no comma, so the title stays
                    // null. The 8 skips the "#EXTINF:" prefix.
                    if (line.startsWith("#EXTINF:")) {
                        // #EXTINF:<seconds>,<title>; a negative length marks a live stream.
                        int comma = line.indexOf(',');
                        String length = comma < 0 ? line.substring(8) : line.substring(8, comma);
                        type = length.trim().startsWith("-") ? AudioItem.TrackType.LIVE_STREAM
                                : AudioItem.TrackType.REMOTE_FILE;
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(base, line).toString();
                        if (title == null || title.length() == 0) {
                            // Without an EXTINF title, the last path segment names the track, here
                            // "x.mp3".
                            title = uri.substring(uri.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(uri, title, description, type));
                        // The EXTINF data applies only to the next entry, so title and type are
                        // reset after each track.
                        title = null;
                        type = AudioItem.TrackType.REMOTE_FILE;
                    }
                }
            } finally {
                in.close();
            }
        }

        @Override
        public Playlist build() {
            // A failed expansion builds nothing; every other state, PENDING and CANCELLED
            // included, builds from the tracks collected.
            return state == StoreState.FAILED ? null : super.build();
        }

        public void cancel() {
            // setState refuses any change once it reads CANCELLED, and the loops in addItems and
            // addSubPlaylist end at their next check.
            state = StoreState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        /**
         * Moves to the new state unless the expander was cancelled meanwhile.
         */
        private synchronized boolean setState(StoreState newState) {
            // No change made through this method ever leaves CANCELLED.
            if (state == StoreState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's files folder, with the time
     * it was saved. Another thread may set state to CANCELLED to stop a load.
     */
    public static class PlaylistStore {

        public enum StoreState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile: another thread cancels a load by writing CANCELLED here, and the
         * loop in fromJson sees it.
         */
        public volatile StoreState state = StoreState.PENDING;

        /**
         * When the loaded or saved playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        /**
         * Null after the no-argument constructor until a load completes.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist file. Throws FileNotFoundException when there is no such file.
         */
        public void load(Context context, String fileName) throws IOException {
            // A store cancelled before the start returns without reading and without throwing.
            if (!setState(StoreState.RUNNING)) {
                return;
            }
            try {
                // The file text comes from StorageUtils.readText and must be a single JSON object.
                JSONObject json = new JSONObject(StorageUtils.readText(context, fileName));
                Playlist loaded = fromJson(json);
                // A result parsed while a cancel arrived is dropped: neither timestamp nor
                // playlist changes.
                if (!isCancelled()) {
                    // A file without savedAt throws JSONException here, which fails the load.
                    timestamp = json.getLong("savedAt");
                    playlist = loaded;
                }
                setState(StoreState.DONE);
            } catch (IOException ex) {
                setState(StoreState.FAILED);
                throw ex;
            } catch (JSONException | IllegalArgumentException ex) {
                // IllegalArgumentException comes from Enum.valueOf on an unknown mode or track
                // type name; both it and JSON errors reach the caller as IOException.
                setState(StoreState.FAILED);
                throw new IOException("Bad playlist file " + fileName, ex);
            }
        }

        /**
         * The playlist read by load, or the one given to be saved.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist to the file, stamped with the current time.
         */
        public void save(Context context, String fileName) throws IOException {
            // Unlike load, save does not check this result, so a cancelled store still writes its
            // file and stays CANCELLED.
            setState(StoreState.RUNNING);
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                // Stored under the same savedAt key that load reads.
                json.put("savedAt", timestamp);
                // MODE_PRIVATE replaces any earlier file of that name in the app's private files
                // folder.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                setState(StoreState.DONE);
            } catch (IOException ex) {
                setState(StoreState.FAILED);
                throw ex;
            } catch (JSONException ex) {
                setState(StoreState.FAILED);
                throw new IOException("Playlist not written to " + fileName, ex);
            }
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }

        /**
         * Moves to the new state unless the store was cancelled meanwhile.
         */
        private synchronized boolean setState(StoreState newState) {
            if (state == StoreState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json's put with a null value removes the key, so null fields are left out and
            // the optString defaults in fromJson bring them back as null.
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("description", playlist.description);
            json.put("imageUrl", playlist.imageUrl);
            json.put("author", playlist.author);
            json.put("link", playlist.link);
            json.put("audioFolder", playlist.audioFolder);
            json.put("ownerClassName", playlist.ownerClassName);
            // Enum constants are saved by name, so renaming a ShuffleMode, RepeatMode or TrackType
            // constant makes older files fail to load.
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // The current index is saved as it is, -1 included.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                entry.put("type", item.type.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        /**
         * Not static, because it checks isCancelled between items.
         */
        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist loaded = new Playlist();
            loaded.id = json.optString("id", null);
            loaded.name = json.optString("name", null);
            loaded.description = json.optString("description", null);
            loaded.imageUrl = json.optString("imageUrl", null);
            loaded.author = json.optString("author", null);
            loaded.link = json.optString("link", null);
            loaded.audioFolder = json.optString("audioFolder", null);
            loaded.ownerClassName = json.optString("ownerClassName", null);
            // The modes are required: a missing key throws JSONException, and an unknown name
            // throws IllegalArgumentException.
            loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            // Stops early on a cancel, and load then discards the partial result.
            for (int i = 0; i < items.length() && !isCancelled(); i++) {
                JSONObject entry = items.getJSONObject(i);
                // uri and type are required in every entry; the other fields may be absent.
                AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
                        entry.optString("description", null),
                        AudioItem.TrackType.valueOf(entry.getString("type")));
                item.album = entry.optString("album", null);
                item.artist = entry.optString("artist", null);
                item.year = entry.optString("year", null);
                loaded.items.add(item);
            }
            // Restored without a range check, as setCurrentIndex also does.
            loaded.currentIndex = json.getInt("currentIndex");
            return loaded;
        }
    }
}
