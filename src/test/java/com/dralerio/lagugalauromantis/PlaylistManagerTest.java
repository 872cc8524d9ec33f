/*
 * Starts the playlist manager service under Robolectric with load, expand, save and cancel
 * intents, then checks the local broadcasts it sends and the current playlist it leaves behind. A
 * receiver registered before each test appends every matching broadcast to a shared list. run
 * clears that list, queues its intents on one service instance, and fills the list by idling the
 * service's worker looper and then the main looper. The current playlist is static state on the
 * manager, so tests set it, or null, before a run and read it afterwards. Files live in the
 * application's files directory, where a later run in the same test finds them.
 */
package com.dralerio.lagugalauromantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** Drives Audio585629_PlaylistManager as the host does and listens to its local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Expand saves here because its intent sets the save-after-expanding flag, and the fresh load
	 * then reads the same file.
	 */
	private static final String FILE = "test_playlist.json";

	private Application app;
	/**
	 * Filled by the receiver in delivery order and cleared at the start of every run, so
	 * assertions only see the broadcasts of the latest run.
	 */
	private final List<Intent> received = new ArrayList<Intent>();

	@Before
	public void listen() {
		app = RuntimeEnvironment.getApplication();
		// All five outcome actions are listed so that a test can assert that exactly one broadcast
		// was sent, and which one.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Audio585629_PlaylistManager.PLAYLIST_LOADED);
		filter.addAction(Audio585629_PlaylistManager.PLAYLIST_NOT_LOADED);
		filter.addAction(Audio585629_PlaylistManager.PLAYLIST_EXPANDED);
		filter.addAction(Audio585629_PlaylistManager.PLAYLIST_SAVED);
		filter.addAction(Audio585629_PlaylistManager.ERROR);
		// the manager sends its broadcasts with the default category
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered with the local broadcast manager because the manager's broadcasts are local;
		// a receiver registered on the application context would not get them.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/** Starts one service instance with the intents in turn and waits until it has handled them. */
	private void run(Intent... intents) {
		received.clear();
		// create runs once, so every intent below goes to the same instance and its worker looper;
		// intents[0] only seeds the controller, and each intent, the first included, is delivered
		// by startCommand with start ids counting from 1.
		ServiceController<Audio585629_PlaylistManager> controller =
				Robolectric.buildService(Audio585629_PlaylistManager.class, intents[0]).create();
		for (int i = 0; i < intents.length; i++)
			controller.withIntent(intents[i]).startCommand(0, i + 1);
		// The worker looper is read from the service's private mServiceLooper field; idling it
		// handles the queued intents in order, and idling the main looper afterwards dispatches
		// the local broadcasts they sent.
		Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
		shadowOf(worker).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent intent(String action, String filename) {
		Intent intent = new Intent(action, null, app, Audio585629_PlaylistManager.class);
		intent.putExtra(Audio585629_PlaylistManager.EXTRA_FILENAME, filename);
		return intent;
	}

	private Intent load(String filename) {
		// With a 60000 ms maximum age, a file saved just now is fresh, while one whose timestamp
		// is pushed 120000 ms back, as in the stale case, is reported STALE.
		return intent(Audio585629_PlaylistManager.ACTION_LOAD, filename)
				.putExtra(Audio585629_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 60000L);
	}

	private Intent expand() {
		return intent(Audio585629_PlaylistManager.ACTION_EXPAND, FILE)
				.putExtra(Audio585629_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio585629_track_files)
				.putExtra(Audio585629_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio585629_track_titles)
				.putExtra(Audio585629_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
						R.array.Audio585629_track_descriptions)
				.putExtra(Audio585629_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio585629_track_types)
				.putExtra(Audio585629_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	/**
	 * Has a path and a cover but no tracks; expand fills in the tracks from the resource arrays
	 * and keeps the cover, as the first test asserts.
	 */
	private Playlist emptyPlaylist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.path = "Audio585629/playlist_1";
		builder.coverImage = "cover.png";
		return builder.build();
	}

	/** Asserts the one broadcast received and the status it carries (null for none). */
	private void assertBroadcast(String action, PlaylistStatus status) {
		// Exactly one broadcast: a second one would mean the run sent both an outcome and an
		// error.
		assertEquals(1, received.size());
		assertEquals(action, received.get(0).getAction());
		assertEquals(status == null ? null : status.name(),
				received.get(0).getStringExtra(Audio585629_PlaylistManager.EXTRA_STATUS));
	}

	@Test
	public void expandSavesThenLoadWithinMaxAgeIsFresh() {
		// Expand works on the current playlist, so one must be set first; with null it fails with
		// ERROR_EXPANDING, as the save test shows.
		Audio585629_PlaylistManager.setCurrentPlaylist(emptyPlaylist());
		run(expand());

		// Expanded first, then saved, because the intent asks to save after expanding.
		assertEquals(2, received.size());
		assertEquals(Audio585629_PlaylistManager.PLAYLIST_EXPANDED, received.get(0).getAction());
		assertEquals(Audio585629_PlaylistManager.PLAYLIST_SAVED, received.get(1).getAction());
		assertTrue(new File(app.getFilesDir(), FILE).exists());
		Playlist expanded = Audio585629_PlaylistManager.getCurrentPlaylist();
		String[] uris = { "c.wav", "evening.wav", "http://radio.example.com:8000/heartbreak",
				"https://media.example.com/songs/empty-room.mp3" };
		assertEquals(uris.length, expanded.size());
		for (int i = 0; i < uris.length; i++)
			assertEquals(uris[i], expanded.getTrackUri(i));
		assertEquals("cover.png", expanded.coverImage);

		// With the in-memory playlist cleared, the playlist read back afterwards can only have
		// come from the file.
		Audio585629_PlaylistManager.setCurrentPlaylist(null);
		run(load(FILE));
		assertBroadcast(Audio585629_PlaylistManager.PLAYLIST_LOADED, null);
		assertEquals(PlaylistStatus.FRESH, Audio585629_PlaylistManager.readStatus(app));
		Playlist loaded = Audio585629_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.equalsPlaylist(expanded));
		assertEquals("cover.png", loaded.coverImage);
		// The track type survives the file round trip: index 2 is the HTTP stream and comes back
		// as LIVE_STREAM.
		assertEquals(AudioItem.TrackType.LIVE_STREAM, loaded.getItem(2).trackType);
	}

	@Test
	public void loadReportsMissingStaleUnnamedAndBrokenFiles() throws Exception {
		// A missing file is a normal outcome, PLAYLIST_NOT_LOADED with NOT_FOUND, not an ERROR
		// broadcast.
		run(load("missing.json"));
		assertBroadcast(Audio585629_PlaylistManager.PLAYLIST_NOT_LOADED, PlaylistStatus.NOT_FOUND);

		new Playlist.PlaylistLoader(emptyPlaylist()).save(app, "old.json");
		File old = new File(app.getFilesDir(), "old.json");
		// The "\\A" delimiter makes the Scanner return the whole file as one token; the timestamp
		// is then set 120000 ms back, twice the 60000 ms maximum age.
		Scanner scanner = new Scanner(new FileInputStream(old), "UTF-8").useDelimiter("\\A");
		JSONObject json = new JSONObject(scanner.next());
		scanner.close();
		json.put("timestamp", System.currentTimeMillis() - 120000L);
		write(old, json.toString());
		run(load("old.json"));
		assertBroadcast(Audio585629_PlaylistManager.PLAYLIST_NOT_LOADED, PlaylistStatus.STALE);

		// An empty filename is reported on the ERROR action, unlike a missing file.
		run(load(""));
		assertBroadcast(Audio585629_PlaylistManager.ERROR, PlaylistStatus.ERROR_LOADING);

		// The file exists but holds truncated JSON, so loading fails with ERROR_LOADING on the
		// PLAYLIST_NOT_LOADED action rather than on ERROR.
		write(new File(app.getFilesDir(), "broken.json"), "{\"tracks\": [");
		run(load("broken.json"));
		assertBroadcast(Audio585629_PlaylistManager.PLAYLIST_NOT_LOADED, PlaylistStatus.ERROR_LOADING);
	}

	private static void write(File file, String text) throws Exception {
		// Overwrites the whole file with the text encoded as UTF-8.
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void saveAndExpandWithoutCurrentPlaylistFail() {
		Audio585629_PlaylistManager.setCurrentPlaylist(null);
		run(intent(Audio585629_PlaylistManager.ACTION_SAVE, FILE));
		assertBroadcast(Audio585629_PlaylistManager.ERROR, PlaylistStatus.ERROR_SAVING);

		run(expand());
		assertBroadcast(Audio585629_PlaylistManager.ERROR, PlaylistStatus.ERROR_EXPANDING);
	}

	@Test
	public void cancelBeforeQueuedLoadOrExpandCancelsIt() {
		Intent cancel = new Intent(Audio585629_PlaylistManager.ACTION_CANCEL, null, app,
				Audio585629_PlaylistManager.class);
		// The cancel is handled before the queued load, so the load reports CANCELLED_LOADING
		// instead of reading FILE.
		run(cancel, load(FILE));
		assertBroadcast(Audio585629_PlaylistManager.ERROR, PlaylistStatus.CANCELLED_LOADING);

		Audio585629_PlaylistManager.setCurrentPlaylist(emptyPlaylist());
		// Expand sends more than one broadcast here, so only the first is checked; it names the
		// current playlist's path as its playlist id.
		run(cancel, expand());
		// the manager follows the cancellation with an ERROR_EXPANDING error for the missing result
		Intent first = received.get(0);
		assertEquals(Audio585629_PlaylistManager.ERROR, first.getAction());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(),
				first.getStringExtra(Audio585629_PlaylistManager.EXTRA_STATUS));
		assertEquals("Audio585629/playlist_1",
				first.getStringExtra(Audio585629_PlaylistManager.EXTRA_PLAYLIST_ID));
	}
}
