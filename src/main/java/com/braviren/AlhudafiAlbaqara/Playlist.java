/*
 * Holds an immutable playlist and two ways to make one. PlaylistFile converts between a Playlist
 * and a JSON object in the app's private files, and Expander collects tracks from parallel arrays
 * before build. Both helpers carry a volatile state that another thread can set to CANCELLED while
 * load or addTracks runs. They move from PENDING to RUNNING on first use and to DONE when
 * finished. A loaded PlaylistFile becomes a Playlist through the PlaylistFile constructor.
 */
package com.braviren.AlhudafiAlbaqara;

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
 * A playlist and its tracks. It is saved to and loaded from the app's private files as JSON
 * through {@link PlaylistFile}, and built with tracks through {@link Expander}.
 */
public class Playlist {

    /**
     * One track, as the string arrays of an EXPAND give it.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String title;
    public final String author;
    public final String description;
    public final String artwork;
    public final String options;
    public final List<Track> tracks;

    private Playlist(String id, String title, String author, String description, String artwork, String options, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.description = description;
        this.artwork = artwork;
        this.options = options;
        // The list is wrapped, not copied, so callers pass a fresh list: readTracks and build both
        // do.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Builds the playlist that a loaded file holds. The context is not needed for that.
     */
    public Playlist(PlaylistFile playlistFile, Context context) {
        // optString gives "" for a missing key, and a missing tracks array gives no tracks, so an
        // incomplete file still builds a playlist.
        this(playlistFile.contents.optString("id"),
                playlistFile.contents.optString("title"),
                playlistFile.contents.optString("author"),
                playlistFile.contents.optString("description"),
                playlistFile.contents.optString("artwork"),
                playlistFile.contents.optString("options"),
                PlaylistFile.readTracks(playlistFile.contents.optJSONArray("tracks")));
    }

    /**
     * The saved form of a playlist: a JSON object with its fields, its tracks and the time it was
     * saved.
     */
    public static class PlaylistFile {

        public enum FileState {
            PENDING, RUNNING, CANCELLED, FAILED, DONE
        }

        /**
         * Written by the main thread to cancel a running load.
         */
        public volatile FileState state = FileState.PENDING;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Starts empty; load replaces it and the Playlist constructor fills it.
         */
        private JSONObject contents = new JSONObject();

        public PlaylistFile() {
        }

        /**
         * Copies the playlist's fields and tracks into contents; only save adds the timestamp.
         */
        public PlaylistFile(Playlist playlist) {
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }
                contents.put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("author", playlist.author)
                        .put("description", playlist.description)
                        .put("artwork", playlist.artwork)
                        .put("options", playlist.options)
                        .put("tracks", tracks);
            } catch (JSONException e) {
                // JSONException is checked, so it is rethrown unchecked and the constructor needs
                // no throws clause.
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * A null array or a non-object entry adds no track rather than failing.
         */
        private static List<Track> readTracks(JSONArray array) {
            List<Track> tracks = new ArrayList<>();
            for (int i = 0; (array != null) && (i < array.length()); i++) {
                JSONObject track = array.optJSONObject(i);
                if (track != null) {
                    tracks.add(new Track(track.optString("file"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
            }
            return tracks;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the app's private file of that name, stopping once state turns CANCELLED. Throws
         * FileNotFoundException when there is no such file, and another IOException, with state
         * FAILED, when it can't be read or holds no playlist.
         */
        public void load(Context context, String fileName) throws IOException {
            // Only PENDING moves to RUNNING, so a cancel set before the call is kept and stops the
            // read at the first chunk.
            if (state == FileState.PENDING) {
                state = FileState.RUNNING;
            }
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    if (isCancelled()) {
                        // Returns without an exception, leaving contents and timestamp as they
                        // were and state CANCELLED.
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                // contents is replaced only once the whole file has been read.
                contents = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp or a tracks array throws JSONException, which marks
                // it FAILED.
                timestamp = contents.getLong("timestamp");
                // Called only to check that tracks is an array.
                contents.getJSONArray("tracks");
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Not a playlist: " + fileName, e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist, stamped with the current time, to the app's private file of that
         * name.
         */
        public void save(Context context, String fileName) throws IOException {
            // As in load, a state other than PENDING is left alone.
            if (state == FileState.PENDING) {
                state = FileState.RUNNING;
            }
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // The timestamp is stored before the write, so a failed write still leaves the new
                // timestamp in memory.
                timestamp = System.currentTimeMillis();
                contents.put("timestamp", timestamp);
                out.write(contents.toString().getBytes(StandardCharsets.UTF_8));
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }
    }

    /**
     * Builds a playlist with tracks. cancel() may be called from another thread while tracks are
     * added.
     */
    public static class Expander {

        public enum ExpanderState {
            PENDING, RUNNING, CANCELLED, DONE
        }

        /**
         * Written by cancel() from another thread; volatile, so the loop in addTracks sees the
         * change.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * These optional fields are set directly before build and stay null unless set.
         */
        public String author;
        public String description;
        public String artwork;
        public String options;
        private final String id;
        private final String title;
        /**
         * Grows with each addTracks call; build copies it, so later additions don't reach a built
         * playlist.
         */
        private final List<Track> tracks = new ArrayList<>();

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds a track for each file, with the title, description and type at the same index.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel is kept, since only PENDING moves to RUNNING.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            // The other arrays are read at index i, so each must be at least as long as files. A
            // cancel stops the loop before the next track.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Returns this, so calls can be chained into build.
            return this;
        }

        /**
         * Returns the playlist, or null once cancelled.
         */
        public Playlist build() {
            // Tracks added before the cancel are dropped along with the playlist.
            if (isCancelled()) {
                return null;
            }
            // Further addTracks calls are still accepted afterwards; the state stays DONE.
            state = ExpanderState.DONE;
            return new Playlist(id, title, author, description, artwork, options, new ArrayList<>(tracks));
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
