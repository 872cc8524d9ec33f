/*
 * Shows one fixed playlist of audio tracks as a scrolling list with play, pause, previous, next,
 * shuffle and repeat controls. Playback runs through a bound AudioService, and downloads are
 * tracked through a bound AudioCacheService. The playlist is either built at once from resource
 * arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by the
 * Audio585629_PlaylistManager service, which reports back by local broadcast to
 * PlaylistManagerReceiver; syncServicePlaylist then hands the result to the audio service. Player
 * state, position, title and errors come back as local broadcasts to AudioServiceReceiver, and
 * progressRunnable polls the position once a second during playback. Services are bound and
 * receivers registered in onStart and released in onStop, and a CacheSyncTask reconciles cache
 * records with files on disk and the player each time the cache service connects.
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
import android.support.v4.content.LocalBroadcastManager;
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

import java.io.File;
import java.io.IOException;

/**
 * The three listener interfaces split the input paths: onClick dispatches the transport buttons by
 * view id, onItemClicked plays a tapped row, and onItemContextMenu builds the long-press menu
 * whose choices return through onContextItemSelected. Each menu item carries the action as its
 * group id and the row index as its item id.
 */
public class Audio585629 extends AndromoActivity
    implements View.OnClickListener, ListAdapter.ItemClickListener,
        ListAdapter.ContextMenuListener {

    /**
     * An inner, non-static receiver, so it reads and writes the activity's fields directly
     * (seekBar, statusText, audioService, blinker). onStart registers it with
     * LocalBroadcastManager for five actions and onStop unregisters it, so it only runs while the
     * activity is started. All of its handlers run on the main thread, the same thread as the rest
     * of the UI code.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlayingThisPlaylist is false while the service is unbound or holds some other
            // playlist, so every broadcast is dropped in those cases. This keeps playback started
            // from another screen from touching these controls. The state shown right after
            // binding comes from updateSeekBar in the connection callback, not from a broadcast.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // Is it a state-changed message?
            if ("com.example.lagugalauromantis.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.lagugalauromantis.extra.STATE");
                @SuppressWarnings("unused") int playerType =
                    intent.getIntExtra("com.example.lagugalauromantis.extra.PLAYER_TYPE", 0);
                // The state extra must be exactly the name of a PlayerState constant. Enum.valueOf
                // throws IllegalArgumentException for any other string and NullPointerException
                // when the extra is absent, so the sender must always include it.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

                switch (playerState) {
                    case Stopped:
                        // seekBar is set to null in onStop and is looked up again only when
                        // needed, so a broadcast after a restart may find the field empty. The
                        // view is fetched again before the bar is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        showCurrentTime();
                        // The title is blanked on stop unless it already shows the no_track text,
                        // so that message survives a stop instead of being replaced by an empty
                        // line.
                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);
                        // While paused, the blinker flashes the current-time label;
                        // showCurrentTime in the other branches stops it and makes the label
                        // visible again.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Preparing:
                        // The pause button is shown as soon as the track is preparing, before any
                        // position exists, and the seek bar and time are reset to zero for the new
                        // track.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updateSeekBar re-reads duration and position from the service and,
                        // because the player is playing, posts progressRunnable to keep the bar
                        // moving.
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        showCurrentTime();
                        break;

                    default:
                        break;
                }
                // After any state change every row is rebound. recyclerView is assigned in
                // onCreate, before any receiver is registered, so it is not null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Is it a seek-position-changed message?
            if ("com.example.lagugalauromantis.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent. updateSeekBar sets the bar's
                // maximum from getDuration, so the broadcast position and the duration must use
                // the same unit for the bar to line up.
                if (seekBar != null) {
                    int currentPosition =
                        intent.getIntExtra("com.example.lagugalauromantis.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                }
                return;
            }

            // Is it a now-playing-text-changed message?
            if ("com.example.lagugalauromantis.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                    intent.getStringExtra("com.example.lagugalauromantis.extra.NOW_PLAYING_TEXT");

                // A non-empty text is blanked when the service is stopped and the title is not the
                // no_track message, which matches the Stopped branch above. For example, with the
                // service Stopped and the title showing Song A, a broadcast of Song B leaves the
                // title empty. A null or empty text becomes the no_track message.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
                return;
            }

            // Is it a track-changed message?
            if ("com.example.lagugalauromantis.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // Is it an error message?
            if ("com.example.lagugalauromantis.broadcast.ERROR".equals(action)) {
                // The error text replaces the title line and is also kept in statusText, so it
                // survives recreation through the bundle. A null message leaves the title as it
                // was.
                String message =
                    intent.getStringExtra("com.example.lagugalauromantis.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitleText(message);
                }
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles every playlist track's cache record with the file on disk and with the live
     * player, on a background thread. onPostExecute redraws the list only when some record
     * changed. cacheServiceConnection starts it after the cache service is ready, and onStop
     * cancels it. The activity field must be assigned before execute(), because doInBackground
     * dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Object> {
        Audio585629 activity;
        @Override
        protected final Object doInBackground(Void... params) {
            boolean doRefresh = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned, so onPostExecute leaves the list alone.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Connectivity is sampled once per run. Every exists test below starts with
                // connected, so when connected is false exists is false for every track, whatever
                // is on disk.
                boolean connected = ConnectivityChecker.isAvailable();
                boolean doDownload = ConnectivityChecker.isDownloadAllowed();
                AudioItem audioItem, playingItem;
                boolean isPlaying, sameItem;

                // With a playback service bound, records are also matched against the player's
                // current track. The else branch below performs only the file checks.
                if (activity.audioService != null) {
                    // isPlaying here means the service holds this playlist, not that audio is
                    // sounding. When it is false, playingItem is an empty placeholder, so
                    // isSameTrack compares each track against it.
                    isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getCurrentPlaylist());
                    playingItem = (isPlaying ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty());
                    int trackCount = activity.playlist.size();

                    // isCancelled is checked before each track, so onStop's cancel(true) ends the
                    // loop at the next iteration boundary.
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String trackFile = audioItem.uri;
                        sameItem = audioItem.isSameTrack(playingItem);
                        // Only tracks the cache service already knows about are reconciled. Tracks
                        // with no record are skipped, apart from the live-player update further
                        // down.
                        if (activity.audioCacheService.hasItem(trackFile)) {
                            CacheItem trackCacheItem = activity.audioCacheService.getCacheItem(trackFile);
                            // A record flagged as downloaded whose local file can't be confirmed
                            // loses the flag, and the list is marked for a redraw.
                            if (trackCacheItem.downloaded) {
                                boolean exists = (connected &&
                                    (activity.audioCacheService != null) &&
                                    (trackCacheItem.localFile != null) &&
                                    (trackCacheItem.localFile.length() > 0) &&
                                    (new File(activity.audioCacheService.getLocalPath(trackCacheItem.localFile)).exists()));

                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(trackFile, false);
                                    doRefresh = true;
                                }
                            } else if (trackCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = (connected &&
                                    (activity.audioCacheService != null) &&
                                    (trackCacheItem.localFile != null) &&
                                    (trackCacheItem.localFile.length() > 0) &&
                                    (new File(activity.audioCacheService.getLocalPath(trackCacheItem.localFile)).exists()));

                                if (exists) {
                                    activity.audioCacheService.setItemFlag(trackFile, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(trackFile, CacheItem.CacheState.NONE);
                                }
                                doRefresh = true;
                            }

                            // Queued tracks start downloading when ConnectivityChecker allows
                            // downloads and the track is cacheable and not a live stream. A record
                            // still marked PLAYING or STREAMING for a track the service is not on
                            // now is set to STOPPED.
                            CacheItem.CacheState state = trackCacheItem.state;
                            if (doDownload && (state == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) ||
                                       (state == CacheItem.CacheState.STREAMING)) {
                                if (!isPlaying || !sameItem) {
                                    activity.audioCacheService.setItemStatus(trackFile, CacheItem.CacheState.STOPPED);
                                    doRefresh = true;
                                }
                            }
                        }

                        // For the service's current track, the record's state is overwritten from
                        // the live player: playing a stream gives STREAMING, playing otherwise
                        // gives PLAYING, and paused gives PAUSED. Any other player state hits
                        // continue, which skips only this track's update.
                        if (isPlaying && sameItem) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setItemStatus(trackFile, state);
                            doRefresh = true;
                        }
                    }
                } else {
                    // With no playback service bound, the same two file checks run with no
                    // player-state handling, so records marked PLAYING or STREAMING are left
                    // unchanged.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String trackFile = audioItem.uri;
                        if (activity.audioCacheService.hasItem(trackFile)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(trackFile);
                            boolean exists = false;
                            if (item.downloaded) {
                                exists = (connected &&
                                    (activity.audioCacheService != null) &&
                                    (item.localFile != null) &&
                                    (item.localFile.length() > 0) &&
                                    (new File(activity.audioCacheService.getLocalPath(item.localFile)).exists()));

                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(trackFile, false);
                                    doRefresh = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                exists = (connected &&
                                    (activity.audioCacheService != null) &&
                                    (item.localFile != null) &&
                                    (item.localFile.length() > 0) &&
                                    (new File(activity.audioCacheService.getLocalPath(item.localFile)).exists()));

                                if (exists) {
                                    activity.audioCacheService.setItemFlag(trackFile, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(trackFile, CacheItem.CacheState.NONE);
                                }
                                doRefresh = true;
                            }
                        }
                    }
                }
            }
            // The boolean is autoboxed into the Object result, and onPostExecute unboxes it again.
            return doRefresh;
        }

        @Override
        protected final void onCancelled() {
            return;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean doRefresh = ((Boolean)result).booleanValue();
            // A task cancelled after its background work finished still gets here on some paths,
            // so isCancelled is checked again. recyclerView is guarded because the task holds the
            // activity by reference.
            if (!isCancelled() && doRefresh && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            return;
        }
    }

    /**
     * Handles the results of the playlist manager service: a loaded or expanded playlist replaces
     * the activity's playlist, a missing file triggers an expansion, and an expansion error stops
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Is the playlist loaded?
            if ("com.dralerio.lagugalauromantis.Audio585629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist, before the field is replaced. It is true when
                // the service has no playlist at all or holds the same playlist, and it decides
                // below whether the new object is pushed into the service.
                boolean isPlaying = ((audioService != null) &&
                    ((audioService.getCurrentPlaylist() == null) ||
                    audioService.getCurrentPlaylist().isSamePlaylist(playlist)));
                // The current modes are captured first so the loaded playlist takes the user's
                // shuffle and repeat settings rather than whatever was stored with it. Both
                // helpers read the saved preferences first.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.PlaybackOrder playbackOrder = currentShuffleMode();

                // The manager passes the playlist through a static holder rather than the intent.
                // A null value leaves the activity's playlist and list untouched.
                Playlist newPlaylist = Audio585629_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The field is replaced before syncServicePlaylist runs, so the equalsPlaylist check
                    // inside it sees the new playlist.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    // The playlist is written back through the manager right away, so the file
                    // holds the modes just applied.
                    savePlaylistFile();
                    // isPlaying was decided against the old playlist, so this hand-over also
                    // happens in the case where syncServicePlaylist returned early and kept the
                    // service's own playlist.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // The new adapter and title may have replaced the paused look, so blinking
                    // restarts when the service is paused on this playlist.
                    if ((audioService != null) &&
                            isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }

            // Is the playlist not loaded?
            if ("com.dralerio.lagugalauromantis.Audio585629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
                return;
            }

            // Has the playlist been expanded?
            if ("com.dralerio.lagugalauromantis.Audio585629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except there is no save here (expandPlaylist asks
                // the manager to save after expanding) and no seek-bar update.
                boolean isPlaying = ((audioService != null) &&
                    ((audioService.getCurrentPlaylist() == null) ||
                    audioService.getCurrentPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.PlaybackOrder playbackOrder = currentShuffleMode();

                Playlist newPlaylist = Audio585629_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager produced no playlist.
                hideRefreshAction();
                return;
            }

            // Has the playlist been saved?
            if ("com.dralerio.lagugalauromantis.Audio585629.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // Is it an error message?
            if ("com.dralerio.lagugalauromantis.Audio585629.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with Enum.valueOf, so it must name a PlaylistStatus
                // constant. Only ERROR_EXPANDING stops the refresh spinner; other errors leave the
                // display as it is.
                String status = intent.getStringExtra("com.dralerio.lagugalauromantis.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus code = PlaylistStatus.valueOf(status);
                    switch (code) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Was a ringtone just set?
            if ("com.example.lagugalauromantis.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            // Is it an error message?
            if ("com.example.lagugalauromantis.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    private static boolean featureEnabled = true;
    /**
     * One checker is shared by all instances; isParentReachable passes it this activity and the
     * string material.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Preference keys in the file from getPrefs. Values are stored as enum names and parsed back
     * with valueOf in savedShuffleMode and savedRepeatMode.
     */
    private static final String GS_SHUFFLE_MODE  = "PLAYLIST_MODE";
    private static final String GS_REPEAT_MODE   = "REPEAT_MODE";
    /**
     * The playlist file used by load, save, expand and by the reload intent attached to
     * download-and-play, so all four address the same stored playlist.
     */
    private static final String PLAYLIST_MANAGER_DEFAULT_FILENAME = "Audio585629_playlist.json";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_REQUESTED_URL = "LastBad7Html";
    private static final String STATUS_TEXT       = "StatusText";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * These values serve as the requestCode for requestPermissions, as the value of
     * pendingRequestType, and as the case labels in onRequestPermissionsResult.
     */
    private static final int PERMISSION_SET_AS_RINGTONE            = 1;
    private static final int PERMISSION_SET_AS_NOTIFICATION_SOUND  = 2;
    private static final int PERMISSION_SET_AS_ALARM_SOUND         = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Group ids of the long-press menu. The group picks the action and the item id holds the row
     * index. They share numbers with the permission codes above, but the two sets are used in
     * different places and are never compared with each other.
     */
    private static final int CM_SET_AS_RINGTONE           = 1;
    private static final int CM_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int CM_SET_AS_ALARM_SOUND        = 3;
    private static final int CM_SHARE                     = 4;
    private static final int CM_TRACK_INFO                = 6;

    private static final int CM_PLAY_NETWORK_STREAM   = 11;
    private static final int CM_DOWNLOAD_TRACK        = 12;
    private static final int CM_CANCEL_DOWNLOAD       = 13;
    private static final int CM_PLAY_DOWNLOADED_TRACK = 14;
    private static final int CM_PLAY_EXTERNAL_FILE    = 15;
    private static final int CM_PAUSE_ITEM            = 16;
    private static final int CM_STOP_ITEM             = 17;
    private static final int CM_CLEAR_POSITION        = 18;
    private static final int CM_DELETE_CACHE          = 19;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Contents of the track-info dialog (id 2). loadTrackInfo or the TrackInfoTask listener fills
     * them, onPrepareDialog displays them, and they survive recreation through the bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle; String trackInfoAlbum;
    String trackInfoArtist; String trackInfoYear;
    String trackInfoShoutcast; String trackInfoDescription;
    /**
     * The track whose info is being fetched. Listeners compare it by identity with their own item
     * to drop late results, and it is cleared when a result arrives or the progress dialog is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written on the main thread and kept across restarts through the LAST_REQUESTED_URL key.
     */
    volatile String lastRequestedUrl;
    /**
     * True while the info dialog should be on screen. The dialog's OK and cancel handlers clear
     * it, and it is saved so recreation can restore the dialog's contents.
     */
    boolean showingTrackInfo;
    /**
     * Can be replaced by PlaylistManagerReceiver and by the service's own instance in
     * onServiceConnected, so other code must not keep a reference to an old value.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Carries a ringtone request across the trip to the system settings screen or the permission
     * prompt. -1 in either field means nothing is pending, and both are reset after each outcome.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * -1 means the label resource has not been resolved yet; onCreate fills it once.
     */
    int appLabelRes = -1;
    private PlayerMode playerMode = PlayerMode.STREAM;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Starting values only; applyTheme, called at the end of onCreate, replaces both.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private AudioService audioService;
    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only while both are false, and onStop unbinds if either is set, then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Feature switches that gate the matching long-press entries, their handlers, and the share
     * action in the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created with the thread that constructs the activity, so runnables posted from the info
     * tasks run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Mirrors the title text: setTrackTitleText writes it, the bundle saves it, and several checks
     * compare it with the no_track message.
     */
    private String statusText;
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when none. It is used once by
     * refreshAdapter or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Each receiver is null while unregistered, which is how onStart knows to create and register
     * it again.
     */
    private Audio585629.AudioServiceReceiver audioServiceReceiver;
    private Audio585629.SetRingtoneReceiver ringtoneReceiver;
    private Audio585629.PlaylistManagerReceiver playlistReceiver;

    /**
     * Determine if the expanding-playlist action item is needed.
     */
    private boolean playlistExpandable;

    /**
     * An autoplay has been requested but not yet started.
     */
    private boolean autoPlayPending;

    /**
     * Set while the activity is being recreated for a configuration change.
     */
    private boolean retainingConfig;

    /**
     * A reference to the refresh action item.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressRunning means the spinner is wanted but the menu item may not exist yet, and
     * onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item stays in
     * the menu at all.
     */
    private boolean progressRunning;
    private boolean needRefreshAction;

    @Override
    public void onItemClicked(int track) {
        // Negative positions, such as -1 for a row no longer bound, are ignored.
        if (track < 0) {
            return;
        }

        playTrack(track);
        String event = eventName();
        String subject = getActivityTitleForAnalytics();

    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        // An index outside the playlist adds nothing, so the menu shows empty rather than acting
        // on the wrong track.
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        // A track-info entry is offered only when the row resolves to an item; otherwise a generic
        // header is used.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CM_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // hasTelephony also returns true when no TelephonyManager is available, so only devices
        // reporting PHONE_TYPE_NONE lose this entry.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CM_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(CM_SET_AS_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(CM_SET_AS_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(CM_SHARE, index, 0, R.string.audio_context_menu_share);
        }

        // Download entries, offered where their handlers in onContextItemSelected act.
        if (item == null) {
            // The download and playback entries below all read the item's fields, so a missing
            // item ends the menu here.
            return;
        }
        // Download entries are offered only for cacheable tracks that are not live streams, which
        // is the same test their handlers repeat.
        if (item.isCacheable() && !item.trackType.isLiveStream()) {
            menu.add(CM_PLAY_NETWORK_STREAM, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(CM_DOWNLOAD_TRACK, index, 0, R.string.audio_context_menu_download);
        }
        // With no bound cache service, the entries below are decided from CacheItem.empty() rather
        // than a real record.
        CacheItem cacheItem = ((audioCacheService != null) ?
            audioCacheService.getCacheItem(item.uri) :
            CacheItem.empty());
        // Cancel is offered while the download is queued or running.
        if ((cacheItem.state == CacheItem.CacheState.QUEUED) ||
                (cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
            menu.add(CM_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
        }
        // Exactly one of the two play entries is added, and onContextItemSelected sends both to
        // playTrack.
        if (cacheItem.downloaded) {
            menu.add(CM_PLAY_DOWNLOADED_TRACK, index, 0, R.string.audio_context_menu_play_downloaded);
        } else {
            menu.add(CM_PLAY_EXTERNAL_FILE, index, 0, R.string.audio_context_menu_play);
        }
        // isPlayingThisPlaylist is true only with a non-null audioService, so the service calls in
        // the next two tests run only when currentTrack is true.
        boolean currentTrack = (isPlayingThisPlaylist() && playlist.isCurrentIndex(index));
        if (currentTrack && audioService.isPlaying()) {
            menu.add(CM_PAUSE_ITEM, index, 0, R.string.audio_context_menu_pause);
        }
        if (currentTrack && !audioService.isStopped()) {
            menu.add(CM_STOP_ITEM, index, 0, R.string.audio_context_menu_stop);
        }
        // Clearing the position needs the player for the current track, or the cache service to
        // reset the stored value of any other track.
        if ((audioService != null) && (currentTrack || (audioCacheService != null))) {
            menu.add(CM_CLEAR_POSITION, index, 0, R.string.audio_context_menu_clear_position);
        }
        if (cacheItem.downloaded) {
            menu.add(CM_DELETE_CACHE, index, 0, R.string.audio_context_menu_delete_cache);
        }
    } // public void onItemContextMenu(ContextMenu menu, int index)

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio585629_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 means no toolbar color was supplied, so the control bar keeps its
        // background. The text color is applied either way.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    } // protected void onToolbarSwatchReady(int color, int textColor)

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS_PERMISSION:
            // canWriteSettings is checked again instead of using resultCode. If access was granted
            // and a request is pending, the flow moves on to the storage-permission step;
            // otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) &&
                    (pendingItemIndex != -1)) {
                    setAsSoundWithPermission(
                        pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
            break;
        default:
            break;
        }
        // super runs for every request code, including the one handled here.
        super.onActivityResult(requestCode, resultCode, resultIntent);
    } // public void onActivityResult(int requestCode, int resultCode, Intent resultIntent)

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            // Play hands the service this playlist, then sends the play action through
            // startService with the playlist's current index, or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int track = ((playlist != null) ?
                    playlist.getCurrentIndex() :
                    0);
                intent.putExtra("com.example.lagugalauromantis.extra.TRACK_INDEX", track);
                intent.putExtra("com.example.lagugalauromantis.extra.PLAYER_TYPE", 0);
                startService(intent);

                String event = eventName();
                String subject = getActivityTitleForAnalytics();

            }
            return;
        }
        if (id == R.id.pause) {
            // Pause and stop go to the service as intents, and the resulting state change comes
            // back through AudioServiceReceiver.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        if (id == R.id.prev) {
            // When the service holds this playlist it moves tracks itself. Otherwise only the
            // local cursor moves and the list redraws, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (id == R.id.indicator_shuffle) {
            Playlist.PlaybackOrder mode = currentShuffleMode();

            // Any mode other than SEQUENTIAL counts as on, so a tap from it always turns shuffle
            // off.
            if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = currentRepeatMode();

            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; each step
            // shows a toast.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
            return;
        }
    } // public void onClick(View view)

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index put there by onItemContextMenu. An id of -1, and any group
        // not listed below, goes to super.
        int track = item.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        case CM_TRACK_INFO: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(track);
                if (audioItem != null) {
                    // Only the item is recorded and the progress dialog shown; onPrepareDialog for
                    // id 3 starts the actual fetch from pendingItem.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        }
        case CM_SET_AS_RINGTONE: {
            // Setting a sound takes two permissions in turn: write-settings (always granted before
            // Android M, as canWriteSettings shows), then external storage in
            // setAsSoundWithPermission. Without write-settings, requestWriteSettings explains and
            // the flow continues in onActivityResult.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(PERMISSION_SET_AS_RINGTONE,
                        track);
                } else {
                    requestWriteSettings(PERMISSION_SET_AS_RINGTONE,
                        track);
                }
            }
            break;
        }
        case CM_SET_AS_NOTIFICATION_SOUND: {
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(PERMISSION_SET_AS_NOTIFICATION_SOUND,
                        track);
                } else {
                    requestWriteSettings(PERMISSION_SET_AS_NOTIFICATION_SOUND,
                        track);
                }
            }
            break;
        }
        case CM_SET_AS_ALARM_SOUND: {
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(PERMISSION_SET_AS_ALARM_SOUND,
                        track);
                } else {
                    requestWriteSettings(PERMISSION_SET_AS_ALARM_SOUND,
                        track);
                }
            }
            break;
        }
        case CM_SHARE: {
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        // Text comes from describeTrack, with a fallback to a listening-to line
                        // built from the app label when it is empty.
                        String text = describeTrack(audioItem);
                        if (text.length() == 0) {
                            String appName = AppInfo.getAppLabel(this, appLabelRes);
                            text = getString(R.string.listening_to, appName);
                        }
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        }
        case CM_PLAY_NETWORK_STREAM: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(track);

                if ((audioItem != null) &&
                        audioItem.isCacheable() &&
                        !audioItem.trackType.isLiveStream()) {
                    // Two separate ids are drawn so the play intent and the nested reload intent
                    // get different request codes, and with flags 0 neither PendingIntent reuses
                    // the other.
                    int autoPlayIntentId = IdGenerator.nextId();
                    Playlist intentPlaylist = playlist;
                    String itemTitle = audioItem.title;
                    Intent autoPlayIntent = new Intent(
                        "com.example.lagugalauromantis.audio.action.PLAY",
                        null, this, AudioService.class);
                    autoPlayIntent.putExtra("com.example.lagugalauromantis.extra.TRACK_INDEX", track);
                    autoPlayIntent.putExtra("com.example.lagugalauromantis.extra.PLAYER_TYPE", 0);
                    // The playlist id, the manager's action prefix and a PendingIntent for
                    // reloading the playlist file travel with the play intent.
                    if (intentPlaylist != null) {
                        autoPlayIntent.putExtra("com.example.lagugalauromantis.extra.PLAYLIST_ID", intentPlaylist.id);
                    }
                    autoPlayIntent.putExtra("com.example.lagugalauromantis.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio585629_PlaylistManager.getActionPrefix());
                    if ((itemTitle != null) && !(itemTitle.isEmpty())) {
                        autoPlayIntent.putExtra("com.example.lagugalauromantis.extra.TITLE", itemTitle);
                    }
                    Intent loadIntent = Audio585629_PlaylistManager.createLoadIntent(
                        this, PLAYLIST_MANAGER_DEFAULT_FILENAME);
                    // The reload intent is wrapped in a PendingIntent with its own request code
                    // and attached to the play intent.
                    autoPlayIntent.putExtra("com.example.lagugalauromantis.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    PendingIntent autoPlay = PendingIntent.getService(this,
                        autoPlayIntentId, autoPlayIntent, 0);
                    if (autoPlay != null) {
                        // With the cache service bound, the download is queued directly along with
                        // the play intent to fire later. Otherwise the same data goes as a
                        // DOWNLOAD intent through the application context with AUTOPLAY set.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(
                                audioItem.uri, false, true, autoPlay);
                        } else {
                            Intent intent = new Intent(
                                "com.example.lagugalauromantis.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.lagugalauromantis.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.example.lagugalauromantis.extra.AUTOPLAY", true);
                            intent.putExtra("com.example.lagugalauromantis.extra.AUTOPLAY_INTENT", autoPlay);
                            startService(intent);
                        }

                        String event = eventName();
                        String subject = getActivityTitleForAnalytics();

                    } else {
                        Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
        case CM_DOWNLOAD_TRACK: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(track);
                if ((audioItem != null) &&
                        audioItem.isCacheable() &&
                        !audioItem.trackType.isLiveStream()) {
                    // Same split as above: a direct call when the service is bound, or else a
                    // DOWNLOAD intent with AUTOPLAY false.
                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.example.lagugalauromantis.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.lagugalauromantis.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.example.lagugalauromantis.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.download(audioItem.uri);
                    }
                }
            }
            break;
        }
        case CM_CANCEL_DOWNLOAD: {
            // Cancel has no intent fallback; it acts only while the cache service is bound.
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem audioItem = playlist.getItem(track);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        }
        case CM_PLAY_DOWNLOADED_TRACK:
        case CM_PLAY_EXTERNAL_FILE: {
            // Both play entries take the same path, with the row index as the track.
            playTrack(track);
            String event = eventName();
            String subject = getActivityTitleForAnalytics();

            break;
        }
        case CM_PAUSE_ITEM: {
            // Pause, stop and clear-position act on the service only when the long-pressed row is
            // the current track of the playlist the service holds. setContinuePlayback(false) keeps the
            // service from resuming by itself afterwards.
            if ((audioService != null) && (playlist != null)) {
                boolean doPause = (playlist.isSamePlaylist(audioService.getCurrentPlaylist()) &&
                    playlist.isCurrentIndex(track));
                if (doPause) {
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        }
        case CM_STOP_ITEM: {
            if ((audioService != null) && (playlist != null)) {
                boolean doStop = (playlist.isSamePlaylist(audioService.getCurrentPlaylist()) &&
                    playlist.isCurrentIndex(track));
                if (doStop) {
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        }
        case CM_CLEAR_POSITION: {
            if ((audioService != null) && (playlist != null)) {
                boolean doRefresh = false;
                // For the current track the player also seeks to 0 and stops auto-continuing. For
                // any other track only the cache record's value is set to 0, which needs the cache
                // service. The list redraws only when one of these happened.
                if (playlist.isSamePlaylist(audioService.getCurrentPlaylist()) &&
                        playlist.isCurrentIndex(track)) {
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getTrackUri(track), 0);
                    }
                    doRefresh = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemValue(playlist.getTrackUri(track), 0);
                    doRefresh = true;
                }
                if (doRefresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        case CM_DELETE_CACHE: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(track);
                if (audioItem != null) {
                    // Deletion goes straight to the bound service, or else as a DELETE intent
                    // through the application context.
                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.example.lagugalauromantis.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.lagugalauromantis.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteCache(audioItem.uri);
                    }
                }
            }
            break;
        }
        default:
            // Groups this activity doesn't own go to super; returning true below marks the handled
            // ones.
            return super.onContextItemSelected(item);

        } // switch (item.getGroupId())

        // We did something, handle the event
        return true;
    } // public boolean onContextItemSelected(MenuItem item)

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // broadcastManager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio585629_activity_title);

        // The controls are inflated from a stub before the button lookups below, which would find
        // nothing otherwise. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout instead
            // of taking the stub's inflated id.
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            // The play and pause buttons are cached in fields because updatePlayPauseVisibility
            // switches them between VISIBLE and GONE.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler and its layout manager must be set up before refreshAdapter or
        // restoreListPosition can run, and both can run later in this method.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getAppLabelRes(this);
        }

        // restoringState becomes true when the info dialog was showing or a fetch was pending. The
        // playlist load below then uses a maximum age of 0 instead of 24 hours.
        boolean restoringState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            restoringState |= showingTrackInfo;
            lastRequestedUrl = savedInstanceState.getString(LAST_REQUESTED_URL);
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            restoringState |= (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                // The title is restored before any service connects, so it appears at once after
                // rotation.
                setTrackTitleText(statusText);
            }
            progressRunning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent parentIntent = getIntent();
        if (parentIntent != null) {
            autoPlayTrack = parentIntent.getIntExtra("AutoPlayTrack", -1);
            parentIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already loading, no second load starts. playlistExpandable is
        // recomputed only on a fresh start, because the bundle restored it otherwise, and the
        // spinner shows again if an expansion is in progress.
        if (Audio585629_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio585629_track_types, R.array.Audio585629_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio585629_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Expandable playlists are loaded from the saved file through the manager, with the
            // result arriving as a broadcast. Other playlists are built here from the four
            // resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio585629_track_types, R.array.Audio585629_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, passed for a fresh open. A restore that was showing or
                // fetching track info passes 0. Either way the value is only forwarded to the
                // manager as MAX_AGE_MILLISECS.
                long maxAge = (!showingTrackInfo && !restoringState ? 86400000L : 0L);
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Path, source, modes and owner match what expandPlaylist sets, so both ways of
                // building produce playlists described the same way.
                builder.path = "Audio585629/playlist_1";
                builder = builder.addTracks(this,
                    R.array.Audio585629_track_files, R.array.Audio585629_track_titles,
                    R.array.Audio585629_track_descriptions, R.array.Audio585629_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playbackOrder = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm =
            (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply default colors
        applyTheme(-1);

    } // public void onCreate(Bundle savedInstanceState)

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: id 2 is the track-info sheet and id 3 the progress dialog. Both are
        // created once here and filled each time in onPrepareDialog; removeDialog forces creation
        // again.
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog dlg =
                    new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK or cancel keeps a recreated activity
                                // from restoring a dialog the user closed.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dlg) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                return dlg;
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dlg) {
                            // Cancelling stops the fetch and removes the dialog, so the next
                            // showDialog(3) builds a fresh one and onPrepareDialog starts a new
                            // fetch.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    }
                );

                return pd;
            }
        }
        return super.onCreateDialog(id);
    } // protected Dialog onCreateDialog(int id)

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with a share icon when the feature is on, and
        // removed otherwise.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept, and cached for the spinner helpers, only when the playlist can
        // be expanded. A spinner requested before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's overload receives the inflater and menu as well.
        return super.onCreateOptionsMenu(inflater, menu, false);
    } // public boolean onCreateOptionsMenu(Menu menu)

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The info fetch is cancelled and the service reference dropped; unbinding already
        // happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    } // public void onDestroy()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved first, so refreshAdapter can restore it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                String event = eventName();
                String subject = getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                // Scrolling needs the service on this playlist, not stopped, and a valid current
                // index. Otherwise a toast says there is no current track.
                if (isPlayingThisPlaylist() && !audioService.isStopped() &&
                        playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                // The shuffle entries leave handled false, so after the mode changes the item
                // still reaches super.
                setShuffleMode(
                    Playlist.PlaybackOrder.SHUFFLE,
                    null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(
                    Playlist.PlaybackOrder.SEQUENTIAL,
                    null);
                break;
            }

            case R.id.repeat_mode_all: {
                // Repeat entries do nothing and count as unhandled when there is no playlist.
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        null);
                    handled = true;
                }
                break;
            }

            case R.id.share: {
                Intent intent = null;
                String shareText = "";
                // While a track is loaded, the text is the listening-to line for the now-playing
                // text unless that is the no_track message, with the URI appended after a space
                // for remote items. Without a loaded track the playlist's current item is
                // described instead.
                if ((audioService != null) &&
                        audioService.isTrackLoaded()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) &&
                        (nowPlayingText.length() > 0) &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) &&
                            audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    if ((playlist != null) &&
                            (playlist.getCurrentIndex() != -1)) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                }
                // If nothing above produced text, the listening-to line is built around the app
                // label instead.
                if (shareText.length() == 0) {
                    String appName = AppInfo.getAppLabel(this, appLabelRes);
                    shareText = getString(R.string.listening_to, appName);
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                    shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            default: {
                break;
            }
        }

        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    } // public boolean onOptionsItemSelected(MenuItem item)

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved each time the activity pauses, so restoreListPosition can
        // bring it back later.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The sheet is filled only while showingTrackInfo is set. Each optional section
                // (heading, rule line and text) is shown only when its value is non-empty, and
                // hidden with GONE otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView tv; String s;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title shows the track_has_no_title string.
                        s = (((trackInfoTitle == null) ||
                                  (trackInfoTitle.length() == 0)) ?
                              getString(R.string.track_has_no_title) :
                              trackInfoTitle);
                        tv.setText(s);
                    }

                    View v;
                    v = trackInfoView.findViewById(R.id.artist_heading);
                    View aline =
                        trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (aline != null) {
                            aline.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (aline != null) {
                            aline.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.album_heading);
                    aline =
                        trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (aline != null) {
                            aline.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (aline != null) {
                            aline.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    aline =
                        trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (aline != null) {
                            aline.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (aline != null) {
                            aline.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    aline =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (aline != null) {
                            aline.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (aline != null) {
                            aline.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    aline =
                        trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (aline != null) {
                            aline.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until after the new description has
                                // been laid out, so the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, Audio585629.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (aline != null) {
                            aline.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Starts the fetch for pendingItem. Live streams use a metadata task, local assets
                // and other files use their own tasks, and every path ends in dialog 2 or in
                // removal of the progress dialog.
                final AudioItem selItem = pendingItem;
                if (selItem != null) {
                    if (selItem.trackType.isLiveStream()) {
                        String newUrl = selItem.uri;
                        // isNewUrl is false for a null URI or for the URL whose fetch failed last,
                        // and then the sheet opens with empty metadata instead of fetching again.
                        if (isNewUrl(newUrl)) {
                            pendingItem = selItem;
                            StreamMetadataTask.Listener statusListener =
                                new StreamMetadataTask.Listener() {
                                    @Override
                                    public void onMetadataReady(final ShoutcastMetadata result) {
                                        // A failed fetch records the URL, so it is not asked again.
                                        if ((result == null) || (result == ShoutcastMetadata.empty())) {
                                            lastRequestedUrl = selItem.uri;
                                        }
                                        // The identity check drops a result whose item was
                                        // cancelled or replaced while the fetch ran.
                                        if (pendingItem == selItem) {
                                            loadTrackInfo(selItem, result);
                                        }
                                    }
                                };
                            StreamMetadataTask rmt = new StreamMetadataTask(statusListener);
                            trackInfoTask = rmt;
                            rmt.execute(new String[] {newUrl});
                        } else {
                            loadTrackInfo(selItem, ShoutcastMetadata.empty());
                        }
                    } else {
                        pendingItem = selItem;
                        TrackInfoTask.Listener statusListener =
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoReady(final String title, final String artist,
                                        final String album, final String year) {
                                    if (handler != null) {
                                        // The result is handled on the handler's thread, where the
                                        // dialogs and fields are used.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                trackInfoTask = null;
                                                pendingItem = null;
                                                removeDialog(3);
                                                // When the fetched title is null or empty, the
                                                // playlist's own title is used.
                                                trackInfoTitle = (((title != null) &&
                                                        (title.length() > 0)) ?
                                                    title :
                                                    selItem.title);
                                                trackInfoAlbum = album;
                                                trackInfoArtist = artist;
                                                trackInfoYear = year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = selItem.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                    }
                                }
                            };
                        if (selItem.isAsset()) {
                            AssetFileMetadataTask infoTask = new AssetFileMetadataTask(statusListener);
                            trackInfoTask = infoTask;
                            try {
                                String newUrl = selItem.uri;
                                String assetFolder = playlist.mediaFolder;
                                // An asset path joins the playlist's media folder and the URI; for
                                // example, folder audio and URI a.mp3 give audio/a.mp3. A null or
                                // empty folder leaves the URI alone.
                                String assetPath = (((assetFolder != null) && !("".equals(assetFolder))) ?
                                    (assetFolder + "/" + newUrl) :
                                    newUrl);
                                AssetFileDescriptor afd =
                                    getAssets().openFd(assetPath);
                                infoTask.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadTrackInfo(selItem, ShoutcastMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask smt = new FileMetadataTask(statusListener);
                            trackInfoTask = smt;
                            smt.execute(new String[] {selItem.uri});
                        }
                    }
                } else {
                    // With no item pending, as after a cancel or a restore without a fetch, the
                    // progress dialog is removed on the next handler turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        } // switch (id)
    } // protected void onPrepareDialog(int id, Dialog dialog)

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before each display of the menu, the radio entries are checked to match the current
        // shuffle and repeat modes.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                int checkedItemId =
                    ((currentShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                MenuItem checkedItem = modeMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = modeMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // The request code is the pendingRequestType used when asking. A grant continues with the
        // stored row index; a denial only clears the pending request below.
        switch (requestCode) {
        case PERMISSION_SET_AS_RINGTONE: {
            // If the request is canceled,
            // the result arrays are empty.
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneForItem(pendingItemIndex,
                    RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case PERMISSION_SET_AS_NOTIFICATION_SOUND: {
            // If the request is canceled,
            // the result arrays are empty.
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneForItem(pendingItemIndex,
                    RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case PERMISSION_SET_AS_ALARM_SOUND: {
            // If the request is canceled,
            // the result arrays are empty.
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneForItem(pendingItemIndex,
                    RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared on every result, including codes passed to super.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    } // public void onRequestPermissionsResult(...)

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react on restart. EXPANDED status triggers a new expansion,
        // and SAVED reloads from the file with a 24-hour maximum age.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio585629_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a recreation for a configuration change; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when a fetch was in progress, and onCreate treats its
        // presence as restoring state.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString(LAST_REQUESTED_URL, lastRequestedUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressRunning);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player mode is read from preferences on every start.
        playerMode = PodcastPreferences.getPlayerMode(this);

        // The START intent carries the player type. The flag set before binding stops a second
        // bindService while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.example.lagugalauromantis.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.lagugalauromantis.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The five actions AudioServiceReceiver handles, in the default category, on the local
            // broadcast bus only.
            IntentFilter iFilter = new IntentFilter("com.example.lagugalauromantis.broadcast.STATE_CHANGED");
            iFilter.addAction("com.example.lagugalauromantis.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.example.lagugalauromantis.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.example.lagugalauromantis.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.example.lagugalauromantis.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio585629.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.example.lagugalauromantis.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.example.lagugalauromantis.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio585629.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        if (playlistReceiver == null) {
            // The playlist manager's result actions; PlaylistManagerReceiver handles each.
            IntentFilter iFilter = new IntentFilter("com.dralerio.lagugalauromantis.Audio585629.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.dralerio.lagugalauromantis.Audio585629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.dralerio.lagugalauromantis.Audio585629.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.dralerio.lagugalauromantis.Audio585629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.dralerio.lagugalauromantis.Audio585629.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio585629.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        // Draws the controls from whatever service reference is held now; onServiceConnected draws
        // them again once the binding arrives.
        updateSeekBar();

    } // public void onStart()

    @Override
    public void onStop() {
        super.onStop();
        // Expandable playlists are saved when the activity leaves the screen, unless the manager
        // is already saving.
        if (playlistExpandable && !Audio585629_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        // The sync task is cancelled so it stops at its next iteration boundary and skips the list
        // redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending, or one whose service disconnected, is released too.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // The cache service reference is dropped with the binding, so nothing uses it while
        // stopped. audioService, by contrast, stays set until onDestroy.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped, so the next title write and updateSeekBar look them up again
        // after restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();

    } // public void onStop()

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyTheme(int textColor) {
        // -1 means take the primary text color of the toolbar theme. If that theme attribute is 0,
        // activeColor keeps its previous value.
        if (textColor == -1) {
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.obtainTheme(this, toolbarTheme));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }

        // Inactive defaults to the active color and is replaced by the theme's secondary text
        // color when the theme is available.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.obtainTheme(this, toolbarTheme), activeColor);
        }

        ImageView image;

        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start with the inactive color here; updateShuffleIcon and
        // updateRepeatIcon later recolor them for their modes.
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    } // private void applyTheme(int textColor)

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before Android M there is no runtime check for writing system settings, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    } // private boolean canWriteSettings()

    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            // Builds title (artist, album, year), using only the parts present; for example, title
            // Song, artist A and album B give Song (A, B). A remote item gets its URI after a
            // space. With no title the URI alone is used, and the result is always wrapped in the
            // listening_to string.
            if ((item.title != null) &&
                    (item.title.length() > 0)) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else if ((item.uri != null) &&
                    (item.uri.length() > 0)) {
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    } // private String describeTrack(AudioItem item)

    private static String eventName() {
        // Always returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs() {
        // One private preferences file holds both the shuffle and repeat keys.
        SharedPreferences prefs =
            getSharedPreferences("com.dralerio.lagugalauromantis.AudioActivity",
                MODE_PRIVATE);
        return prefs;
    }

    private boolean hasTelephony() {
        boolean hasTelephony = false;
        // True when no TelephonyManager is returned, and false only when the phone type is
        // PHONE_TYPE_NONE.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = true;
            }
        } else {
            hasTelephony = true;
        }

        return hasTelephony;
    } // private boolean hasTelephony()

    private Playlist.RepeatMode currentRepeatMode() {
        // savedRepeatMode supplies OFF when nothing is stored, so the playlist, service and OFF
        // fallbacks apply only when getPrefs yields null.
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    } // private Playlist.RepeatMode currentRepeatMode()

    private Playlist.PlaybackOrder currentShuffleMode() {
        // Same order as currentRepeatMode: the saved preference, which defaults to SEQUENTIAL,
        // comes first, and the playlist and service follow.
        Playlist.PlaybackOrder mode = savedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackOrder;
            } else if (audioService != null) {
                mode = audioService.getPlaybackOrder();
            } else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    } // private Playlist.PlaybackOrder currentShuffleMode()

    private boolean isNewUrl(String newUrl) {
        // False for null, and false for the URL whose metadata fetch failed last.
        return ((newUrl != null) &&
            !newUrl.equals(lastRequestedUrl));
    }

    private boolean isPlayingThisPlaylist() {
        // Means the service holds this playlist, not that audio is playing. Callers rely on
        // audioService being non-null whenever it returns true.
        return ((audioService != null) &&
            (playlist != null) &&
            playlist.isSamePlaylist(audioService.getCurrentPlaylist()));
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String ringtoneTypeLabel(int ringtoneType) {
        String label = null;

        // Only the three RingtoneManager types used here are accepted; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return label;
    } // private String ringtoneTypeLabel(int ringtoneType)

    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.dralerio.lagugalauromantis.Audio585629.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio585629_PlaylistManager.class);
        // The local variable shadows the field. The playlist built here, without any addTracks
        // call, goes to the manager as a template with the current modes, and the field changes
        // only when PLAYLIST_EXPANDED arrives.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio585629/playlist_1";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.playbackOrder = currentShuffleMode();
        playlistBuilder.repeatMode = currentRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Playlist playlist = playlistBuilder.build();
        Audio585629_PlaylistManager.setCurrentPlaylist(playlist);
        // The manager receives the resource ids of the four track arrays and the file name, and is
        // told to save after expanding.
        intent.putExtra("com.dralerio.lagugalauromantis.PlaylistManager.extra.FILES_RES_ID", R.array.Audio585629_track_files);
        intent.putExtra("com.dralerio.lagugalauromantis.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio585629_track_titles);
        intent.putExtra("com.dralerio.lagugalauromantis.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio585629_track_descriptions);
        intent.putExtra("com.dralerio.lagugalauromantis.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio585629_track_types);
        intent.putExtra("com.dralerio.lagugalauromantis.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_DEFAULT_FILENAME);
        intent.putExtra("com.dralerio.lagugalauromantis.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts now and stops in PlaylistManagerReceiver on the expanded or error
        // broadcast.
        showRefreshAction();
    } // private void expandPlaylist()

    private void savePlaylistFile() {
        Intent intent = new Intent(
            "com.dralerio.lagugalauromantis.Audio585629.PlaylistManager.action.SAVE", null,
            this, Audio585629_PlaylistManager.class);
        intent.putExtra("com.dralerio.lagugalauromantis.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_DEFAULT_FILENAME);
        // The manager reads the playlist to save from its static holder, so the holder is set
        // before the SAVE intent.
        Audio585629_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hand the given playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getCurrentPlaylist();

            // When the service holds no playlist at all, newPlaylist is handed over without any
            // index matching.
            if (audioServicePlaylist != null) {
                Playlist.logState();
                // Compares against the field, which callers have already set to newPlaylist. When
                // the two are equal, only the player state is copied before the hand-over.
                if (!audioServicePlaylist.equalsPlaylist(playlist)) {
                    // A service holding an unrelated playlist keeps it: the method returns before
                    // handing newPlaylist over or resetting startPosition.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the item the
                    // service is playing. Otherwise the item is searched for in newPlaylist, first
                    // as an item and then by URI. For example, a track at index 4 that moved to
                    // index 2 is found and selected at 2.
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex),
                                audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            trackIndex = newPlaylist.indexOf(trackItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A -1 from the searches leaves newPlaylist's own current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist carries the live player state, and saveListPosition later
                // stores that state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    } // private void syncServicePlaylist(Playlist newPlaylist)

    private void loadTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
        // The fetch state is cleared at once, so a late result can no longer match pendingItem;
        // the dialog work is then posted to the handler.
        trackInfoTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String shoutcastText;
                // The empty placeholder is compared by identity. Without metadata, the title is
                // the track's own and the status text is empty.
                if ((info == null) || (info == ShoutcastMetadata.empty())) {
                    trackInfoTitle = item.title;
                    shoutcastText = "";
                } else {
                    String separator = System.getProperty("line.separator");
                    // A non-empty song title goes under the station title after a blank line; for
                    // example, Station and Song give Station, an empty line, then Song.
                    trackInfoTitle = (info.getSongTitle().length() > 0 ?
                        (item.title + separator + separator + info.getSongTitle()) :
                        item.title);
                    // A nonzero serverStatus selects the online text. Listener counts and bitrate
                    // follow, each on its own line.
                    shoutcastText = getString(info.serverStatus != 0 ?
                        R.string.metadata_status_online :
                        R.string.metadata_status_offline);
                    shoutcastText += separator;
                    shoutcastText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                    shoutcastText += separator;
                    shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners);
                    shoutcastText += separator;
                    shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners);
                    shoutcastText += separator;
                    shoutcastText += getString(R.string.metadata_bitrate, info.bitrate);
                }
                trackInfoShoutcast = shoutcastText;
                // Artist, album and year are cleared so values from an earlier file track don't
                // show for a stream.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewUrl(item.uri);
            } // public void run()
        });
    } // private void loadTrackInfo(AudioItem item, ShoutcastMetadata info)

    private void playTrack(int track) {
        // The cursor moves even when nothing plays. Playback is requested only when the adapter
        // returns an item at that index and a service reference exists.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = ((adapter != null) ?
            (AudioItem)((ListAdapter)adapter).getItem(track) :
            null);
        if ((audioItem != null) && (audioService != null)) {
            // The service gets this playlist and stops auto-continuing before the play intent
            // arrives.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.lagugalauromantis.extra.TRACK_INDEX", track);
            startService(intent);
            // The cached title view is dropped so the next title write looks it up again.
            trackTitleView = null;
            // If the connection is not up yet, the play intent doubles as the bind intent, and
            // updateSeekBar runs from onServiceConnected instead.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    } // private void playTrack(int track)

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new ListAdapter(
                this, this, this, playlist,
                R.layout.audio_list_row_audio585629));
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((ListAdapter)adapter).setPlaylist(playlist);
            }
        }
        // The saved scroll position is restored each time the list is rebuilt.
        restoreListPosition();
        // Auto-play waits until both the playlist and the service exist, and otherwise stays
        // pending for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isLoaded =
                    playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                // A requested track plays only when the service is stopped, or paused on another
                // playlist. The request is cleared either way, so it is tried once.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isLoaded)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isLoaded =
                    playlist.isSamePlaylist(audioService.getCurrentPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isLoaded)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so the flag reset below is skipped.
                return;
            }
            autoPlayPending = false;
        }
    } // private void refreshAdapter()

    private void requestWriteSettings(final int requestType, final int itemIndex) {
        // The request is stored before the dialog so onActivityResult can resume it after the
        // settings screen.
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        String requestText =
            getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int whichButton) {
                    switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(
                            android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's own package, and the answer
                        // returns through REQUEST_WRITE_SETTINGS_PERMISSION.
                        intent.setData(Uri.parse("package:com.dralerio.lagugalauromantis"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
            };
        showPermissionDialog(requestText, clickListener, cancelListener);
    } // private void requestWriteSettings(...)

    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            mode =
                Playlist.RepeatMode.valueOf(
                    prefs.getString(GS_REPEAT_MODE,
                        Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    } // private Playlist.RepeatMode savedRepeatMode()

    private Playlist.PlaybackOrder savedShuffleMode() {
        Playlist.PlaybackOrder mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same as savedRepeatMode: the stored name must be a PlaybackOrder constant, and
            // SEQUENTIAL is the default.
            mode =
                Playlist.PlaybackOrder.valueOf(
                    prefs.getString(GS_SHUFFLE_MODE,
                        Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        return mode;
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity, separate from getPrefs. A missing
        // listIndex scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int lastIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastIndex == -1) {
                lastIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastIndex);
                    if (playlist != null) {
                        String playerState = playlist.playerState.name();
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putString("playerState", playerState);
                        editor.putInt("currentTrack", currentTrack);
                    }
                    // commit writes synchronously, so the position is on disk before the activity
                    // goes on pausing.
                    editor.commit();
                }
            }
        }
    } // private void saveListPosition()

    /**
     * Request the WRITE_EXTERNAL_STORAGE permission, if necessary, and call setRingtoneForItem()
     * if the permission has already been or is later granted.
     */
    private void setAsSoundWithPermission(int requestType, int itemIndex) {
        // Stored before the checks, because the rationale dialog and onRequestPermissionsResult
        // both read these fields later.
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String requestText =
                    getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestType is read when the button is pressed and
                                // becomes the request code that onRequestPermissionsResult
                                // switches on.
                                ActivityCompat.requestPermissions(
                                    Audio585629.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                        }
                    };
                showPermissionDialog(requestText, clickListener, cancelListener);
            } else {
                // Request the permission
                // The callback method gets the result of the request
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    pendingRequestType);
            }
        } else {
            // Already granted: go straight to setRingtoneForItem and clear the pending request.
            switch (requestType) {
            case PERMISSION_SET_AS_RINGTONE: {
                setRingtoneForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case PERMISSION_SET_AS_NOTIFICATION_SOUND: {
                setRingtoneForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case PERMISSION_SET_AS_ALARM_SOUND: {
                setRingtoneForItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        } // if (permission not granted)
    } // private void setAsSoundWithPermission(int requestType, int itemIndex)

    private void setCurrentTimeText(String text) {
        // The view is looked up once and kept; onStop does not clear it, unlike the title view and
        // seek bar.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode,
            String toastMessage) {
        // The service, the local playlist, the icon and the saved preference are all updated. The
        // preference matters most, because currentRepeatMode reads it first.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(GS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    } // private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)

    private void setRingtoneForItem(int itemIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, then telephony for the ringtone type only. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = ((playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null);
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if  (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        // SetRingtoneService receives the item, the media folder and the ringtone
                        // type, and answers with the actions SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.lagugalauromantis.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.lagugalauromantis.SetRingtoneService.AUDIO_FOLDER", playlist.mediaFolder);
                        intent.putExtra("com.example.lagugalauromantis.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    } // private void setRingtoneForItem(int itemIndex, int ringtoneType)

    private void setShuffleMode(Playlist.PlaybackOrder playbackOrder,
            String toastMessage) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
            // The local playlist is reshuffled each time SHUFFLE is chosen.
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist =
            ((audioService != null) ?
                audioService.getCurrentPlaylist() :
                null);
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                boolean isLoaded = ((playlist != null) &&
                    audioServicePlaylist.sharesOrderWith(playlist));
                // The service's playlist is reshuffled only when sharesOrderWith reports that it
                // does not share order with the local one; when it does, the shuffle above already
                // applies.
                if (!isLoaded) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playbackOrder);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(GS_SHUFFLE_MODE, playbackOrder.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    } // private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String toastMessage)

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view can't be found, so the saved state and later
        // checks still see the text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void showCurrentTime() {
        // Needs currentTimeView to be cached already by setCurrentTimeText; until then, blinking
        // is neither stopped nor undone here.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by which button was pressed;
        // back or an outside tap goes to the cancel listener.
        Dialog dlg = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create();
        dlg.show();
    } // private void showPermissionDialog(...)

    private void hideRefreshAction() {
        // Collapsing the action view ends the spinner, and the flag is cleared so
        // onCreateOptionsMenu does not restart it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    } // private void hideRefreshAction()

    private void showRefreshAction() {
        // With the menu item present, the spinner starts now. Otherwise progressRunning records
        // the request for onCreateOptionsMenu to replay.
        boolean doStart = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            doStart = false;
        }
        progressRunning = doStart;
    } // private void showRefreshAction()

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One toast is reused, so quick mode taps replace its text instead of queuing many
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent(
            "com.dralerio.lagugalauromantis.Audio585629.PlaylistManager.action.LOAD", null,
            this, Audio585629_PlaylistManager.class);
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an
        // expansion.
        intent.putExtra("com.dralerio.lagugalauromantis.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_DEFAULT_FILENAME);
        intent.putExtra("com.dralerio.lagugalauromantis.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            LocalBinder binder = (LocalBinder) rawBinder;
            // The service instance comes from the binder's serviceReference. A null result leaves
            // audioService null, and the checks below skip their service work.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Update progress display
            updateSeekBar();
            if ((audioService != null) &&
                    isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getCurrentPlaylist();
                // An empty service gets this playlist. When the service already holds the same
                // playlist, the activity adopts the service's instance, so the list and the
                // service share one cursor and state.
                if ((audioServicePlaylist == null) ||
                        (audioServicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                    ListAdapter adapter = (ListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // An auto-play request that refreshAdapter could not yet run is started here once
                // the service is available.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps the old reference, and
            // bindRequested stays set so onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            LocalBinder binder = (LocalBinder) rawBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // The cache is loaded and its current file set before the sync task starts, so the
            // task sees the loaded records.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio585629_cache.dat");
            // A new task is created on every connection, and the reference replaces any earlier
            // one.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio585629.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    private void updatePlayPauseVisibility(boolean showPause) {
        // Pause shows only when asked and the service holds this playlist; in every other case
        // play shows. Exactly one of the two is visible when both exist.
        boolean visible = ((showPause) && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    } // private void updatePlayPauseVisibility(boolean showPause)

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int textColor;
            // OFF uses the plain icon in the inactive color, ONE_TRACK the repeat-one icon, and
            // ALL_TRACKS the plain icon; both active modes end with the active color from the
            // filter after the switch. Unknown modes return early, tinted inactive.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    textColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    textColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary =
                        ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(colorPrimary);
                    textColor = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    } // private void updateRepeatIcon(Playlist.RepeatMode repeatMode)

    private void updateSeekBar() {
        // The bar is looked up on every call because onStop drops the field. With no service, or a
        // service on another playlist, the bar, times and title are reset to their empty state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                showCurrentTime();
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                seekBar.setEnabled(true);
                if (!audioService.isTrackLoaded()) {
                    seekBar.setProgress(0);
                } else {
                    // The maximum is the duration, so position values can be used directly as
                    // progress.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached, no text is set, or the
                    // no_track message shows, so titles and errors set by broadcasts stay.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        String trackTitle =
                            audioService.getNowPlayingText();
                        setTrackTitleText(trackTitle);
                    }

                    String timeText;
                    int playerPosition = audioService.getCurrentPosition();
                    // -1 means the player has no position, so the bar and label show zero.
                    if (playerPosition != -1) {
                        seekBar.setProgress(playerPosition);
                        timeText = TimeFormat.format(playerPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    playerPosition = audioService.getDuration();
                    timeText = ((playerPosition != -1) ?
                        TimeFormat.format(playerPosition) :
                        "0:00");
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        // While playing, progressRunnable is posted to move the bar again one
                        // second later.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int newPosition, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // the time label follows the drag in either case.
                        if (fromUser &&
                            (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(newPosition);
                            }
                            String timeText =
                                TimeFormat.format(newPosition);
                            setCurrentTimeText(timeText);
                        }
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } // if (audioService == null) {...} else {...}

        } // if (seekBar != null) {
    } // private void updateSeekBar()

    private void updateShuffleIcon(Playlist.PlaybackOrder playbackOrder) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int textColor;
            // SEQUENTIAL sets the shuffle icon with the inactive color. SHUFFLE keeps the current
            // drawable with the active color. Unknown values return early, tinted inactive.
            switch (playbackOrder) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    textColor = inactiveColor;
                    break;
                case SHUFFLE:
                    textColor = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    } // private void updateShuffleIcon(Playlist.PlaybackOrder playbackOrder)

    /**
     * Reschedules itself every 1000 ms while the service plays. The chain ends when playback
     * stops, when the service reference is null, or when onStop has set seekBar to null.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition == -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                } else {
                    seekBar.setProgress(currentPosition);
                    String positionText = TimeFormat.format(currentPosition);
                    setCurrentTimeText(positionText);
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    // Blinks the current-time text while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each run flips the label. blinkVisible starts false, so the first run hides it and the
        // next shows it. showCurrentTime stops the controller and makes the label visible but
        // leaves the flag as it was.
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

}
