/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and persists the latest status in shared
 * preferences, where readStatus and the is* helpers can read it from other components. Loading
 * reads a file through a PlaylistLoader, applies an optional maximum age, and publishes the result
 * as the static current playlist. Expanding rebuilds that playlist with tracks from string-array
 * resources and may save it afterwards, while saving writes the current playlist to a named file.
 * A cancel intent is caught in onStartCommand on the main thread, so the volatile fields
 * cancelled, loader, expander and status are shared between that thread and the worker.
 */
package com.dralerio.lagugalauromantis;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio585495_PlaylistManager extends IntentService {

	private static final String packageName = "com.example.lagugalauromantis";
	private static final String prefName = packageName + ".Audio585495.PlaylistManager";
	/**
	 * Action names are built from this prefix, which getActionPrefix exposes so receivers can
	 * build matching names.
	 */
	private static final String prefPrefix = prefName + ".";
	private static final String extraPrefix = packageName + ".PlaylistManager.extra.";

	private static final String prefNameStatus = "STATUS";

	private static final String actionLoadPlaylist = prefPrefix + "action.LOAD";
	private static final String actionExpandPlaylist = prefPrefix + "action.EXPAND";
	private static final String actionSavePlaylist = prefPrefix + "action.SAVE";
	private static final String actionCancel = prefPrefix + "action.CANCEL";

	/**
	 * Outcome actions sent only through LocalBroadcastManager, so only receivers registered with
	 * it in this process get them.
	 */
	private static final String actionPlaylistLoaded = prefPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String actionPlaylistNotLoaded = prefPrefix + "broadcast.PLAYLIST_NOT_LOADED"; 
	private static final String actionPlaylistSaved = prefPrefix + "broadcast.PLAYLIST_SAVED"; 
	private static final String actionPlaylistExpanded = prefPrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String actionError = prefPrefix + "broadcast.ERROR";

	private static final String extraFilename = extraPrefix + "FILENAME";
	private static final String extraMaxAge = extraPrefix + "MAX_AGE_MILLISECS";
	private static final String extraStatus = extraPrefix + "STATUS";
	private static final String extraPlaylistId = extraPrefix + "PLAYLIST_ID";

	private static final String extraFilesResId = extraPrefix + "FILES_RES_ID";
	private static final String extraTitlesResId = extraPrefix + "TITLES_RES_ID";
	private static final String extraDescriptionsResId = extraPrefix + "DESCRIPTIONS_RES_ID";
	private static final String extraTrackTypesResId = extraPrefix + "TRACK_TYPES_RES_ID";
	private static final String extraSaveAfterExpanding = extraPrefix + "SAVE_AFTER_EXPANDING";

	/**
	 * Written in onStartCommand on the main thread and read in onHandleIntent on the worker
	 * thread; volatile makes the write visible to the worker.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Audio585495_PlaylistManager() {
		super("Audio585495_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a playlist file with any
	 * timestamp is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(actionLoadPlaylist, null, context, Audio585495_PlaylistManager.class);
		intent.putExtra(extraFilename, filename);
		intent.putExtra(extraMaxAge, 0L);

		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loader holds the playlist being written, so only a load in progress is
		// cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isRunning() || loader.isPending())) {

				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		if (expander != null
				&& (expander.isRunning() || expander
						.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (actionLoadPlaylist.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(extraFilename);
				// A missing extra falls back to 86400000 ms, i.e. 24 hours; intents from
				// createLoadIntent always carry 0.
				final long maxAgeMilliSecs = intent.getLongExtra(extraMaxAge, 86400000);

				// A null filename gives an error broadcast without a filename extra, because
				// broadcastError skips null values.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

				// Checked after the load because onStartCommand may set these flags on the main
				// thread while load runs.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (newPlaylist != null) {
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(actionPlaylistLoaded);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the id is read, so the broadcast carries the new
						// playlist's id.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(extraFilename, filename);
						broadcastIntent.putExtra(extraPlaylistId, currentPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// The status extra is whatever loadPlaylist left: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING when the loader reported failure without
					// throwing.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(actionPlaylistNotLoaded);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(extraStatus, status.name());
					broadcastIntent.putExtra(extraFilename, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (actionExpandPlaylist.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
				// the playlist being expanded.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String oldPlaylistId = playlist.id;

					// All four resource ids must be supplied by the caller, since each is passed
					// to getStringArray below.
					final int filesResId = intent.getIntExtra(extraFilesResId, 0);
					final int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
					final int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
					final int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
					final String filename = intent.getStringExtra(extraFilename);
					// Only an empty filename disables saving here; a null filename with the flag
					// set reaches savePlaylist, which rejects it and broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && 
							intent.getBooleanExtra(extraSaveAfterExpanding, false);

					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources res = getResources();

							if (res != null) {
								// The builder takes the current playlist's id and name; the four
								// copied fields follow.
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								if (expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);

									// Carry the current playlist's properties over to the expanded one
									expander.title = playlist.title;
									expander.author = playlist.author;
									expander.description = playlist.description;
									expander.coverImage = playlist.coverImage;

									newPlaylist = expander
											.addTracks(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// A cancel can land while addTracks or build runs, so the builder's own flag
					// is checked after it returns.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}

					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is notified before currentPlaylist is replaced below.
						AudioService.notifyPlaylistExpanded(playlist);

						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(actionPlaylistExpanded);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(extraPlaylistId, currentPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// The id captured before expansion is used, since no new playlist exists.
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (actionSavePlaylist.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(extraFilename);

				// Saves whatever currentPlaylist holds when this intent reaches the front of the
				// queue, not when it was sent.
				savePlaylist(currentPlaylist, filename);
			} else if (actionCancel.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(
			Intent intent,
			int flags,
			int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// onStartCommand runs before the intent is queued, so a cancel takes effect while an
			// earlier request is still running; the intent is still queued by super and then
			// ignored in onHandleIntent.
			if (actionCancel.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist newPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The start time is taken before loading, so time spent reading the file does not
				// add to the age.
				final long start = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {

					// Example: with maxAge 86400000 and a timestamp two days before start, age is
					// 172800000, which exceeds the limit and gives STALE; a timestamp after start
					// gives a negative age, also STALE.
					final long age = start - loader.timestamp;

					// A positive maximum age rejects playlists that are too old or dated in the future
					if (maxAgeMilliSecs > 0 && (age < 0
							|| age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					newPlaylist = loader.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					AudioService.notifyPlaylistLoaded(newPlaylist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);

				e.printStackTrace();
			}
		}

		return newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null
				&& !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// The loader is replaced by one wrapping the playlist; onDestroy leaves it alone while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);

					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Reached on a null playlist, a null or empty filename, or an IOException during save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(prefName, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(prefNameStatus)) {
				status = PlaylistStatus.valueOf(preferences.getString(prefNameStatus, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * The field is set before persisting because broadcastError reads it for the status extra, so
	 * setStatus must come before any broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		saveStatus(prefNameStatus, status);
	}

	private void saveStatus(
			String key,
			PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(prefName, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// written before the next step of the request runs.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename,
			String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(actionError);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Receivers get the status as the enum constant's name, which PlaylistStatus.valueOf can
		// turn back into the constant.
		broadcastIntent.putExtra(extraStatus, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(extraFilename, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(extraPlaylistId, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(actionPlaylistSaved);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(extraFilename, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		return prefPrefix;
	}

	/**
	 * Reads the persisted value, so it reflects the last request handled by any instance of the
	 * service, not a live check.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		// EXPANDING counts as saving as well as loading, since an expand request may save its
		// result.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Replaces the playlist that later expand and save requests operate on.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
}
