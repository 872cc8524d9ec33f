/*
 * Drives AudioService under Robolectric by starting it with action intents and moving the paused
 * main looper's clock forward, then checks the states, tracks and text it reports. setUp records
 * every local broadcast of interest and registers a real AudioCacheService binder before the
 * service is created. It then gives the service a three-track remote playlist, and every shadow
 * player reports LENGTH ms of audio after a PREPARE ms preparation. Tests call send to start a
 * command and idle to let preparation or playback time pass, then read the shared broadcasts list
 * through states, last and lastText; playReady clears that list so assertions see only what
 * followed.
 */
package com.dralerio.lagugalauromantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Common prefix of the service's action, broadcast and extra names; tests build each name as
	 * this prefix plus a suffix.
	 */
	private static final String P = "com.example.lagugalauromantis.";
	/**
	 * Idling the looper by these amounts reaches the end of a track's preparation (PREPARE) or of
	 * its playback (LENGTH).
	 */
	private static final int LENGTH = 10000;
	private static final int PREPARE = 100;
	/**
	 * Three distinct URLs give each track its own data source, so a test can attach an exception
	 * or media info to one track alone.
	 */
	private static final String URL_A = "http://127.0.0.1:9/a.mp3";
	private static final String URL_B = "http://127.0.0.1:9/b.mp3";
	private static final String URL_C = "http://127.0.0.1:9/c.mp3";

	/**
	 * Broadcasts in arrival order since the last clear; filled when the main looper delivers local
	 * broadcasts, so nothing appears until the looper is idled.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;
	/**
	 * Incremented by send so every startCommand gets a fresh, rising start id.
	 */
	private int startId;

	@Before
	public void setUp() {
		// Set before the service exists so that every player it creates gets this length and
		// preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(LENGTH, PREPARE));
		Context context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		for (String action : new String[] { "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
				"TRACK_CHANGED", "ERROR" })
			filter.addAction(P + "broadcast." + action);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// AudioService binds the cache when it is created.
		shadowOf((Application) context).setComponentNameAndServiceForBindService(
				new ComponentName(context, AudioCacheService.class),
				Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
		// create() runs onCreate, which binds the cache, so the binder registration above must
		// come first.
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
		// Robolectric lists the bind among the started services.
		shadowOf((Application) context).clearStartedServices();
		playlist = remotePlaylist("test/remote", URL_A, URL_B, URL_C);
		service.setPlaylist(playlist);
	}

	/**
	 * Titles come from a fixed list padded with null by copyOf: three URLs give A, B and an empty
	 * title, and more than five give null titles; every track has an empty description and type
	 * "file".
	 */
	private static Playlist remotePlaylist(String id, String... urls) {
		int n = urls.length;
		String[] titles = Arrays.copyOf(new String[] { "A", "B", "", "D", "E" }, n);
		String[] descriptions = new String[n];
		String[] types = new String[n];
		Arrays.fill(descriptions, "");
		Arrays.fill(types, "file");
		return new Playlist.PlaylistBuilder(id, id).addTracks(urls, titles, descriptions, types).build();
	}

	/**
	 * A negative index leaves out the TRACK_INDEX extra, as PAUSE, STOP, NEXT and PREVIOUS do
	 * here; idle(0) then runs only tasks already due, so preparation is still pending when this
	 * returns.
	 */
	private void send(String action, int trackIndex) {
		Intent intent = new Intent(P + "audio.action." + action, null,
				RuntimeEnvironment.getApplication(), AudioService.class);
		if (trackIndex >= 0)
			intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
		controller.withIntent(intent).startCommand(0, ++startId);
		idle(0);
	}

	/**
	 * Returns with the track playing and no broadcasts recorded.
	 */
	private void playReady(int index) {
		send("PLAY", index);
		idle(PREPARE);
		broadcasts.clear();
	}

	/**
	 * Advances the main looper's clock by ms and runs every task due by then; 0 runs only what is
	 * due now.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * The STATE extra of each STATE_CHANGED broadcast, in order, skipping all other actions.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts)
			if (intent.getAction().endsWith("STATE_CHANGED"))
				states.add(intent.getStringExtra(P + "extra.STATE"));
		return states;
	}

	/**
	 * Latest broadcast with this action, or null when none arrived since the last clear.
	 */
	private Intent last(String broadcast) {
		Intent found = null;
		for (Intent intent : broadcasts)
			if (intent.getAction().equals(P + "broadcast." + broadcast))
				found = intent;
		return found;
	}

	private String lastText() {
		return last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT");
	}

	@Test
	public void playPreparesThenPlaysTheTrackWithItsTitle() {
		// Before preparation ends only Preparing is broadcast and the duration is reported as -1.
		send("PLAY", 0);
		assertEquals(Arrays.asList("Preparing"), states());
		assertEquals("A", lastText());
		assertFalse(service.isTrackLoaded());
		assertEquals(-1, service.getDuration());

		// After PREPARE ms the player has prepared and started, and the playlist's playerState
		// follows the service.
		idle(PREPARE);
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertTrue(service.isPlaying());
		assertEquals(LENGTH, service.getDuration());
		assertTrue(service.isStreaming());
		assertEquals("A", service.getNowPlayingText());
		assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
	}

	@Test
	public void pauseResumesOnPlayOfTheSameTrackAndStopUnloadsIt() {
		playReady(0);
		send("PAUSE", -1);
		assertTrue(service.isPaused());
		assertEquals(AudioService.PlayerState.Paused, playlist.playerState);

		// Resuming the paused track broadcasts Playing directly, with no Preparing step.
		send("PLAY", 0);
		assertEquals(Arrays.asList("Paused", "Playing"), states());

		send("STOP", -1);
		assertTrue(service.isStopped());
		assertFalse(service.isTrackLoaded());
		assertEquals(-1, service.getCurrentPosition());

		// Stop unloaded the track, so playing it again must prepare it anew.
		broadcasts.clear();
		send("PLAY", 0);
		assertEquals(Arrays.asList("Preparing"), states());
	}

	@Test
	public void nextAndPreviousMoveAndDoNothingAtTheEnds() {
		playReady(0);
		// PREVIOUS at index 0 broadcasts nothing and leaves playback running.
		send("PREVIOUS", -1);
		assertTrue(broadcasts.isEmpty());
		assertTrue(service.isPlaying());

		send("NEXT", -1);
		assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
		assertEquals("B", lastText());
		assertEquals(Arrays.asList("Preparing"), states());

		send("NEXT", -1);
		idle(PREPARE);
		// The last track has no title: its URI is the now-playing text.
		assertEquals(URL_C, lastText());
		assertEquals(2, playlist.getCurrentIndex());
		broadcasts.clear();
		// NEXT at the last index, 2, broadcasts nothing and keeps playing.
		send("NEXT", -1);
		assertTrue(broadcasts.isEmpty());
		assertTrue(service.isPlaying());

		send("PREVIOUS", -1);
		assertEquals("B", lastText());
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void trackEndFollowsTheRepeatMode() {
		// OFF: on to the next track, then stop after the last.
		playReady(1);
		// Track B ends after LENGTH ms and completion moves to index 2, broadcasting only
		// Preparing for track C.
		idle(LENGTH);
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals(Arrays.asList("Preparing"), states());
		// Track C prepares and plays to its end; with no next track under OFF the service stops.
		idle(PREPARE + LENGTH);
		assertTrue(service.isStopped());
		assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);

		// ONE_TRACK replays the track.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
		// After LENGTH + PREPARE ms track 1 has ended, been prepared again and is playing, still
		// at index 1 with no TRACK_CHANGED.
		playReady(1);
		idle(LENGTH + PREPARE);
		assertEquals(1, playlist.getCurrentIndex());
		assertNull(last("TRACK_CHANGED"));
		assertTrue(states().contains("Preparing"));
		assertTrue(service.isPlaying());

		// ALL_TRACKS wraps from the last track to the first.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Track 2 ends after LENGTH ms and the index wraps to 0, whose title A becomes the text.
		playReady(2);
		idle(LENGTH + PREPARE);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("A", lastText());
		assertTrue(service.isPlaying());
	}

	@Test
	public void seekMovesThePlayerAndStartPositionAppliesOnce() {
		playReady(0);
		// Paused, so the position does not move on after the seek.
		send("PAUSE", -1);
		// idle(0) delivers the POSITION_CHANGED broadcast posted by the seek.
		service.seekTo(4000);
		idle(0);
		assertEquals(4000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
		assertEquals(4000, service.getCurrentPosition());

		// PLAY only resumes the paused track 0 without preparing, so startPosition stays 3000
		// until NEXT prepares track 1; it then starts at 3000 and the field is reset to 0.
		service.startPosition = 3000;
		send("PLAY", 0);
		send("NEXT", -1);
		idle(PREPARE);
		assertTrue(service.isPlaying());
		assertEquals(3000, service.getCurrentPosition());
		assertEquals(0, service.startPosition);
	}

	@Test
	public void brokenSourcesEndInErrorAndAreNotRetried() {
		// setDataSource for URL_A throws, so the service broadcasts ERROR with the message
		// formatted with title A and ends stopped.
		ShadowMediaPlayer.addException(DataSource.toDataSource(URL_A), new IOException("gone"));
		send("PLAY", 0);
		assertEquals(service.getString(R.string.error_playing_track, "A"),
				last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertTrue(service.isStopped());

		// A player error while playing.
		MediaInfo failing = new MediaInfo(LENGTH, PREPARE);
		// The error fires 1000 ms into playback, so PREPARE + 1000 ms of idling reaches it.
		failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL_B), failing);
		broadcasts.clear();
		send("PLAY", 1);
		idle(PREPARE + 1000);
		assertEquals(service.getString(R.string.error_playing_track, "B"),
				last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		// Idling a further track length shows the error ended in Stopped with no new Preparing:
		// the track is not retried and the next one does not start.
		idle(LENGTH);
		assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states());
	}

	@Test
	public void playForAnotherPlaylistLoadsItAndPlaysWhenHandedOver() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Load intent for the bundled playlist JSON; it is wrapped in a PendingIntent that the
		// service fires when the asked-for playlist is not the one it holds.
		Intent load = Audio585495_PlaylistManager.createLoadIntent(app, "Audio585495_playlist.json");
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
		play.putExtra(P + "extra.TRACK_INDEX", 1);
		play.putExtra(P + "extra.PLAYLIST_ID", "Audio585495/playlist_0");
		play.putExtra(P + "extra.TITLE", "Bundled B");
		play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		controller.withIntent(play).startCommand(0, 1);
		idle(0);
		// The service started the load intent and showed the TITLE extra as text, yet broadcast no
		// state and kept its current playlist.
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertEquals("Bundled B", lastText());
		assertTrue(states().isEmpty());
		assertSame(playlist, service.getCurrentPlaylist());

		// Another playlist handed over is ignored; the asked-for one plays its bundled track.
		AudioService.notifyPlaylistLoaded(remotePlaylist("other", URL_A));
		idle(0);
		assertSame(playlist, service.getCurrentPlaylist());
		// Same id as the PLAYLIST_ID extra, so this hand-over is accepted; its tracks are assets,
		// hence not streaming.
		Playlist bundled = new Playlist.PlaylistBuilder("Audio585495/playlist_0", "bundled")
				.addTracks(new String[] { "a.wav", "b.wav" }, new String[] { "A", "B" },
						new String[] { "", "" }, new String[] { "asset", "asset" }).build();
		AudioService.notifyPlaylistLoaded(bundled);
		idle(PREPARE);
		assertSame(bundled, service.getCurrentPlaylist());
		// The hand-over plays the TRACK_INDEX from the pending request, 1.
		assertEquals(1, bundled.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());

		// After the user took over, a late hand-over does not start playback.
		play.putExtra(P + "extra.PLAYLIST_ID", "test/remote");
		controller.withIntent(play).startCommand(0, 2);
		service.setContinuePlayback(false);
		AudioService.notifyPlaylistLoaded(playlist);
		idle(PREPARE);
		assertSame(bundled, service.getCurrentPlaylist());
		assertEquals("B", service.getCurrentItem().title);
	}

	@Test
	public void expandedCopyOfTheHeldPlaylistKeepsThePlayingItem() {
		// Track 1, URL_B, is playing when the copies arrive.
		playReady(1);
		// An expansion notice for a different id leaves the held playlist and playback alone.
		Playlist unrelated = remotePlaylist("unrelated", URL_B);
		AudioService.notifyPlaylistExpanded(unrelated);
		idle(0);
		// Before any expansion notice for its id, setPlaylist keeps the copy's own index 0 even
		// though URL_B sits at index 3.
		Playlist copy = remotePlaylist("test/remote", URL_A, URL_C, URL_A + "?2", URL_B);
		copy.setCurrentIndex(0);
		service.setPlaylist(copy);
		assertEquals(0, copy.getCurrentIndex());

		AudioService.notifyPlaylistExpanded(copy);
		idle(0);
		// After the notice for test/remote, the expanded list handed in moves to URL_B's index 3
		// and takes over the Playing state without a new state broadcast.
		Playlist expanded = remotePlaylist("test/remote", URL_A, URL_C, URL_A + "?2", URL_B, URL_C + "?2");
		expanded.setCurrentIndex(0);
		service.setPlaylist(expanded);
		idle(0);
		assertEquals(3, expanded.getCurrentIndex());
		assertEquals(AudioService.PlayerState.Playing, expanded.playerState);
		assertTrue(service.isPlaying());
		assertTrue(states().isEmpty());
	}
}
