/*
 * Runs LOAD, EXPAND and SAVE requests for the one current playlist, which is held in a static
 * field. As an IntentService it handles requests in arrival order on one worker thread. Each step
 * writes a PlaylistStatus name into a private preferences file and ends with a broadcast:
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR, and
 * PLAYLIST_NOT_LOADED and ERROR carry the status name. CANCEL is acted on in onStartCommand on the
 * main thread, which flags the instance and cancels the running store or expander task. onDestroy
 * cancels them too, unless a save is under way.
 */
package com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.Playlist.PlaylistExpander;
import com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.Playlist.PlaylistExpander.ExpanderState;
import com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.Playlist.PlaylistStore;
import com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.Playlist.PlaylistStore.StoreState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the shared current playlist, one intent at a
 * time on a worker thread. Its status is written to shared preferences so the static status checks
 * work without a service instance.
 */
public class PlaylistManager extends IntentService {

	/**
	 * This is static so the playlist outlives the service instance, which IntentService stops once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirrors the last status this instance stored. onDestroy and broadcastError read it, and only
	 * setStatus changes it after the constructor's UNKNOWN.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set by a CANCEL on the main thread and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * This field and expandTask hold the task of the running job, so onStartCommand and onDestroy
	 * can mark it cancelled; each new job replaces it.
	 */
	private volatile PlaylistStore storeTask;
	private volatile PlaylistExpander expandTask;

	public PlaylistManager() {
		super("PlaylistManager");
		// Only the in-memory field is set here. The preferences file keeps whatever an earlier
		// instance wrote until the next setStatus.
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replace the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The next successful LOAD or EXPAND replaces whatever is set here.
		currentPlaylist = playlist;
	}

