/*
 * Holds an album's metadata and tracks, with the tracks kept as an unmodifiable copy. Two helpers
 * produce Playlist objects. PlaylistLoader reads one from, or writes one to, JSON in the app's
 * private files. PlaylistExpander builds one from parallel string arrays. Both keep volatile flags
 * or state that another thread can poll, or set to cancel work in progress. The loader's state
 * moves from PENDING through LOADING or SAVING to DONE, FAILED or CANCELLED.
 */
package com.draderen.ioialbumoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An album's playlist: its metadata and tracks. A stub has the metadata and no tracks; the
 * expander builds the full playlist from the album's string arrays.
 */
final class Playlist {
    final String id;
    final String title;
    final String description;
    final String artworkUrl;
    final String artist;
    final String genre;
    final List<AudioItem> tracks;

    Playlist(String id, String title, String description, String artworkUrl, String artist, String genre,
             List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.artworkUrl = artworkUrl;
        this.artist = artist;
        this.genre = genre;
        // Copying first means later changes to the caller's list do not show here, and the wrapper
        // makes the list read-only.
        this.tracks = Collections.unmodifiableList(new ArrayList<AudioItem>(tracks));
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's private files, together
     * with the time it was saved. Cancelling is done by setting state to CANCELLED.
     */
    static final class PlaylistLoader {
        enum State { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set on another thread is seen by the loops in load.
         */
        volatile State state = State.PENDING;
        /** When the loaded playlist was saved. */
        long lastUpdatedMillis;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(Context context, String filename) throws IOException {
            // This overwrites a CANCELLED set before the call, so a cancel takes effect only once
            // load has started.
            state = State.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // A cancel stops the copy early, but the partial bytes are still parsed below. If
                // that parse fails, state stays CANCELLED.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray items = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                // A cancel stops adding tracks, yet the playlist is still built below from the
                // tracks read so far.
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    tracks.add(new AudioItem(item.getString("title"), item.getString("path"),
                            item.getString("description"), item.getString("type")));
                }
                // savedAt, id and title are required and throw JSONException when absent; the
                // other metadata fields use optString and become empty strings.
                lastUpdatedMillis = json.getLong("savedAt");
                playlist = new Playlist(json.getString("id"), json.getString("title"), json.optString("description"),
                        json.optString("artworkUrl"), json.optString("artist"), json.optString("genre"), tracks);
                // After a cancel, playlist is set but state stays CANCELLED, so check isCancelled
                // before using createPlaylist.
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (JSONException e) {
                if (!isCancelled()) {
                    state = State.FAILED;
                }
            }
        }

        /**
         * Returns the playlist that was loaded or passed in, or null when neither happened;
         * context is not used.
         */
        Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * Needs a playlist, either from the constructor or from an earlier load. savedAt is
         * stamped with the current time, which load later reads into lastUpdatedMillis.
         */
        void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("type", item.type));
                }
                JSONObject json = new JSONObject().put("savedAt", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
                        .put("artworkUrl", playlist.artworkUrl).put("artist", playlist.artist)
                        .put("genre", playlist.genre).put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Reached only after the write. An IOException from the stream propagates with
                // state still SAVING.
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                // Unlike load, save both marks FAILED and throws.
                throw new IOException(e);
            }
        }

        boolean isLoading() {
            return state == State.LOADING;
        }

        boolean isSaving() {
            return state == State.SAVING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Builds a playlist from a stub's id, title and metadata and one track per entry of the
     * album's arrays of files (the tracks' URLs), titles, descriptions and track types.
     */
    static final class PlaylistExpander {
        private final String id;
        private final String title;
        /**
         * The caller sets these directly before build; any left unset are null in the playlist.
         */
        String description;
        String artworkUrl;
        String artist;
        String genre;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * A new expander counts as preparing until addTracks is first called.
         */
        private volatile boolean preparing = true;
        private volatile boolean expanding;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The arrays are parallel: entry i of each makes track i. The count comes from files, so
         * three files with two titles throws ArrayIndexOutOfBoundsException at i = 2.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            preparing = false;
            expanding = true;
            // A cancel stops the loop between tracks and keeps the tracks already added.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // The file entry becomes the track's path, which is also its key in the audio
                // cache.
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            expanding = false;
            return this;
        }

        /**
         * Builds from whatever tracks were added, a partial set after a cancel included; calling
         * addTracks twice appends to the list.
         */
        Playlist build() {
            return new Playlist(id, title, description, artworkUrl, artist, genre, tracks);
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPreparing() {
            // A cancelled expander never counts as preparing, whether or not addTracks has run.
            return preparing && !cancelled;
        }

        boolean isExpanding() {
            return expanding;
        }
    }
}
