/*
 * Drives PlaylistManager under Robolectric by creating it and calling onHandleIntent directly, so
 * each load, save, expand or cancel runs synchronously on the test thread. The current playlist is
 * static state that tests set and read through PlaylistManager. Results are checked through the
 * last broadcast's action and status extra, and playlists are compared field by field. The status
 * is also read through another Context to show it is not held by the service instance.
 */
package com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;

import com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.Playlist.Track;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Action and broadcast strings carry the Audio292936 segment while extras do not, so each must
	 * match the manager's own strings exactly.
	 */
	private static final String ACTION = "com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager.action.";
	private static final String BROADCAST = "com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager.broadcast.";
	private static final String EXTRA = "com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.";

	private Application app;
	/**
	 * A two-track fixture with differing file types, used for save and load round trips.
	 */
	private final Playlist playlist = new Playlist("p1", "Calls", "/music/calls", "Ana", 3, "Tuna calls",
			Arrays.asList(new Track("a.mp3", "A", "first", "audio/mpeg"), new Track("b.ogg", "B", "second", "audio/ogg")));

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The current playlist is static and outlives each test, so it is cleared before every
		// one.
		PlaylistManager.setCurrentPlaylist(null);
	}

	/** Starts the service as Android does and hands it the intent, as its worker thread would. */
	private PlaylistManager handle(Intent intent) {
		PlaylistManager manager = Robolectric.buildService(PlaylistManager.class, intent).create().get();
		// Calling onHandleIntent directly skips the worker thread, so every broadcast has been
		// sent by the time this returns.
		manager.onHandleIntent(intent);
		return manager;
	}

	private static Intent action(String name, String filename) {
		return new Intent(ACTION + name).putExtra(EXTRA + "FILENAME", filename);
	}

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Assumes at least one broadcast was sent; an empty list throws.
		return sent.get(sent.size() - 1);
	}

	private void assertLastBroadcast(String action, String status) {
		assertEquals(BROADCAST + action, lastBroadcast().getAction());
		assertEquals(status, lastBroadcast().getStringExtra(EXTRA + "STATUS"));
	}

	private static String describe(Playlist p) {
		// A loaded playlist is a new object, so playlists are compared by this one-line header
		// plus one line per track.
		StringBuilder text = new StringBuilder(p.id + "|" + p.name + "|" + p.filePath + "|" + p.author + "|" + p.version + "|" + p.description);
		for (Track t : p.tracks) {
			text.append("\n").append(t.file).append("|").append(t.title).append("|").append(t.description).append("|").append(t.type);
		}
		return text.toString();
	}

	private void save(Playlist saved, String filename) {
		PlaylistManager.setCurrentPlaylist(saved);
		handle(action("SAVE", filename));
		assertEquals(BROADCAST + "PLAYLIST_SAVED", lastBroadcast().getAction());
		// Clearing the current playlist after saving means a later load has to supply it from the
		// file.
		PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void savedPlaylistLoadsBackWholeAndStatusIsReadFromAnotherContext() {
		save(playlist, "calls.dat");
		handle(action("LOAD", "calls.dat"));
		assertEquals(BROADCAST + "PLAYLIST_LOADED", lastBroadcast().getAction());
		assertEquals("calls.dat", lastBroadcast().getStringExtra(EXTRA + "FILENAME"));
		assertEquals(describe(playlist), describe(PlaylistManager.getCurrentPlaylist()));
		ContextWrapper other = new ContextWrapper(app);
		// A separate ContextWrapper sees FRESH, so the status does not depend on the service's own
		// context.
		assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(other));
		assertFalse(PlaylistManager.isLoadingOrExpanding(other));
	}

	@Test
	public void expandBuildsTracksFromTheArraysAndSavesThem() {
		PlaylistManager.setCurrentPlaylist(new Playlist("p2", "Collapsed", "/music", "Ana", 1, "To expand", Collections.<Track>emptyList()));
		handle(action("EXPAND", "expanded.dat")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(BROADCAST + "PLAYLIST_EXPANDED", sent.get(0).getAction());
		assertEquals("p2", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(BROADCAST + "PLAYLIST_SAVED", sent.get(1).getAction());
		Playlist expanded = PlaylistManager.getCurrentPlaylist();
		String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
		// Expansion leaves the header fields unchanged and only fills in the tracks.
		assertEquals("p2|Collapsed|/music|Ana|1|To expand", describe(expanded).split("\n")[0]);
		// One track is built per array entry, with index 1 taken from index 1 of each array.
		assertEquals(titles.length, expanded.tracks.size());
		assertEquals(titles[1], expanded.tracks.get(1).title);
		assertEquals(app.getResources().getStringArray(R.array.playlist_files)[1], expanded.tracks.get(1).file);
		assertFalse(PlaylistManager.isSavingOrExpanding(new ContextWrapper(app)));

		PlaylistManager.setCurrentPlaylist(null);
		handle(action("LOAD", "expanded.dat"));
		// Loading expanded.dat gives back exactly the expanded playlist, so the save after
		// expanding wrote the tracks.
		assertEquals(describe(expanded), describe(PlaylistManager.getCurrentPlaylist()));
	}

	@Test
	public void cancelStopsALoadThatIsUnderWay() {
		save(playlist, "calls.dat");
		Intent load = action("LOAD", "calls.dat");
		PlaylistManager manager = Robolectric.buildService(PlaylistManager.class, load).create().get();
		// The cancel arrives before the load is handled, so the load ends with an ERROR broadcast
		// of CANCELLED_LOADING and sets no playlist.
		manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 2);
		manager.onHandleIntent(load);
		assertLastBroadcast("ERROR", "CANCELLED_LOADING");
		assertNull(PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
		save(playlist, "old.dat");
		// The file is about 20 ms old when loaded with a 5 ms limit, so it counts as stale.
		Thread.sleep(20);
		handle(action("LOAD", "old.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
		assertLastBroadcast("PLAYLIST_NOT_LOADED", "STALE");
		// A missing file is reported as PLAYLIST_NOT_LOADED, not as an ERROR broadcast.
		handle(action("LOAD", "missing.dat"));
		assertLastBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND");
		// An empty file name is treated as an error, unlike a missing file.
		handle(action("LOAD", ""));
		assertLastBroadcast("ERROR", "ERROR_LOADING");
		assertNull(PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandAndSaveReportErrorsAndKeepTheCurrentPlaylist() {
		// With no current playlist and no array resources, both expanding and saving fail.
		handle(action("EXPAND", ""));
		assertLastBroadcast("ERROR", "ERROR_EXPANDING");
		handle(action("SAVE", "none.dat"));
		assertLastBroadcast("ERROR", "ERROR_SAVING");

		// Arrays of different lengths cannot make a playlist.
		PlaylistManager.setCurrentPlaylist(playlist);
		handle(action("EXPAND", "")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", android.R.array.phoneTypes)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
		assertLastBroadcast("ERROR", "ERROR_EXPANDING");
		// The failed expansion keeps the very same playlist object as current.
		assertSame(playlist, PlaylistManager.getCurrentPlaylist());
	}
}