	/**
	 * Return the latest status from a shared preference file
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// The stored string must be one of the enum's names, as written by setStatus. Otherwise
		// valueOf throws IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same file and key as setStatus, so this reports the last status written by any instance,
		// even after the service has stopped. With no STATUS key it gives UNKNOWN.
		SharedPreferences sp = context.getSharedPreferences("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return(status);
	}

	/**
	 * Is the playlist manager currently waiting for a response from a playlist expander?
	 */
	static boolean isExpanding(ContextWrapper context) {
		return(getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is the playlist manager currently loading or expanding a playlist?
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		// EXPANDING counts too, because an EXPAND with SAVE_AFTER_EXPANDING goes on to
		// savePlaylist within the same request.
		PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Immediately set and persist the playlist manager status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call that follows already sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns the loaded playlist only when it is fresh. Every other outcome returns null and has
	 * already stored its status, which the caller puts into its broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist playlist = null;
		long time;
		long age;
		// The new store is published before loading starts, so a CANCEL that arrives during the
		// load reaches this task.
		storeTask = new PlaylistStore();
		try {
			// The time is taken before loading, so time spent reading the file does not add to
			// the age.
			time = System.currentTimeMillis();
			storeTask.load(this, filename);
			// A cancelled or failed load returns null. The caller reports a cancel, and a failed
			// load sets ERROR_LOADING here.
			if (storeTask.isCancelled() || storeTask.state == StoreState.FAILED) {
				playlist = null;
				if (storeTask.state == StoreState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				age = time - storeTask.timestamp;
				// A maxage of zero or less means there is no age limit. A timestamp in the
				// future gives a negative age, which counts as stale. With the default of one
				// day (86400000 ms), a file aged 90000000 ms is STALE and null is returned.
				if (maxage <= 0 || (age >= 0 && age <= maxage)) {
					// The store is read only on this fresh path, where load completed and set its
					// playlist.
					playlist = new Playlist(storeTask, this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return(playlist);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		DataOutputStream out;
		// Nothing is written for a null playlist, as when SAVE runs while no current playlist has
		// been set.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The status is set first because broadcastError sends the current status name.
			broadcastError(filename, null);
			return;
		}
		// SAVING must be set before any writing starts, because onDestroy uses it to spare the
		// store task.
		setStatus(PlaylistStatus.SAVING);
		storeTask = new PlaylistStore(playlist);
		storeTask.state = StoreState.SAVING;
		out = null;
		try {
			// The inner catch marks the task FAILED and rethrows, so the outer catch does the
			// status change and broadcast. An IOException from flush or close in the finally
			// block also reaches the outer catch.
			try {
				// MODE_PRIVATE truncates an existing file of that name before anything is written.
				out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
				storeTask.write(out);
				storeTask.state = StoreState.DONE;
			} catch (IOException e) {
				storeTask.state = StoreState.FAILED;
				throw e;
			} finally {
				if (out != null) {
					try {
						// The nested finally makes close run even when flush throws.
						out.flush();
					} finally {
						out.close();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVED is stored before the broadcast, so a receiver that calls getStatus sees it.
		setStatus(PlaylistStatus.SAVED);
		Intent broadcast = new Intent();
		broadcast.setAction("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}

	/**
	 * Sends ERROR with the current status name and with whichever of the file name and playlist id
	 * are not null; the status name identifies the step that failed.
	 */
	private void broadcastError(String filename, String playlistid) {
		Intent error = new Intent();
		error.setAction("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			error.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistid != null) {
			error.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.PLAYLIST_ID", playlistid);
		}
		sendBroadcast(error);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * This runs on the main thread before the intent is queued. CANCEL takes effect here because a
	 * queued CANCEL would only reach onHandleIntent after the running job ended. For the same
	 * reason, the fields it touches are volatile.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (storeTask != null) {
					// Setting the store's state directly makes load stop at its next check between
					// tracks.
					storeTask.state = StoreState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed to IntentService, and its branch in onHandleIntent
		// does nothing.
		return(super.onStartCommand(intent, flags, startId));
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, so the file is completed rather than cut off.
		// Other pending store work is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Unless saving, a pending playlist store task is cancelled.
			if (storeTask != null && (storeTask.state == StoreState.LOADING || storeTask.state == StoreState.SAVING)) {
				storeTask.state = StoreState.CANCELLED;
			}
		}
		// Only expanders still PENDING or RUNNING are cancelled; one that is DONE or FAILED keeps
		// its state.
		if (expandTask != null && (expandTask.state == ExpanderState.PENDING || expandTask.state == ExpanderState.RUNNING)) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the file name is checked, so even a rejected request
				// passes through LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.FILENAME");
				// Without MAX_AGE_MILLISECS the limit is DateUtils.DAY_IN_MILLIS, one day.
				long maxage = intent.getLongExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxage);
				// The cancel checks come first, so a load that finished but was cancelled is
				// reported as CANCELLED_LOADING and the current playlist is kept.
				if (cancelled || (storeTask != null && storeTask.isCancelled())
						|| (expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					Intent loaded = new Intent();
					loaded.setAction("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is assigned before the broadcast, so receivers calling
					// getCurrentPlaylist get the new one. It is replaced only on a successful,
					// uncancelled load.
					currentPlaylist = playlist;
					loaded.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(loaded);
				} else {
					Intent error = new Intent();
					error.setAction("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					error.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is NOT_FOUND, STALE or ERROR_LOADING, as loadPlaylist set
					// it.
					error.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.STATUS", status.name());
					error.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(error);
				}
			} else if ("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager.action.EXPAND".equals(action)) {
				boolean save = false;
				// EXPANDING is stored first, so isExpanding and isSavingOrExpanding report true
				// from here until a final status is stored.
				setStatus(PlaylistStatus.EXPANDING);
				String playlistid = null;
				// The static playlist is read once, so the whole expansion works from one snapshot
				// even if the playlist is replaced in the meantime.
				final Playlist collapsed = currentPlaylist;
				if (collapsed != null) {
					playlistid = collapsed.id;
					// The four resource ids default to 0. getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all of them.
					int filesResId = intent.getIntExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename still allows saving, and
					// savePlaylist then reports ERROR_SAVING.
					save = !("".equals(filename)) && intent.getBooleanExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded = null;
					// A CANCEL this instance has already seen stops the expansion before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsed.id);
						return;
					} else {
						Resources r = getResources();
						if (r != null) {
							// The expander is published before the arrays are read and build runs,
							// so a CANCEL during this work reaches it.
							expandTask = new PlaylistExpander(collapsed.id, collapsed.name);
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] types = r.getStringArray(typesResId);
							// The header comes from the collapsed playlist; only the tracks are
							// replaced, by those built from the resource arrays.
							expandTask.filePath = collapsed.filePath;
							expandTask.author = collapsed.author;
							expandTask.version = collapsed.version;
							expandTask.description = collapsed.description;
							expanded = expandTask.configure(files, titles, descriptions, types).build();
						}
					}
					// The expander may be cancelled from onStartCommand while build runs. In that
					// case its result is dropped and the current playlist is kept.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistid);
						return;
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
					} else {
						// A null result without a cancel means the arrays differed in length or
						// Resources was null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistid);
						return;
					}
					if (expanded != null) {
						Intent e = new Intent();
						e.setAction("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						e.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is swapped before the broadcast and before any
						// save, so a save failure does not undo the expansion.
						currentPlaylist = expanded;
						e.putExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						sendBroadcast(e);
					}
					if (save) {
						// With save set, the file is written straight away on this worker, within
						// the same request.
						savePlaylist(expanded, filename);
					}
				} else {
					// With no current playlist, ERROR is sent without a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set here before the filename is checked, so onDestroy will not cancel
				// this request.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.PlaylistManager.extra.FILENAME");
				// A null current playlist, or a null or empty file name, ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru.Audio292936.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
}
