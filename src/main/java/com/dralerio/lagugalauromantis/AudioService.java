/*
 * Plays one playlist at a time. onStartCommand turns action intents into play, pause and stop, or
 * into the playlist's moveToPrevious and moveToNext. playCurrent feeds the current item to a
 * reused MediaPlayer and prepares it asynchronously; the item comes from an asset, a downloaded
 * file or its URI. onPrepared, onCompletion and onError then take the next step. setState copies
 * every state into the held playlist and broadcasts it. The static notify methods post to the main
 * looper, so every field is changed on the main thread, like the other callbacks.
 */
package com.dralerio.lagugalauromantis;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Bound and started service that plays the current track of the playlist it holds with a
 * MediaPlayer. Requests arrive as intent actions (PLAY, PAUSE, STOP, PREVIOUS, NEXT); every change
 * goes out as a local broadcast that the screens' receivers read.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlayerState {
		Preparing, Playing, Paused, Stopped
	}

	/**
	 * The actions stay private; screens build their intents from the get...Action methods.
	 */
	private static final String prefix = "com.example.lagugalauromantis.";

	private static final String actionStart = prefix + "audio.action.START";
	private static final String actionPlay = prefix + "audio.action.PLAY";
	private static final String actionPause = prefix + "audio.action.PAUSE";
	private static final String actionStop = prefix + "audio.action.STOP";
	private static final String actionPrevious = prefix + "audio.action.PREVIOUS";
	private static final String actionNext = prefix + "audio.action.NEXT";

	private static final String extraTrackIndex = prefix + "extra.TRACK_INDEX";
	private static final String extraPlayerType = prefix + "extra.PLAYER_TYPE";
	private static final String extraPlaylistId = prefix + "extra.PLAYLIST_ID";
	private static final String extraTitle = prefix + "extra.TITLE";
	private static final String extraPlaylistLoadIntent = prefix + "extra.PLAYLIST_LOAD_INTENT";
	private static final String extraState = prefix + "extra.STATE";
	private static final String extraSeekPosition = prefix + "extra.SEEK_POSITION";
	private static final String extraNowPlayingText = prefix + "extra.NOW_PLAYING_TEXT";
	private static final String extraErrorMessage = prefix + "extra.ERROR_MESSAGE";

	private static final String broadcastStateChanged = prefix + "broadcast.STATE_CHANGED";
	private static final String broadcastPositionChanged = prefix + "broadcast.POSITION_CHANGED";
	private static final String broadcastNowPlayingTextChanged = prefix + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String broadcastTrackChanged = prefix + "broadcast.TRACK_CHANGED";
	private static final String broadcastError = prefix + "broadcast.ERROR";

	/**
	 * The running service, set in onCreate and cleared in onDestroy, so the playlist managers'
	 * static notify calls reach it.
	 */
	private static volatile AudioService instance;

	/**
	 * Milliseconds where the next prepared track starts; reset to 0 once used.
	 */
	public int startPosition;

	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	private PlayerState state = PlayerState.Stopped;
	/**
	 * True only between onPrepared and the next reset; it guards every player call that needs a
	 * prepared player.
	 */
	private boolean prepared;
	private AudioItem currentItem;
	/**
	 * Starts at -1, so the first track played always sends a track-changed broadcast.
	 */
	private int currentIndex = -1;
	private String nowPlayingText = "";
	/**
	 * Taken from the last intent that carried it and echoed in each state broadcast.
	 */
	private int playerType;
	private boolean continuePlayback;

	/**
	 * A PLAY request for a playlist the service does not hold waits here for notifyPlaylistLoaded.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;

	/**
	 * The item being played when the held playlist started expanding; the expanded copy handed
	 * over through setPlaylist is pointed at it again.
	 */
	private AudioItem expandingItem;

	/**
	 * The download cache, bound for as long as the service lives; a downloaded track plays from
	 * its file (playingFile), and its position is kept in its cache entry.
	 */
	private AudioCacheService cacheService;
	private boolean playingFile;

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// cacheService stays null until the bind connects, so every use below checks for null
			// first.
			cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
		// Bound for the service's whole life; onDestroy unbinds it.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		// Cleared only if it still points here, so a newer instance is never cleared by an older
		// one's onDestroy.
		if (instance == this)
			instance = null;
		unbindService(cacheServiceConnection);
		if (player != null) {
			// stop is only valid on a prepared player; release works in any state.
			if (prepared)
				player.stop();
			player.release();
			player = null;
		}
		prepared = false;
		if (playlist != null)
			playlist.playerState = PlayerState.Stopped;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		// A start with no intent or no action does nothing.
		if (action == null)
			return START_NOT_STICKY;
		// When the extra is absent, the previous player type is kept.
		playerType = intent.getIntExtra(extraPlayerType, playerType);
		if (actionPlay.equals(action)) {
			int index = intent.getIntExtra(extraTrackIndex, -1);
			String playlistId = intent.getStringExtra(extraPlaylistId);
			// A PLAY without a playlist id, or with the held playlist's id, plays straight from
			// the held playlist.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// Another playlist: have its manager load it, and play once it is handed over.
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				continuePlayback = true;
				String title = intent.getStringExtra(extraTitle);
				if (title != null)
					setNowPlayingText(title);
				PendingIntent loadIntent = intent.getParcelableExtra(extraPlaylistLoadIntent);
				if (loadIntent != null) {
					try {
						// The manager answers through notifyPlaylistLoaded, which plays
						// pendingTrackIndex only if continuePlayback is still true.
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
				}
			} else {
				play(index);
			}
		} else if (actionPause.equals(action)) {
			// pause is called only while playing, since the player accepts it only then.
			if (state == PlayerState.Playing)
				player.pause();
			// Saved before the state changes. It only has an effect for a prepared track played
			// from its file.
			storePosition(CacheItem.CacheState.PAUSED);
			// A pause while preparing keeps the prepared track from starting.
			if (state == PlayerState.Playing || state == PlayerState.Preparing)
				setState(PlayerState.Paused);
		} else if (actionStop.equals(action)) {
			// A STOP while already stopped is ignored, so no duplicate state broadcast goes out.
			if (state != PlayerState.Stopped) {
				storePosition(CacheItem.CacheState.STOPPED);
				stopPlayer();
			}
		} else if (actionPrevious.equals(action)) {
			// When the playlist cannot move, nothing changes and the current track keeps playing.
			if (playlist != null && playlist.moveToPrevious())
				playCurrent();
		} else if (actionNext.equals(action)) {
			if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL))
				playCurrent();
		}
		// START only starts the service.
		return START_NOT_STICKY;
	}

	/**
	 * Plays the track at index of the held playlist; the track already loaded and paused resumes.
	 * An index of -1 (no current track) plays the first one.
	 */
	private void play(int index) {
		if (playlist == null)
			return;
		if (index == -1)
			index = 0;
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;
		// A PLAY for the track already loaded does not restart it. Playing or Preparing stay as
		// they are, and only Paused resumes.
		if (state != PlayerState.Stopped && AudioItem.areSame(item, currentItem)) {
			if (state == PlayerState.Paused) {
				if (prepared) {
					player.start();
					setState(PlayerState.Playing);
				} else {
					// Still preparing: onPrepared starts it.
					setState(PlayerState.Preparing);
				}
			}
			return;
		}
		// The index is set on the playlist first, because playCurrent reads its item and index
		// from there.
		playlist.setCurrentIndex(index);
		playCurrent();
	}

	/**
	 * Loads the playlist's current item into the player and prepares it; onPrepared starts it.
	 */
	private void playCurrent() {
		AudioItem item = playlist.getCurrentItem();
		if (item == null)
			return;
		// The player is made once and reused; reset returns it to the idle state, the only state
		// that accepts setDataSource.
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		} else {
			player.reset();
		}
		prepared = false;
		playingFile = false;
		currentItem = item;
		int index = playlist.getCurrentIndex();
		// With ONE_TRACK repeat the index stays the same, so replaying a track sends no
		// track-changed broadcast.
		if (index != currentIndex) {
			currentIndex = index;
			Intent intent = new Intent(broadcastTrackChanged);
			intent.putExtra(extraTrackIndex, index);
			broadcastManager.sendBroadcast(intent);
		}
		// An item with no title shows its uri instead.
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		try {
			if (item.isAsset()) {
				String folder = playlist.mediaFolder;
				// With mediaFolder "music" and uri "a.mp3", the asset path is "music/a.mp3"; with
				// no folder it is the uri alone.
				String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				// A downloaded track whose file is there plays from it, at its stored position.
				String path = cacheService != null && cacheService.isCached(item.uri)
						? cacheService.getFilePath(item.uri) : "";
				// A cache entry marked downloaded whose file has gone streams from the uri
				// instead.
				playingFile = path.length() > 0 && new File(path).isFile();
				if (playingFile)
					startPosition = cacheService.getCacheItem(item.uri).value;
				player.setDataSource(playingFile ? path : item.uri);
			}
			// prepareAsync returns at once; onPrepared or onError reports how it went.
			player.prepareAsync();
			setState(PlayerState.Preparing);
		} catch (IOException e) {
			// A source that cannot be opened goes through onError, which stops and reports it as
			// for any playback error.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	/**
	 * Keeps the position of a track that plays from its file in its cache entry, with status.
	 */
	private void storePosition(CacheItem.CacheState status) {
		// Only file playback keeps a position. A stream or asset starts from the beginning next
		// time.
		if (playingFile && prepared && cacheService != null)
			cacheService.setItemValueWithStatus(currentItem.uri, player.getCurrentPosition(), status);
	}

	private void stopPlayer() {
		player.reset();
		prepared = false;
		setState(PlayerState.Stopped);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// The seek happens before start, so the track begins at the saved position rather than
		// jumping to it.
		if (startPosition > 0)
			mp.seekTo(startPosition);
		startPosition = 0;
		// A pause that came while preparing leaves the track loaded and paused.
		if (state == PlayerState.Preparing) {
			mp.start();
			setState(PlayerState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A track played from its file to its end starts at 0 next time.
		if (playingFile && cacheService != null)
			cacheService.setItemValue(currentItem.uri, 0);
		// The repeat mode decides: ONE_TRACK stays on the track, ALL_TRACKS wraps, OFF ends.
		if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED))
			playCurrent();
		else
			stopPlayer();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Playback stops and the failed track is not retried. The error goes out after the stop,
		// because the screens clear the title when the player stops.
		stopPlayer();
		Intent intent = new Intent(broadcastError);
		intent.putExtra(extraErrorMessage, getString(R.string.error_playing_track, nowPlayingText));
		broadcastManager.sendBroadcast(intent);
		// Returning true marks the error handled, so MediaPlayer does not call onCompletion
		// afterwards.
		return true;
	}

	private void setState(PlayerState newState) {
		state = newState;
		// The playlist keeps a copy of the state, so code reading the playlist sees the same state
		// without the service.
		if (playlist != null)
			playlist.playerState = newState;
		Intent intent = new Intent(broadcastStateChanged);
		intent.putExtra(extraState, newState.name());
		intent.putExtra(extraPlayerType, playerType);
		broadcastManager.sendBroadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent(broadcastNowPlayingTextChanged);
		intent.putExtra(extraNowPlayingText, text);
		broadcastManager.sendBroadcast(intent);
	}

	public void setPlaylist(Playlist p) {
		// This applies only while an expansion is pending and a different object for the same
		// playlist arrives. The index is then looked up by the remembered uri, and an invalid
		// index leaves the copy's own current index.
		if (expandingItem != null && p != null && p != playlist && p.isSamePlaylist(playlist)) {
			// The expanded copy of the held playlist: keep the item being played current.
			int index = p.indexOfUri(expandingItem.uri);
			if (p.isValidIndex(index))
				p.setCurrentIndex(index);
			expandingItem = null;
		}
		// The playlist being replaced is marked Stopped so it no longer claims to be playing.
		if (playlist != null && playlist != p)
			playlist.playerState = PlayerState.Stopped;
		playlist = p;
		if (p != null)
			p.playerState = state;
	}

	public Playlist getCurrentPlaylist() {
		return playlist;
	}

	/**
	 * Whether the service may start playback by itself, as it does for a PLAY request that waits
	 * for its playlist to be loaded. The screens clear it when the user takes over.
	 */
	public void setContinuePlayback(boolean b) {
		continuePlayback = b;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isTrackLoaded() {
		return prepared;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset() && !playingFile;
	}

	public int getCurrentPosition() {
		// -1 means no prepared track; callers must not treat it as a position.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		// A seek before the track is prepared is dropped, and no position broadcast goes out.
		if (!prepared)
			return;
		player.seekTo(ms);
		Intent intent = new Intent(broadcastPositionChanged);
		intent.putExtra(extraSeekPosition, ms);
		broadcastManager.sendBroadcast(intent);
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public void setRepeatMode(Playlist.RepeatMode m) {
		if (playlist != null)
			playlist.repeatMode = m;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// With no playlist held, the defaults are no repeat and sequential order.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.PlaybackOrder getPlaybackOrder() {
		return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
	}

	public String getPlayAction() {
		return actionPlay;
	}

	public String getPauseAction() {
		return actionPause;
	}

	public String getStopAction() {
		return actionStop;
	}

	public String getPreviousAction() {
		return actionPrevious;
	}

	public String getNextAction() {
		return actionNext;
	}

	/**
	 * Called by a playlist manager's worker thread with the playlist it loaded. The running
	 * service plays the waiting PLAY request's track when the playlist is the one it asked for.
	 */
	public static void notifyPlaylistLoaded(final Playlist p) {
		// Posted to the main looper so the worker thread never touches the service's fields
		// directly.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// The pending id is cleared even when continuePlayback is false. The playlist is
				// then not taken and nothing plays.
				if (service != null && p != null && p.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					if (service.continuePlayback) {
						service.setPlaylist(p);
						service.play(service.pendingTrackIndex);
					}
				}
			}
		});
	}

	/**
	 * Called by a playlist manager's worker thread with a playlist, as it was before expansion,
	 * that its expanded copy is about to replace. For the held playlist, the item being played
	 * is remembered so the copy handed over through setPlaylist keeps it current.
	 */
	public static void notifyPlaylistExpanded(final Playlist p) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// Only the held playlist counts; an expansion of any other playlist is ignored.
				if (service != null && service.playlist != null && service.playlist.isSamePlaylist(p))
					service.expandingItem = service.currentItem != null ? service.currentItem
							: service.playlist.getCurrentItem();
			}
		});
	}
}
