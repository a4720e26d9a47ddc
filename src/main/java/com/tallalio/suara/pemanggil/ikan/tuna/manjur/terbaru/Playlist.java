/*
 * An immutable playlist value with two nested helpers: a store that writes it to and reads it from
 * the app's private files, and a builder that assembles tracks from four parallel string arrays.
 * Both helpers have a volatile state that another thread may set to CANCELLED. Their loops poll it
 * and give up without a result. A Playlist made from a store copies that store's loaded playlist
 * field by field.
 */
package com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its header and its tracks. The playlist manager loads and saves it through a
 * PlaylistStore and builds its tracks through a PlaylistExpander.
 */
public class Playlist {

	public final String id;
	public final String name;
	public final String filePath;
	public final String author;
	public final int version;
	public final String description;
	public final List<Track> tracks;

	public Playlist(String id, String name, String filePath, String author, int version, String description, List<Track> tracks) {
		this.id = id;
		this.name = name;
		this.filePath = filePath;
		this.author = author;
		this.version = version;
		this.description = description;
		// Tracks are copied into a new list and wrapped read-only, so later changes to the
		// caller's list do not show here.
		this.tracks = Collections.unmodifiableList(new ArrayList<Track>(tracks));
	}

	/**
	 * Make a playlist from what a store loaded.
	 */
	public Playlist(PlaylistStore store, Context context) {
		// Needs a store whose load got past the last track, because this reads store.playlist
		// directly.
		this(store.playlist.id, store.playlist.name, store.playlist.filePath, store.playlist.author,
				store.playlist.version, store.playlist.description, store.playlist.tracks);
	}

	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String type;

		public Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	/**
	 * Reads or writes one playlist file: the time of writing, the header, then the tracks. The
	 * playlist manager may set the state to CANCELLED from another thread at any time.
	 */
	public static class PlaylistStore {

		public enum StoreState { LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * volatile because the manager writes it on the main thread while load or write runs on a
		 * worker.
		 */
		public volatile StoreState state;
		/**
		 * Set by write to the time of writing and by load to the time stored in the file, in
		 * milliseconds since the epoch.
		 */
		public long timestamp;
		private Playlist playlist;

		/**
		 * A store that loads a playlist.
		 */
		public PlaylistStore() {
			this.state = StoreState.LOADING;
		}

		/**
		 * A store that saves the given playlist.
		 */
		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
			this.state = StoreState.SAVING;
		}

		public boolean isCancelled() {
			return(state == StoreState.CANCELLED);
		}

		public void write(DataOutputStream out) throws IOException {
			timestamp = System.currentTimeMillis();
			out.writeLong(timestamp);
			writeString(out, playlist.id);
			writeString(out, playlist.name);
			writeString(out, playlist.filePath);
			writeString(out, playlist.author);
			out.writeInt(playlist.version);
			writeString(out, playlist.description);
			out.writeInt(playlist.tracks.size());
			for (Track track : playlist.tracks) {
				writeString(out, track.file);
				writeString(out, track.title);
				writeString(out, track.description);
				writeString(out, track.type);
			}
		}

		/**
		 * Read a file that write made from the app's private files. A missing file throws
		 * FileNotFoundException. A cancelled load stops between tracks and keeps no playlist.
		 */
		public void load(Context context, String filename) throws IOException {
			// A missing file throws from openFileInput before the try, so in that case the state
			// stays LOADING rather than FAILED.
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			try {
				// The read order must match write exactly: time, id, name, path, author, version,
				// description, count, then four strings per track.
				long written = in.readLong();
				String id = in.readUTF();
				String name = in.readUTF();
				String filePath = in.readUTF();
				String author = in.readUTF();
				int version = in.readInt();
				String description = in.readUTF();
				int count = in.readInt();
				List<Track> tracks = new ArrayList<Track>();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						return;
					}
					// Java evaluates arguments left to right, so the four reads fill file, title,
					// description and type in the order write stored them.
					tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				// A cancel that arrives after the last track still sets the playlist here; only
				// the DONE state is withheld.
				timestamp = written;
				playlist = new Playlist(id, name, filePath, author, version, description, tracks);
				if (!isCancelled()) {
					state = StoreState.DONE;
				}
			} catch (IOException e) {
				// Truncated input ends in EOFException, an IOException, which lands here; the
				// exception is rethrown after the state is set.
				state = StoreState.FAILED;
				throw e;
			} finally {
				in.close();
			}
		}

		private static void writeString(DataOutputStream out, String value) throws IOException {
			// readUTF cannot return null, so a null field comes back as an empty string after a
			// save and load.
			out.writeUTF(value == null ? "" : value);
		}
	}

	/**
	 * Builds a playlist's tracks from parallel arrays of files, titles, descriptions and types.
	 */
	public static class PlaylistExpander {

		public enum ExpanderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile ExpanderState state;
		public String filePath;
		public String author;
		public int version;
		public String description;
		private final String id;
		private final String name;
		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] types;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
			this.state = ExpanderState.PENDING;
		}

		/**
		 * configure must run before build, which reads all four arrays.
		 */
		public PlaylistExpander configure(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return(this);
		}

		/**
		 * Return a new playlist with this header and one track per file, or null when the arrays
		 * differ in length or the build is cancelled.
		 */
		public Playlist build() {
			if (isCancelled()) {
				return(null);
			}
			state = ExpanderState.RUNNING;
			// Example: three files with two titles fail here, with state FAILED and a null result.
			// Zero-length arrays pass and give a playlist with no tracks.
			if (titles.length != files.length || descriptions.length != files.length || types.length != files.length) {
				state = ExpanderState.FAILED;
				return(null);
			}
			List<Track> tracks = new ArrayList<Track>();
			for (int i = 0; i < files.length; i++) {
				// A cancel between tracks returns null and leaves the state CANCELLED, because
				// nothing overwrites it.
				if (isCancelled()) {
					return(null);
				}
				tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
			}
			state = ExpanderState.DONE;
			// filePath, author, version and description come from the public fields, which the
			// caller sets before build.
			return(new Playlist(id, name, filePath, author, version, description, tracks));
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return(state == ExpanderState.CANCELLED);
		}
	}
}
