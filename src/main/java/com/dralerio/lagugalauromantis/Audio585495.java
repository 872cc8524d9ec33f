/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, download and cache state through a bound AudioCacheService, and loading or
 * expanding of the playlist through the Audio585495_PlaylistManager service. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves the playlist, cancels
 * the cache sync task, unbinds and unregisters them in turn. Service callbacks and broadcasts keep
 * the play bar in step: seek bar, current and total time, track title, play or pause button and a
 * blinking time while paused. A long press on a row opens a context menu whose group ids are
 * handled in onContextItemSelected, covering ringtone, notification and alarm sounds behind a
 * two-step permission flow, sharing, a track info dialog filled by background tasks, downloads and
 * playback control. Shuffle and repeat modes are kept in shared preferences and pushed both to
 * this activity's playlist and to the one the service holds.
 */
package com.dralerio.lagugalauromantis;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dralerio.lagugalauromantis.AudioService.PlayerState;
import com.dralerio.lagugalauromantis.Playlist.PlaybackOrder;
import com.dralerio.lagugalauromantis.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio585495 extends AndromoActivity implements View.OnClickListener, ListAdapter.ItemClickListener, ListAdapter.ContextMenuListener {
	/**
	 * Read only by getEventName, which lowercases it and appends a suffix, giving "audio_event".
	 */
	private static final String EVENT_TYPE = "Audio";
	/**
	 * One file name is shared by load, save, expand and the reload intent built for
	 * download-and-play, so all of them read and write the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio585495_playlist.json";
	/**
	 * 24 h x 60 min x 60 s x 1000 ms = 86,400,000. Passed as the maximum age of a saved playlist
	 * by onCreate (when no track info dialog is involved) and by onRestart.
	 */
	private static final long MILLISECS_IN_DAY = 86400000L;

	/**
	 * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog switch on:
	 * the finished info dialog and the indeterminate wait dialog shown while metadata is fetched.
	 */
	private static final int DISPLAY_TRACK_INFO = 2;
	private static final int IDD_TRACK_INFO_WAITING = 3;

	/**
	 * These request codes also serve as pendingSoundType values; requestSoundPermission and
	 * onRequestPermissionsResult map each one to the matching RingtoneManager type.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches on it to continue the flow.
	 */
	private static final int PERMISSION_REQUEST_CHANGE_ANY_SYSTEM_SETTING = 50;

	private static boolean startupComplete = true;
	/**
	 * Static and therefore shared by every instance of this activity; isParentReachable asks it
	 * with the key "material".
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

	private TextView titleView;
	int appLabelRes = -1;
	/**
	 * Mirrors the text last passed to setTrackTitle, even when the title view was not found. It is
	 * saved and restored with instance state and compared against the no_track string to decide
	 * whether a real title is showing.
	 */
	private String statusText;
	/**
	 * Together with pendingTrackIndex, records which sound type and which track a permission flow
	 * is for while dialogs or system screens are open. A value of -1 means no request is pending,
	 * and every exit path of the flow resets both fields to -1.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * One Toast is reused by showToast, so quick mode toggles replace the visible text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Starting tints only; applyThemeColors replaces both in onCreate and again when the toolbar
	 * swatch arrives. accentColor marks active controls and secondaryColor marks inactive mode
	 * indicators.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * serviceBound turns true only in onServiceConnected. bindRequested is set as soon as
	 * bindService is called, so onStart does not bind a second time while a bind is pending and
	 * onStop still unbinds it.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Each receiver is non-null only while registered: onStart creates and registers it, onStop
	 * unregisters it and clears the field, so a later onStart registers a fresh one.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Flipped on every blink tick; the time view takes the current value and then the flag is
	 * inverted for the next tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Started from the cache service connection and cancelled in onStop; its loops check
	 * isCancelled so a cancelled sync stops between tracks.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run
	 * there and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
	 * consumed by whichever comes first once both a playlist and the service exist: the service
	 * connection or updatePlaylistView.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Holds the refresh action only when needRefresh kept it in the menu; otherwise null, and the
	 * spinner methods then just record the request.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a spinner start was asked for before the refresh item existed; onCreateOptionsMenu
	 * starts it once the item is created, and the flag survives recreation through saved state.
	 */
	private boolean refreshSpinning;
	private boolean needRefresh;
	/**
	 * The info dialog's content view, inflated once in onCreateDialog and filled on each
	 * onPrepareDialog; showingTrackInfo tells whether that dialog is up, and trackInfoScrollY
	 * keeps its scroll offset across recreation.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * True when the track resources must be expanded by the playlist manager instead of being
	 * built directly. It gates loading, re-expanding in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;

	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Address of the last live stream whose metadata came back null or empty. differsFromLastBad
	 * compares against it so the same stream is not queried again. It is saved under the key
	 * "LastBad7Html".
	 */
	volatile String lastFailedUrl;

	/**
	 * Track whose information the waiting dialog is fetching.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Background task that asynchronously retrieves track information.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Track information to pass to onPrepareDialog.
	 */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum;
	String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	private CacheSession pendingCacheTask;
	/**
	 * cacheBound is true from onServiceConnected until onStop unbinds or the service disconnects;
	 * cacheService is the instance reached through the binder.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	/**
	 * Connection to the playback service. The cast to LocalBinder works only for a service in this
	 * process, which is how the activity reaches the service object directly.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
			serviceBound = true;
			// Refreshes the play bar before reconciling playlists, then starts the blinker if the
			// service is paused on this activity's playlist.
			refreshPlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == PlayerState.Paused) {
				startBlinker();
			}
			// Reconciles the two playlists. If the service holds a non-empty playlist that is the
			// same one, the activity adopts the service's object so both share one current index
			// and state, and the adapter is pointed at it. If the service holds nothing or an
			// empty list, it is given the activity's playlist. A different non-empty playlist is
			// left playing.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getCurrentPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// The service already plays this playlist; adopt its copy.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setContinuePlayback(false);
						ListAdapter adapter = (ListAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setContinuePlayback(false);
				}
				// Autoplay runs after reconciliation so playTrack sees the bound service and the
				// agreed playlist. An explicit index wins over autoPlayFirst, and both are cleared
				// so the play happens once.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its old reference, and the null checks
			// elsewhere do not cover this case.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. On connect it merges the shared cache file, switches to
	 * this activity's own cache file and then starts the sync task, which needs cacheService to be
	 * set first.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.loadAndMerge("audio_cache.dat");
			cacheService.setCurrentFile("Audio585495_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio585495.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingCacheTask = null;
		}
	};

	/**
	 * Blinks the current time while the player is paused.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Runs each time BlinkController fires it; it does nothing until the time view has
			// been looked up, and resetBlinker makes the view visible again when blinking stops.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Runnable that periodically updates the progress bar while the player is
	 * playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The do/while(false) lets the null checks break out early. A position of -1 means the
			// service has no position yet, so the label falls back to "0:00".
			do {
				if (audioService == null)
					break;
				if (progressBar == null)
					break;

				int playPosition = audioService.getCurrentPosition();
				String timeString = null;
				if (playPosition != -1) {
					progressBar.setProgress(playPosition);
					timeString = TimeFormat.format(playPosition);
				} else {
					progressBar.setProgress(playPosition);
					timeString = "0:00";
				}
				setCurrentTimeText(timeString);

				// re-run after a second
				if (audioService.isPlaying()) {
					// The updater reschedules itself one second later only while the service is
					// playing, so the loop ends on pause or stop. refreshPlaybackUi starts it
					// again, and onStop clears progressBar, which ends the loop on its next run.
					progressBar.postDelayed(progressUpdater, 1000L);
				}
			} while (false);
		}
	};

	/**
	 * Reloads the banner into the content ad area once the base class signals the delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Background pass that reconciles the cache service's entries with this playlist. It returns
	 * true when any entry changed so that onPostExecute refreshes the rows. The activity field
	 * must be set before execute, as the cache connection does.
	 */
	final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
		Audio585495 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			// There are two paths. With a playback service, the pass also sets play states for the
			// current track, stops stale ones and starts queued downloads. Without one, it only
			// checks downloaded files.
			boolean refreshView = false;
			Playlist localPlaylist = activity.playlist;
			if (localPlaylist != null && activity.cacheService != null) {
				AudioCacheService service = activity.cacheService;
				// Both file checks below require a connection. Without one, flagged entries lose their flag
				// and DOWNLOADED entries fall back to NONE even when the file is present.
				boolean connected = ConnectivityChecker.isAvailable();
				boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();
				if (activity.audioService != null) {
					// When another playlist is playing, an empty item stands in for the current
					// track, so isSameTrack is false for every row and no row is treated as
					// playing.
					boolean playingCurrentPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getCurrentPlaylist());
					AudioItem currentTrackItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;
						String uri = audioItem.uri;
						boolean isCurrentTrack = audioItem.isSameTrack(currentTrackItem);
						if (service.hasItem(uri)) {
							CacheItem cacheItem = service.getCacheItem(uri);
							// Example: an entry with state DOWNLOADED but no downloaded flag gets
							// the flag when its file is found, or goes back to NONE when it is
							// not; either way the list is marked for refresh.
							if (cacheItem.downloaded) {
								// Keep the downloaded flag only while the cached file is still there.
								if (!(connected && activity.cachedFileExists(cacheItem.localFile))) {
									service.setItemFlag(uri, false);
									refreshView = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Make sure the file exists, or reset the cache state.
								if (connected && activity.cachedFileExists(cacheItem.localFile)) {
									service.setItemFlag(uri, true);
								} else {
									service.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								refreshView = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// QUEUED entries are started here only when downloading is allowed, and
							// only for cacheable tracks that are not live streams.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
									service.download(audioItem.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!playingCurrentPlaylist || !isCurrentTrack)) {
								// A row still marked PLAYING or STREAMING that is not the
								// service's current track of this playlist is set to STOPPED, for
								// example a track left marked PLAYING after the service moved on.
								service.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								refreshView = true;
							}
						}
						// The current track takes STREAMING or PLAYING while the service plays, or
						// PAUSED while paused. In any other service state, continue skips setting
						// refreshView for this row.
						if (playingCurrentPlaylist && isCurrentTrack) {
							if (activity.audioService.isPlaying())
								service.setItemStatus(uri,
										activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
												: CacheItem.CacheState.PLAYING);
							else if (activity.audioService.isPaused())
								service.setItemStatus(uri,
										CacheItem.CacheState.PAUSED);
							else
								continue;
							refreshView = true;
						}
					}
				} else {
					// Without the playback service only the downloaded flag and DOWNLOADED state
					// are checked; rows unknown to the cache or in other states are skipped
					// without marking a refresh.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;
						String uri = audioItem.uri;
						if (!service.hasItem(uri))
							continue;
						CacheItem cacheItem = service.getCacheItem(uri);
						if (cacheItem.downloaded) {
							if (connected && activity.cachedFileExists(cacheItem.localFile))
								continue;
							service.setItemFlag(uri, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								continue;
							if (connected && activity.cachedFileExists(cacheItem.localFile)) {
								service.setItemFlag(uri, true);
							} else {
								service.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
						}
						refreshView = true;
					}
				}
			}
			return refreshView;
		}

		@Override
		protected void onPostExecute(Boolean refreshListView) {
			// Runs on the main thread; a cancelled task or a missing list leaves the rows as they
			// are.
			if (!isCancelled() && refreshListView && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives playback broadcasts and ignores all of them unless the service is playing this
	 * activity's playlist, so another screen's playback does not touch this play bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;

			// PlayerState.valueOf needs the STATE extra to hold an exact constant name; a null or
			// unknown name makes valueOf throw.
			if ("com.example.lagugalauromantis.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.example.lagugalauromantis.extra.STATE");
				intent.getIntExtra("com.example.lagugalauromantis.extra.PLAYER_TYPE", 0);
				PlayerState state = PlayerState.valueOf(stateName);
				switch (state) {
				// Preparing shows the now-playing text and the pause button, stops blinking and
				// rewinds the bar to 0 before the new track reports a position.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseVisibility(true);
					resetBlinker();
					if (progressBar != null)
						progressBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				// Stopped resets the bar and clears the title, unless the title already shows the
				// no_track string.
				case Stopped:
					resetProgress();
					updatePlayPauseVisibility(false);
					resetBlinker();
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				// Playing goes through refreshPlaybackUi so the bar's maximum, the times and the
				// one-second updater are set for the new track.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseVisibility(true);
					resetBlinker();
					break;
				case Paused:
					updatePlayPauseVisibility(false);
					startBlinker();
					break;
				default:
					break;
				}
				// Rows show per-track play state, so the adapter is refreshed after every state
				// change.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.example.lagugalauromantis.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// A missing SEEK_POSITION extra is treated as position 0.
				if (progressBar != null) {
					int position = intent.getIntExtra(
							"com.example.lagugalauromantis.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.example.lagugalauromantis.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlaying = intent
						.getStringExtra("com.example.lagugalauromantis.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows the no_track string. A non-empty one is blanked
				// when the service has stopped while a real title is showing.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == PlayerState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						// The service stopped while a track was shown; clear the text.
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.example.lagugalauromantis.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.example.lagugalauromantis.broadcast.ERROR".equals(action)) {
				// An error message replaces the title text; a broadcast without a message leaves
				// the title as it is.
				String errorMessage = intent
						.getStringExtra("com.example.lagugalauromantis.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.lagugalauromantis.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.example.lagugalauromantis.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to results from the playlist manager service, which hands the playlist over through
	 * its static getCurrentPlaylist rather than in the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.lagugalauromantis.Audio585495.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// With && binding tighter than ||, the flag is false when there is no service, or
				// when the service holds a different playlist. It is true when the service holds
				// no playlist or this one. It is computed before the field is replaced, so it
				// refers to the old playlist, and a true value guarantees audioService is not null
				// below.
				boolean playingCurrentAudioList = true;
				if (audioService == null
						|| audioService.getCurrentPlaylist() != null
						&& !audioService.getCurrentPlaylist().isSamePlaylist(playlist))
					playingCurrentAudioList = false;
				// The current modes are read before the swap and applied to the new playlist, so a
				// reload keeps the user's shuffle and repeat choices.
				RepeatMode repeatMode = getRepeatMode();
				PlaybackOrder shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio585495_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;
					// The service is synced before the view is rebuilt, so a matching track index
					// is in place when rows and autoplay use it; the loaded playlist is then
					// written back to the playlist file.
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeIcons();
					savePlaylistFile();
					if (playingCurrentAudioList) {
						// Update the service's playlist if it was playing the
						// previous one
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == PlayerState.Paused) {
						startBlinker();
					}
				}
			} else if ("com.example.lagugalauromantis.Audio585495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A playlist that could not be loaded is rebuilt from the track resources.
				expandPlaylist();
			} else if ("com.example.lagugalauromantis.Audio585495.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// If we expanded the current global playlist, we need to make
				// sure our playlist is updated with that data.
				boolean playingCurrentAudioList = true;
				if (audioService == null
						|| audioService.getCurrentPlaylist() != null
						&& !audioService.getCurrentPlaylist().isSamePlaylist(playlist))
					playingCurrentAudioList = false;
				RepeatMode repeatMode = getRepeatMode();
				PlaybackOrder shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio585495_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeIcons();
					if (playingCurrentAudioList) {
						// Update the service's playlist if it was playing the previous one
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops after expansion whether or not a playlist came back; saving is
				// left to the manager because expandPlaylist asks for SAVE_AFTER_EXPANDING.
				stopRefreshSpinner();
			} else if ("com.example.lagugalauromantis.Audio585495.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.example.lagugalauromantis.Audio585495.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent
						.getStringExtra("com.example.lagugalauromantis.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// PlaylistStatus.valueOf needs the STATUS extra to be an exact constant name.
					// Only ERROR_EXPANDING has an effect here, ending the refresh spinner.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		default:
			dialog = super.onCreateDialog(id);
			break;
		// The content view is kept in trackInfoView because onPrepareDialog fills it on every
		// show. OK and cancel both clear showingTrackInfo so a recreated activity does not bring
		// the dialog back.
		case DISPLAY_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		// Cancelling the wait dialog cancels the running fetch and removes the dialog, so the next
		// showDialog builds a new one and onPrepareDialog starts a new fetch.
		case IDD_TRACK_INFO_WAITING:
			ProgressDialog pDialog = new ProgressDialog(this);
			dialog = pDialog;
			pDialog.setMessage(getString(R.string.getting_track_info));
			pDialog.setIndeterminate(true);
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(IDD_TRACK_INFO_WAITING);
					}
				}
			});
			break;
		}
		return dialog;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio585495_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Returns "audio_event", built from EVENT_TYPE.
	 */
	private static String getEventName() {
		return EVENT_TYPE.toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	/**
	 * Maps a RingtoneManager type to its label for error toasts. Only the ringtone, notification
	 * and alarm types are valid; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		}
		return getString(resId);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	/**
	 * True only when the service is bound, a playlist exists and the service holds the same
	 * playlist. Most playback UI and broadcast handling is gated on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getCurrentPlaylist());
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the write-settings screen: if the permission is now granted and a request is
	 * still pending, the flow moves on to the storage permission step; if it is not granted, the
	 * pending request is dropped. super is called in every case.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PERMISSION_REQUEST_CHANGE_ANY_SYSTEM_SETTING:
			// See if we received the permission
			if (canWriteSettings()) {
				if (pendingSoundType == -1 || pendingTrackIndex == -1)
					break;
				requestSoundPermission(pendingSoundType, pendingTrackIndex);
			} else {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts it with the play action and the playlist's
	 * current index (0 without a playlist). Pause and stop are sent as service intents too, so
	 * every command goes through the service's command path.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		int id = v.getId();
		Intent intent;
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				String action = audioService.getPlayAction();
				intent = new Intent(action, null, this,
						audioService.getClass());
				int playerIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.example.lagugalauromantis.extra.TRACK_INDEX",
						playerIndex);
				intent.putExtra("com.example.lagugalauromantis.extra.PLAYER_TYPE",
						0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				String action = audioService.getPauseAction();
				intent = new Intent(action, null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				String action = audioService.getStopAction();
				intent = new Intent(action, null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the service only when it plays this playlist. Otherwise only
			// the playlist's selection moves and the rows are redrawn, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				String action = audioService.getPreviousAction();
				intent = new Intent(action, null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				String action = audioService.getNextAction();
				intent = new Intent(action, null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Toggle shuffle mode
			PlaybackOrder oldMode = getShuffleMode();
			// Shuffle toggles between its two modes; repeat cycles OFF to ONE_TRACK to ALL_TRACKS
			// and back to OFF, each with a toast.
			if (oldMode == PlaybackOrder.SEQUENTIAL)
				setShuffleMode(PlaybackOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(PlaybackOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Cycle repeat mode
			RepeatMode oldMode = getRepeatMode();
			switch (oldMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuItemId = item.getItemId(); // Index of the selected track
		if (menuItemId == -1)
			return super.onContextItemSelected(item);

		Intent intent;
		// The menu item id carries the track index and the group id selects the action; these
		// group numbers must match the ones onItemContextMenu adds. Handled groups return true,
		// other groups go to super.
		switch (item.getGroupId()) {
		default:
			return super.onContextItemSelected(item);
		case 1:
			// Use as ringtone
			if (ringtoneEnabled) {
				// When system settings are already writable the flow goes straight to the storage
				// permission; otherwise the write-settings screen comes first and onActivityResult
				// resumes the flow.
				if (canWriteSettings())
					requestSoundPermission(PERMISSION_REQUEST_SET_RINGTONE,
							menuItemId);
				else
					requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE,
							menuItemId);
			}
			break;
		case 2:
			// Use as notification sound
			if (notificationEnabled) {
				if (canWriteSettings())
					requestSoundPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND,
							menuItemId);
				else
					requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND,
							menuItemId);
			}
			break;
		case 3:
			// Use as alarm
			if (alarmEnabled) {
				if (canWriteSettings())
					requestSoundPermission(PERMISSION_REQUEST_SET_ALARM,
							menuItemId);
				else
					requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM,
							menuItemId);
			}
			break;
		case 4:
			// Share track
			if (shareEnabled) {
				// Share builds a plain-text send intent from describeTrack; a missing playlist or
				// item shows an error toast instead.
				Toast errorToast = null;
				intent = null;
				if (playlist == null) {
					errorToast = Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG);
				} else {
					AudioItem audioItem = playlist.getItem(menuItemId);
					if (audioItem != null) {
						String trackInfo = describeTrack(audioItem);
						if (trackInfo.length() == 0) {
							String appName = AppInfo.getAppLabel(this,
									appLabelRes);
							trackInfo = getString(
									R.string.listening_to, appName);
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
					} else {
						errorToast = Toast
								.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG);
					}
				}
				if (errorToast != null)
					errorToast.show();
				if (intent != null)
					startActivity(intent);
			}
			break;
		case 6:
			// See track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(menuItemId);
				if (audioItem != null) {
					// Only the item is recorded here; showDialog triggers onPrepareDialog, which
					// starts the metadata fetch for pendingTrackItem.
					pendingTrackItem = audioItem;
					showDialog(IDD_TRACK_INFO_WAITING);
				}
			}
			break;
		case 11:
			// Download and play when the download is done
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(menuItemId);
				if (audioItem != null && audioItem.isCacheable()
						&& !audioItem.trackType.isLiveStream()) {
					// Download-and-play builds a PendingIntent that starts AudioService with the
					// track index, playlist id, manager prefix, optional title and a nested
					// PendingIntent to reload the playlist file. Each PendingIntent gets a fresh
					// IdGenerator request code because PendingIntents that differ only in extras
					// are matched as the same one.
					int autoplayRequestCode = IdGenerator.nextId();
					Playlist autoplayList = playlist;
					String autoplayTitle = audioItem.title;
					Intent autoplayIntent = new Intent(
							"com.example.lagugalauromantis.audio.action.PLAY",
							null, this,
							AudioService.class);
					autoplayIntent.putExtra(
							"com.example.lagugalauromantis.extra.TRACK_INDEX",
							menuItemId);
					autoplayIntent.putExtra(
							"com.example.lagugalauromantis.extra.PLAYER_TYPE",
							0);
					if (autoplayList != null)
						autoplayIntent.putExtra(
								"com.example.lagugalauromantis.extra.PLAYLIST_ID",
								autoplayList.id);
					autoplayIntent.putExtra(
							"com.example.lagugalauromantis.extra.PLAYLIST_MANAGER_PREFIX",
							Audio585495_PlaylistManager.getActionPrefix());
					if (autoplayTitle != null && !autoplayTitle.isEmpty()) {
						autoplayIntent.putExtra(
								"com.example.lagugalauromantis.extra.TITLE",
								autoplayTitle);
					}
					Intent localPlaylistLoadIntent = Audio585495_PlaylistManager
							.createLoadIntent(this,
									PLAYLIST_FILENAME);
					autoplayIntent
							.putExtra(
									"com.example.lagugalauromantis.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.nextId(),
											localPlaylistLoadIntent, 0));
					PendingIntent autoplayPendingIntent = PendingIntent
							.getService(this, autoplayRequestCode,
									autoplayIntent, 0);
					if (autoplayPendingIntent != null) {
						// With the cache service bound the download is queued directly; otherwise
						// the same request, with its autoplay PendingIntent, goes to the service
						// as a DOWNLOAD intent.
						if (cacheService != null) {
							// Download and play if successful
							cacheService.enqueueDownload(
									audioItem.uri, false, true,
									autoplayPendingIntent);
						} else {
							Intent downloadIntent = new Intent(
									"com.example.lagugalauromantis.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.example.lagugalauromantis.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra(
									"com.example.lagugalauromantis.extra.AUTOPLAY",
									true);
							downloadIntent.putExtra(
									"com.example.lagugalauromantis.extra.AUTOPLAY_INTENT",
									autoplayPendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// Cache an item
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(menuItemId);
				if (audioItem != null && audioItem.isCacheable()
						&& !audioItem.trackType.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri);
					} else {
						intent = new Intent(
								"com.example.lagugalauromantis.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.example.lagugalauromantis.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra(
								"com.example.lagugalauromantis.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			// Remove from queue
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(menuItemId);
				if (audioItem != null)
					cacheService.cancelDownload(audioItem.uri);
			}
			break;
		case 14:
		case 15:
			playTrack(menuItemId);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause an item
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getCurrentPlaylist())
					&& playlist.isCurrentIndex(menuItemId)) {
				// Pause and stop act only on the track the service is currently playing from this
				// playlist; startPosition and continue-playback are reset before the command is
				// sent.
				audioService.startPosition = 0;
				audioService.setContinuePlayback(false);
				intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17:
			// Stop an item
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getCurrentPlaylist())
					&& playlist.isCurrentIndex(menuItemId)) {
				audioService.startPosition = 0;
				audioService.setContinuePlayback(false);
				intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;
		case 18: {
			// Reset an item's progress
			boolean dirty = false;
			// Resetting the position of the current track also seeks the player to 0. For other
			// tracks only the cached value is cleared, which needs the cache service; rows are
			// redrawn only when something changed.
			if (audioService != null && playlist != null) {
				boolean currentTrack = playlist
						.isSamePlaylist(audioService.getCurrentPlaylist())
						&& playlist.isCurrentIndex(menuItemId);
				if (currentTrack) {
					audioService.startPosition = 0;
					audioService.setContinuePlayback(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setItemValue(playlist
								.getTrackUri(menuItemId), 0);
					dirty = true;
				} else if (cacheService != null) {
					cacheService.setItemValue(playlist
							.getTrackUri(menuItemId), 0);
					dirty = true;
				}
				if (dirty) {
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		}
		case 19:
			// Delete from cache
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(menuItemId);
				if (audioItem != null) {
					// Deletes directly through the bound cache service, or sends a DELETE intent
					// when it is not bound.
					if (cacheService != null) {
						cacheService.deleteCache(audioItem.uri);
					} else {
						intent = new Intent(
								"com.example.lagugalauromantis.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.example.lagugalauromantis.extra.FROM_URI",
								audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		}
		return true;
	}

	/**
	 * The order matters: the controls stub is inflated before buttons are looked up, the
	 * RecyclerView is set up before the first updatePlaylistView, and saved state is restored
	 * before deciding how to load the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio585495_activity_title);

		// The controls layout is inflated into the stub. Setting the inflated id to NO_ID keeps
		// the stub's own id off the inflated root.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		trackList = (RecyclerView) this.findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// -1 marks appLabelRes as not yet resolved.
		if (appLabelRes == -1)
			appLabelRes = AppInfo.getAppLabelRes(this);

		boolean gettingTrackInfo = false;
		// Restore saved state
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			// A restored pendingTrackItem means a metadata fetch was under way, so
			// gettingTrackInfo makes the playlist load below ask for a fresh copy.
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshSpinning = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;
		// If the manager is not already loading, an expandable playlist is loaded from file with a
		// maximum age: 0 when the info dialog is shown or being fetched, otherwise one day. A
		// non-expandable one is built directly from the track arrays.
		if (!Audio585495_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio585495_track_types,
					R.array.Audio585495_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long allowedOldness = (showingTrackInfo || gettingTrackInfo) ? 0L
						: MILLISECS_IN_DAY;
				loadPlaylist(allowedOldness);
			} else {
				// Build the playlist directly from the track resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				// The same path is given to the builder in expandPlaylist.
				builder.path = "Audio585495/playlist_0";
				builder = builder.addTracks(this,
						R.array.Audio585495_track_files,
						R.array.Audio585495_track_titles,
						R.array.Audio585495_track_descriptions,
						R.array.Audio585495_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.playbackOrder = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				updatePlaylistView();
			}
		} else {
			// If the manager is already loading, no new request is made and the result arrives by
			// broadcast; on a fresh start the flags are computed here, and the spinner shows if an
			// expansion is running.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio585495_track_types,
						R.array.Audio585495_track_files);
			}
			if (Audio585495_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout lAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBannerAd(this, lAdLayout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 asks applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * A swatch color of -1 means none was found, so the bottom bar keeps its background; the
	 * controls are tinted with the given text color in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout bottomBar = (LinearLayout) this
					.findViewById(R.id.music_controls);
			if (bottomBar != null)
				bottomBar.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}

	/**
	 * Share is pinned to the bar when enabled. The refresh action stays only for playlists that
	 * need refreshing, and a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any running metadata fetch and drops references to the pending item and the service.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		default:
			break;
		case R.id.share:
			String trackInfo = "";
			// With a track loaded, the share text comes from the service's now-playing text plus
			// the address of remote items; otherwise it comes from the playlist's current item.
			// Example: now playing "Song" on a remote item gives the listening_to text for "Song",
			// a space, then the item's uri.
			if (audioService != null && audioService.isTrackLoaded()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track)))
					trackInfo = getString(R.string.listening_to, nowPlaying);
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (trackInfo.length() > 0)
						trackInfo += " ";
					trackInfo += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackInfo = describeTrack(playlist.getCurrentItem());
			}
			if (trackInfo.length() == 0)
				trackInfo = getString(R.string.listening_to, AppInfo.getAppLabel(this, appLabelRes));
			Intent trackIntent = new Intent(Intent.ACTION_SEND);
			trackIntent.setType("text/plain");
			trackIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
			startActivity(trackIntent);
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first because updatePlaylistView restores it when the
			// expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				String action = audioService.getStopAction();
				Intent intent = new Intent(action, null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaybackOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// Scrolls only when the service plays this playlist, is not stopped and the current index
		// is valid; otherwise a toast says there is no current track.
		case R.id.goto_current_track:
			if (isPlayingCurrentPlaylist() && !audioService.isStopped()
					&& playlist.isValidIndex(playlist.getCurrentIndex()))
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			else
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and current track every time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	/**
	 * Called on every showDialog. For the info dialog it fills the text fields; for the wait
	 * dialog it starts the matching metadata fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		default:
			return;
		case DISPLAY_TRACK_INFO: {
			do {
				// Each optional field has a heading, a divider line and a text view that are shown
				// or hidden together, so an empty artist, album, year, stream info or description
				// leaves no blank section.
				if (!showingTrackInfo || trackInfoView == null)
					break;

				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((trackInfoTitle != null && trackInfoTitle
							.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null
						|| trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription == null
						|| trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// Restore the saved scroll position once the text is laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the description has been laid
							// out; scrolling at once would be limited by the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView
											.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
			} while (false);
			break;
		}
		case IDD_TRACK_INFO_WAITING: {
			final AudioItem trackItem = pendingTrackItem;
			// With no pending item, for example after recreation, the wait dialog is removed in a
			// posted runnable, after this prepare call returns.
			if (trackItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(IDD_TRACK_INFO_WAITING);
						}
					});
				}
				break;
			}

			// Live streams use the stream metadata task unless this address already failed, in
			// which case the dialog shows only the item's own fields. A null or empty result
			// records the address as failed.
			if (trackItem.trackType.isLiveStream()) {
				if (differsFromLastBad(trackItem.uri)) {
					pendingTrackItem = trackItem;
					StreamMetadataTask streamTask = new StreamMetadataTask(
							new StreamMetadataTask.Listener() {
								@Override
								public void onMetadataReady(ShoutcastMetadata metadata) {
									if (metadata == null || metadata == ShoutcastMetadata.empty())
										lastFailedUrl = trackItem.uri;
									showTrackInfo(trackItem, metadata);
								}
							});
					trackInfoTask = streamTask;
					streamTask.execute(trackItem.uri);
				} else {
					showTrackInfo(trackItem, ShoutcastMetadata.empty());
				}
				break;
			}

			// Files and assets share one listener. It ends the wait, uses the item's title when
			// the metadata title is empty, clears the stream section and shows the info dialog.
			pendingTrackItem = trackItem;
			TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
				@Override
				public void onTrackInfoReady(String title, String artist,
						String album, String year) {
					trackInfoTask = null;
					pendingTrackItem = null;
					removeDialog(IDD_TRACK_INFO_WAITING);
					trackInfoTitle = title != null && title.length() > 0 ? title
							: trackItem.title;
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;
					trackInfoShoutcast = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DISPLAY_TRACK_INFO);
				}
			};
			if (trackItem.isAsset()) {
				AssetFileMetadataTask assetTask = new AssetFileMetadataTask(listener);
				trackInfoTask = assetTask;
				try {
					String trackUri = trackItem.uri;
					String mediaFolder = playlist.mediaFolder;
					// Asset tracks are opened relative to the playlist's media folder. Example:
					// folder "audio" and uri "a.mp3" open "audio/a.mp3"; an empty or null folder
					// opens the uri as it is.
					String mediaFilename = mediaFolder != null
							&& !"".equals(mediaFolder) ? mediaFolder + "/"
							+ trackUri : trackUri;
					assetTask.execute(getAssets().openFd(mediaFilename));
				} catch (IOException e) {
					// If the asset cannot be opened, the dialog still shows the item's own fields,
					// using empty stream metadata.
					e.printStackTrace();
					trackInfoTask = null;
					pendingTrackItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								showTrackInfo(trackItem, ShoutcastMetadata.empty());
							}
						});
					}
				}
				break;
			}
			FileMetadataTask fileTask = new FileMetadataTask(listener);
			trackInfoTask = fileTask;
			fileTask.execute(trackItem.uri);
			break;
		}
		}
	}

	/**
	 * Completes the storage-permission step. A grant for one of the three sound codes sets the
	 * pending track as that sound; other codes go to super. The pending values are cleared
	 * afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_SET_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_SET_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists are checked. A saved status of EXPANDED triggers a new expansion,
	 * SAVED reloads the file if it is at most one day old, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (!playlistExpandable)
			return;

		AdHelper.onActivityRestart();
		// Check if we need to re-expand expandable playlist
		PlaylistStatus status = Audio585495_PlaylistManager
				.readStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylist(MILLISECS_IN_DAY);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back in onCreate. The scroll offset is taken from the live
	 * dialog view only while the info dialog is showing; otherwise the last stored value is not
	 * written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrackItem);
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binding is guarded so repeated starts do not bind twice. Receivers are created only when
	 * none is registered, and the play bar is refreshed at the end even if the service is not
	 * connected yet.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerMode(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.example.lagugalauromantis.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.example.lagugalauromantis.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter(
					"com.example.lagugalauromantis.broadcast.STATE_CHANGED");
			filter.addAction("com.example.lagugalauromantis.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.lagugalauromantis.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.lagugalauromantis.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.lagugalauromantis.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter(
					"com.example.lagugalauromantis.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.lagugalauromantis.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter(
					"com.example.lagugalauromantis.Audio585495.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.lagugalauromantis.Audio585495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.lagugalauromantis.Audio585495.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.lagugalauromantis.Audio585495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.lagugalauromantis.Audio585495.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		refreshPlaybackUi();
	}

	/**
	 * The teardown mirrors onStart. Clearing titleView and progressBar forces fresh lookups later
	 * and ends the progress updater, which stops when progressBar is null.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Save the current playlist
		if (playlistExpandable && !Audio585495_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}

		// Cancelling the sync task before unbinding stops it from starting further cache calls
		// once the service reference is dropped.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still pending, or one whose service disconnected, is released too.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		progressBar = null;
		stopRefreshSpinner();
	}

	/**
	 * Checks the submenu entries that match the current modes; an unknown repeat mode falls
	 * through to OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				PlaybackOrder shuffleMode = getShuffleMode();
				int itemId;
				if (shuffleMode == PlaybackOrder.SEQUENTIAL)
					itemId = R.id.shuffle_mode_off;
				else
					itemId = R.id.shuffle_mode_on;
				MenuItem shuffleModeItem;
				if ((shuffleModeItem = shuffleSubMenu.findItem(itemId)) != null)
					shuffleModeItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
				default:
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem repeatModeItem;
				if ((repeatModeItem = repeatSubMenu.findItem(itemId)) != null)
					repeatModeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Records the request, then makes sure external storage can be written. Without the permission
	 * it either explains first and requests with pendingSoundType as the request code, or requests
	 * directly; onRequestPermissionsResult then continues. With it, the sound is set at once.
	 * Example: code 2 sets TYPE_NOTIFICATION.
	 */
	private void requestSoundPermission(int requestCode, int trackIndex) {
		pendingSoundType = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain first; the permission is requested once the user agrees.
				String explanation = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio585495.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingSoundType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingSoundType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(explanation, listener, cancelListener);
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			return;
		}
		switch (requestCode) {
		case PERMISSION_REQUEST_SET_RINGTONE:
			setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
			setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case PERMISSION_REQUEST_SET_ALARM:
			setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Negative positions are ignored; any other tap plays that row.
	 */
	@Override
	public void onItemClicked(int index) {
		if (index < 0)
			return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the per-track menu; each group number here has a handler in onContextItemSelected.
	 * The ringtone entry needs a phone radio, and download entries are offered only for cacheable
	 * tracks that are not live streams.
	 */
	@Override
	public void onItemContextMenu(ContextMenu menu, int menuItemId) {
		if (playlist == null || !playlist.isValidIndex(menuItemId))
			return;

		AudioItem item = playlist.getItem(menuItemId);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, menuItemId, 0, R.string.audio_context_menu_track_info);
		} else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (ringtoneEnabled && hasCellularRadio()) {
			menu.add(1, menuItemId, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, menuItemId, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, menuItemId, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, menuItemId, 0, R.string.audio_context_menu_share);
		}
		// Download entries, offered where their handlers in onContextItemSelected act.
		if (item == null)
			return;
		if (item.isCacheable() && !item.trackType.isLiveStream()) {
			menu.add(11, menuItemId, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, menuItemId, 0, R.string.audio_context_menu_download);
		}
		// Without a bound cache service, an empty placeholder item stands in for the cache entry.
		CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
		if (cacheItem.state == CacheItem.CacheState.QUEUED
				|| cacheItem.state == CacheItem.CacheState.DOWNLOADING)
			menu.add(13, menuItemId, 0, R.string.audio_context_menu_cancel_download);
		// Both play entries call playTrack; the group only selects the label, 14 for a downloaded
		// track and 15 otherwise.
		menu.add(cacheItem.downloaded ? 14 : 15, menuItemId, 0, cacheItem.downloaded
				? R.string.audio_context_menu_play_downloaded : R.string.audio_context_menu_play);
		boolean currentTrack = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(menuItemId);
		if (currentTrack && audioService.isPlaying())
			menu.add(16, menuItemId, 0, R.string.audio_context_menu_pause);
		if (currentTrack && !audioService.isStopped())
			menu.add(17, menuItemId, 0, R.string.audio_context_menu_stop);
		// Clear position is offered under the same conditions that let onContextItemSelected's
		// reset act: the service is bound and either this is the current track or the cache
		// service is bound.
		if (audioService != null && (currentTrack || cacheService != null))
			menu.add(18, menuItemId, 0, R.string.audio_context_menu_clear_position);
		if (cacheItem.downloaded)
			menu.add(19, menuItemId, 0, R.string.audio_context_menu_delete_cache);
	}

	/**
	 * The playlist is published through the manager's static setter before the SAVE intent starts,
	 * because the intent carries only the file name.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.example.lagugalauromantis.Audio585495.PlaylistManager.action.SAVE", null, this,
				Audio585495_PlaylistManager.class);
		intent.putExtra("com.example.lagugalauromantis.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio585495_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Looks up the seek bar again on every call. When the service plays this playlist, it sets the
	 * bar's maximum, position, times, title, seek listener and play/pause button; otherwise it
	 * resets the play bar to its idle state.
	 */
	private void refreshPlaybackUi() {
		// Set up the play bar's controls
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar == null)
			return;
		if (audioService != null && isPlayingCurrentPlaylist()) {
			progressBar.setEnabled(true);
			if (audioService.isTrackLoaded()) {
				progressBar.setMax(audioService.getDuration());
				// The service's now-playing text replaces the title only when no title view has
				// been found yet or the title shows nothing or the no_track string, so an error
				// message stays visible.
				if (titleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int playPosition = audioService.getCurrentPosition();
				String timeString;
				if (playPosition != -1) {
					progressBar.setProgress(playPosition);
					timeString = TimeFormat.format(playPosition);
				} else {
					progressBar.setProgress(0);
					timeString = "0:00";
				}
				setCurrentTimeText(timeString);
				int duration = audioService.getDuration();
				String durationText = duration != -1 ? TimeFormat
						.format(duration) : "0:00";
				setTotalTimeText(durationText);

				// A second call while playing posts the updater again.
				if (audioService.isPlaying()) {
					progressBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				progressBar.setProgress(0);
			}
			progressBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Only user drags seek, and only while the service plays this
							// playlist; the time label follows the thumb either way.
							if (fromUser && audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});

			updatePlayPauseVisibility(audioService.isPlaying());
			return;
		}
		progressBar.setEnabled(false);
		progressBar.setProgress(0);
		updatePlayPauseVisibility(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitle(getString(R.string.no_track));
		resetBlinker();
		RecyclerView.Adapter adapter = trackList.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only while media plays from this
	 * activity's playlist.
	 */
	private void updatePlayPauseVisibility(boolean mediaPlaying) {
		boolean showPause = mediaPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Example: with lastFailedUrl set to address A, A returns false and any other address returns
	 * true; a null address always returns false.
	 */
	private boolean differsFromLastBad(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * A path counts only if the cache service is bound, the path is non-empty and the file at the
	 * service's local path exists. It is called from the background sync task.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getLocalPath(path)).exists();
	}

	/**
	 * The manager loads the playlist file and answers with a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long allowedOldness) {
		Intent loadplaylistintent;
		loadplaylistintent = new Intent("com.example.lagugalauromantis.Audio585495.PlaylistManager.action.LOAD",
				null, this, Audio585495_PlaylistManager.class);
		loadplaylistintent.putExtra("com.example.lagugalauromantis.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		loadplaylistintent.putExtra("com.example.lagugalauromantis.PlaylistManager.extra.MAX_AGE_MILLISECS",
				allowedOldness);
		this.startService(loadplaylistintent);
	}

	/**
	 * Publishes an empty playlist that carries path, source, modes and owner class, and passes the
	 * track resource ids so the manager can fill it. The manager saves afterwards, and the spinner
	 * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.example.lagugalauromantis.Audio585495.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio585495_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
				this);
		builder.path = "Audio585495/playlist_0";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playbackOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio585495_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
				"com.example.lagugalauromantis.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio585495_track_files);
		intent.putExtra(
				"com.example.lagugalauromantis.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio585495_track_titles);
		intent.putExtra(
				"com.example.lagugalauromantis.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio585495_track_descriptions);
		intent.putExtra(
				"com.example.lagugalauromantis.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio585495_track_types);
		intent.putExtra("com.example.lagugalauromantis.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra(
				"com.example.lagugalauromantis.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshSpinner();
	}

	private void updatePlaylistView() {
		if (trackList == null)
			return;
		// The adapter is created once and later only given the new playlist, which keeps the
		// RecyclerView's adapter instance stable.
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new ListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio585495));
		} else {
			ListAdapter adapter = (ListAdapter) trackList.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
				// With && binding tighter than ||, autoplay happens when the service is stopped,
				// or paused on a different playlist; playback already running is left alone. The
				// requested index is consumed either way.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayFirst)
					return;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getCurrentPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Hands a freshly loaded playlist to the service, keeping the service's
	 * current track selected when the playlist is the one being played.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// In the receivers the field playlist already refers to newPlaylist when this runs, so the
		// content check compares the service's playlist with the new one.
		if (audioService == null || newPlaylist == null)
			return;
		Playlist servicePlaylist = audioService.getCurrentPlaylist();
		if (servicePlaylist != null) {
			Playlist.logState();
			// Lists with equal content need no index fix. A different playlist makes the method
			// return without handing anything to the service. For the same playlist with changed
			// content, the service's current track is located in the new list.
			if (!servicePlaylist.equalsPlaylist(playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist))
					return;
				int index = servicePlaylist.getCurrentIndex();
				// Example: the service playlist is at index 4 and still plays that item, so 4 is
				// used. If the item moved, it is found in the new list by item and then by uri,
				// say at 6, and index 6 is selected.
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
						audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1)
							index = newPlaylist.indexOfUri(currentItem.uri);
					} else {
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			// The new playlist takes over the service's player state so row states and the saved
			// state stay correct.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Both time setters look up their view on first use and then reuse it.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText is stored before the view lookup, so the text survives for saved state even when
	 * the controls are not inflated.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Looks up the seek bar if onStop cleared it, then rewinds both the bar and the time label to
	 * zero.
	 */
	private void resetProgress() {
		if (progressBar == null)
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null)
			progressBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Builds the share text. Example: title "Song", artist "A", no album, year "2001" gives "Song
	 * (A, 2001)". A remote item gets a space and its uri appended, an untitled item uses its uri
	 * alone, and the result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String trackInfo = "";
		do {
			if (audioItem == null)
				break;
			if (audioItem.title == null
					|| audioItem.title.length() <= 0) {
				// Without a title, share the track's address instead.
				if (audioItem.uri != null && audioItem.uri.length() > 0)
					trackInfo = audioItem.uri;
				break;
			}
			String trackTitle = audioItem.title;
			String trackArtist = audioItem.artist;
			String trackAlbum = audioItem.album;
			String trackYear = audioItem.year;
			boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
			boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
			boolean hasYear = trackYear != null && trackYear.length() > 0;
			if (hasArtist || hasAlbum || hasYear) {
				String titleWithDetails = trackTitle + " (";
				if (hasArtist) {
					titleWithDetails += trackArtist;
					if (hasAlbum)
						titleWithDetails += ", " + trackAlbum;
					if (hasYear)
						titleWithDetails += ", " + trackYear;
				} else if (hasAlbum) {
					titleWithDetails += trackAlbum;
					if (hasYear)
						titleWithDetails += ", " + trackYear;
				} else if (hasYear) {
					titleWithDetails += trackYear;
				}
				trackTitle = titleWithDetails + ")";
			}
			trackInfo = trackTitle;
			if (audioItem.isRemote()) {
				if (trackInfo.length() > 0)
					trackInfo += " ";
				trackInfo += audioItem.uri;
			}
		} while (false);
		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * The playlist's index is set even if the service is not bound, so the row selection moves.
	 * Playback starts only when the adapter has an item at that index and the service reference
	 * exists.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		ListAdapter adapter = (ListAdapter) trackList.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setContinuePlayback(false);
			String action = audioService.getPlayAction();
			Intent intent = new Intent(action, null, this,
					audioService.getClass());
			intent.putExtra("com.example.lagugalauromantis.extra.TRACK_INDEX",
					index);
			startService(intent);
			// Clearing titleView makes the next title update look the view up again.
			titleView = null;
			// If the connection has dropped, the same play intent is used to bind again, and the
			// UI refresh waits for onServiceConnected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Fills the track info dialog fields from a track and its stream metadata.
	 */
	private void setTrackInfo(AudioItem trackItem, ShoutcastMetadata metadata) {
		String shoutcastText;
		// Only real metadata adds the stream title under the track title, after two line
		// separators, and builds the status block: online or offline from a non-zero server
		// status, then listeners, peak, maximum and bitrate on separate lines.
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? trackItem.title + lineSeparator
					+ lineSeparator + metadata.getSongTitle() : trackItem.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.serverStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners),
							Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = trackItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	/**
	 * The task and pending item are cleared at once, so a later cancel or save does not see them;
	 * dialog changes are posted to the main thread because this may be called from a task
	 * callback.
	 */
	private void showTrackInfo(final AudioItem trackItem, final ShoutcastMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(IDD_TRACK_INFO_WAITING);
					setTrackInfo(trackItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DISPLAY_TRACK_INFO);
					differsFromLastBad(trackItem.uri);
				}
			});
		}
	}

	/**
	 * The saved preference decides first, and a missing key yields OFF rather than null. The
	 * playlist, then the service, then OFF are used only when getSavedRepeatMode returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode result = getSavedRepeatMode();
		if (result == null) {
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = RepeatMode.OFF;
		}
		return result;
	}

	/**
	 * Same order as getRepeatMode: saved preference, playlist, service, then SEQUENTIAL.
	 */
	private PlaybackOrder getShuffleMode() {
		PlaybackOrder result = getSavedShuffleMode();
		if (result == null) {
			if (playlist != null)
				result = playlist.playbackOrder;
			else if (audioService != null)
				result = audioService.getPlaybackOrder();
			else
				result = PlaybackOrder.SEQUENTIAL;
		}
		return result;
	}

	/**
	 * Shared preference file for the shuffle and repeat modes; list position lives separately in
	 * the activity's own getPreferences file.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences(
				"com.example.lagugalauromantis.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * The stored string must be a RepeatMode constant name, as setRepeatMode writes; any other
	 * value makes valueOf throw.
	 */
	private RepeatMode getSavedRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private PlaybackOrder getSavedShuffleMode() {
		PlaybackOrder playlistMode = null;

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			String modeString = prefs.getString("PLAYLIST_MODE",
					PlaybackOrder.SEQUENTIAL.name());
			playlistMode = PlaybackOrder.valueOf(modeString);
		}
		return playlistMode;
	}

	/**
	 * Scrolls to the stored first visible row, or to the top when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void saveListPosition() {
		// Save position in list and playlist
		do {
			if (layoutManager == null)
				break;

			// The first completely visible row is stored; when none is fully visible, NO_POSITION
			// is replaced by 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs == null)
				break;
			SharedPreferences.Editor edit = prefs.edit();
			if (edit == null)
				break;
			edit.putInt("listIndex", index);
			// Besides the scroll row, the playlist's player state name and current index are
			// stored. commit writes synchronously before the screen goes to the background.
			if (playlist != null) {
				edit.putString("playerState", playlist.playerState.name());
				edit.putInt("currentTrack", playlist.getCurrentIndex());
			}
			edit.commit();
		} while (false);
	}

	/**
	 * Updates the activity's playlist, shuffling it when shuffle is chosen, then the service's
	 * playlist, then the icon, the stored preference and an optional toast. Menu entries pass a
	 * null status, so they show no toast.
	 */
	private void setShuffleMode(PlaybackOrder shuffleMode,
			String status) {
		do {
			if (playlist != null) {
				playlist.playbackOrder = shuffleMode;
				if (shuffleMode == PlaybackOrder.SHUFFLE) {
					playlist.shuffle();
				}
			}
			Playlist servicePlaylist = null;
			if (audioService != null)
				servicePlaylist = audioService
						.getCurrentPlaylist();
			// The service's playlist is shuffled separately only if it does not already share its
			// order with the activity's playlist, so an object both hold is not shuffled a second
			// time.
			if (servicePlaylist != null) {
				servicePlaylist.playbackOrder = shuffleMode;
				if (shuffleMode == PlaybackOrder.SHUFFLE) {
					boolean shuffle = true;
					if (playlist != null)
						shuffle = !servicePlaylist.sharesOrderWith(playlist);
					if (shuffle)
						servicePlaylist.shuffle();
				}
			}
			updateShuffleIcon(shuffleMode);
			SharedPreferences prefs = getAudioPrefs();
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putString("PLAYLIST_MODE", shuffleMode.name());
					edit.commit();
				}
			}
			if (status != null && status.length() > 0)
				showToast(status);
		} while (false);
	}

	/**
	 * Pushes the mode to the service and the playlist, updates the icon, stores the mode name for
	 * getSavedRepeatMode and shows the optional toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode,
			String status) {
		do {
			if (audioService != null)
				audioService.setRepeatMode(repeatMode);
			if (playlist != null) {
				playlist.repeatMode = repeatMode;
			}
			updateRepeatIcon(repeatMode);
			SharedPreferences prefs = getAudioPrefs();
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putString("REPEAT_MODE", repeatMode.name());
					edit.commit();
				}
			}
			if (status != null && status.length() > 0)
				showToast(status);
		} while (false);
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void startBlinker() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Stops blinking and leaves the time visible; if the time view has not been looked up yet,
	 * nothing is stopped.
	 */
	private void resetBlinker() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * refreshSpinning is saved with instance state, so a spin requested before recreation resumes
	 * when the new menu is built.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			// Start it once the menu item exists
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinning = false;
	}

	/**
	 * Empty or null text shows nothing; otherwise the shared toast's text is replaced and shown
	 * again.
	 */
	private void showToast(String text) {
		do {
			if (text == null || text.length() <= 0)
				break;
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast == null)
				break;
			toast.setText(text);
			toast.show();
		} while (false);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button constant; dismissing
	 * the dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Sequential mode uses the plain shuffle icon in the secondary color and shuffle mode the
	 * accent color; an unknown mode falls through to the sequential look.
	 */
	private void updateShuffleIcon(PlaybackOrder shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			default:
			case SEQUENTIAL:
				shuffleIndicator
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon, ALL_TRACKS the plain repeat icon, and both take the
	 * accent color; OFF uses the plain icon in the secondary color.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			default:
			case OFF:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(
								R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator
						.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * A textColor of -1 asks for the toolbar theme's primary text color; if the theme attribute is
	 * missing, the current accent is kept. The secondary color comes from the toolbar theme, or
	 * equals the accent without one.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.obtainTheme(this, toolbarTheme));
				accentColor = textColor;
			}
		} else {
			accentColor = textColor;
		}
		secondaryColor = accentColor;
		int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeAttrs.getSecondaryTextColor(
					ThemeAttrs.obtainTheme(this, toolbarTheme), accentColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(accentColor);
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setTextColor(accentColor);
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setTextColor(accentColor);
	}

	/**
	 * Before Android M no special grant is needed to write system settings, so this returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		else
			canWrite = true;
		return canWrite;
	}

	/**
	 * Returns true when there is no TelephonyManager or when the phone type is anything but NONE,
	 * so devices without a phone radio lose the ringtone option.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Records the request, then asks before opening the system write-settings screen for this
	 * package; the result arrives in onActivityResult under code 50, and declining clears the
	 * pending values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingSoundType = requestCode;
		pendingTrackIndex = trackIndex;

		String explanation = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri
							.parse("package:com.dralerio.lagugalauromantis"));
					startActivityForResult(intent,
							PERMISSION_REQUEST_CHANGE_ANY_SYSTEM_SETTING);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingSoundType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(explanation, listener, cancelListener);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
	 * live stream, and a phone radio when a ringtone is asked for. Each failure shows its own
	 * toast; only when all pass does SetRingtoneService get the item, media folder and sound type.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		do {
			if (!isExternalStorageMounted()) {
				Toast.makeText(
						this,
						getString(R.string.unable_to_set_no_external_storage,
								getSoundTypeName(soundType)),
						Toast.LENGTH_LONG).show();
				break;
			}
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				break;
			}
			AudioItem audioItem = null;
			if (playlist.isValidIndex(trackIndex))
				audioItem = playlist.getItem(trackIndex);
			if (audioItem == null) {
				Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				break;
			}
			if (audioItem.trackType.isLiveStream()) {
				Toast.makeText(
						this,
						getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType)), Toast.LENGTH_LONG)
						.show();
				break;
			}
			if (!hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(
						this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				break;
			}

			Intent setRingtoneIntent = new Intent(this,
					SetRingtoneService.class);
			setRingtoneIntent.putExtra(
					"com.example.lagugalauromantis.SetRingtoneService.AUDIO_ITEM",
					audioItem);
			setRingtoneIntent.putExtra(
					"com.example.lagugalauromantis.SetRingtoneService.AUDIO_FOLDER",
					playlist.mediaFolder);
			setRingtoneIntent.putExtra(
					"com.example.lagugalauromantis.SetRingtoneService.RINGTONE_TYPE",
					soundType);
			startService(setRingtoneIntent);
		} while (false);
	}
}
