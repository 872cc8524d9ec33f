/*
 * Launches the two screens, Audio585629 and Audio585495, and drives them as a user would: row
 * clicks, context-menu picks, dialog buttons and the refresh menu. It checks the manager's
 * broadcasts, the shared AudioService, track info dialogs, downloads through AudioCacheService and
 * ringtone setting. Every user action is followed by host.run before anything is asserted. A
 * loopback HTTP server answers every path and counts the requests: paths ending in 7.html get an
 * HTML status line, others get 4096 zero bytes as audio, and all get a 404 while serverDown is
 * set. A receiver records each manager broadcast as its action suffix plus its status.
 */
package com.dralerio.lagugalauromantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Jobs of one screen at a time, run as a user would: the expandable playlist's life cycle, two
 * screens sharing the player, track info, and downloads, with any HTTP served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
	/**
	 * The receiver strips this prefix, so recorded entries read like "PLAYLIST_NOT_LOADED
	 * NOT_FOUND".
	 */
	private static final String MANAGER = "com.dralerio.lagugalauromantis.Audio585629.PlaylistManager.broadcast.";

	private Host host;
	private HttpServer server;
	/**
	 * Failed requests are counted too, so a test can prove that a failed fetch was not repeated.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Volatile because the server's handler thread reads it while the test thread sets it.
	 */
	private volatile boolean serverDown;
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void setUp() throws IOException {
		host = new Host(60000);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			int status = serverDown ? 404 : 200;
			// The track info test shows how this line is read: 5 listeners, 9 peak, 100 maximum, 4
			// unique, 128 kbps, with the 1 giving "Server is online", and everything after the
			// sixth comma, "Rain, Again", as the song.
			byte[] body = path.endsWith("7.html")
					? "<html><body>5,1,9,100,4,128,Rain, Again</body></html>".getBytes("UTF-8")
					: new byte[4096];
			exchange.getResponseHeaders().set("Content-Type", path.endsWith("7.html") ? "text/html" : "audio/mpeg");
			// A length of -1 tells HttpServer that no body follows, so a 404 writes nothing.
			exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
			if (status == 200) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			// Closing the exchange also ends 404 responses, for which no body stream was opened.
			exchange.close();
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED" })
			filter.addAction(MANAGER + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The status extra uses a different prefix from the actions, so its key is spelled
				// out in full.
				String status = intent.getStringExtra("com.dralerio.lagugalauromantis.PlaylistManager.extra.STATUS");
				broadcasts.add(intent.getAction().substring(MANAGER.length()) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private <T extends AppCompatActivity> ActivityController<T> launch(Class<T> screen) {
		// setup takes the screen through create, start and resume; host.run then lets the playlist
		// work it started finish, so the broadcasts are recorded by the time launch returns.
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		host.run();
		return controller;
	}

	private static View row(AppCompatActivity activity, int index) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Measuring and laying out the list at 480 by 2000 px makes the layout manager bind its
		// rows, because findViewByPosition only returns views it has laid out.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.getLayoutManager().findViewByPosition(index);
	}

	private static AudioItem item(AppCompatActivity activity, int index) {
		// The adapter item is the object the screen itself uses, so tests change its uri in place
		// to point a row at the loopback server.
		return (AudioItem) ((ListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(index);
	}

	/** Long-presses a row and picks the context menu entry with that title. */
	private void pick(AppCompatActivity activity, int index, String title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Building the context menu on the row runs the screen's menu creation for that row; the
		// chosen entry is then handed to onContextItemSelected as a tap would be.
		row(activity, index).createContextMenu(menu);
		activity.onContextItemSelected(entry(menu, title));
	}

	private static MenuItem entry(ContextMenuBuilder menu, String title) {
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle().toString()))
				return menu.getItem(i);
		// Failing with the missing title makes a renamed entry plain in the test output.
		throw new AssertionError("no entry " + title);
	}

	private static String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		View view = dialog.findViewById(id);
		// A field that is not VISIBLE reads as null, so a hidden field is asserted with
		// assertEquals(null, ...).
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void expandablePlaylistIsExpandedSavedThenLoadedAndExpandedAgainWhenStale() throws Exception {
		ActivityController<Audio585629> first = launch(Audio585629.class);
		// The first launch finds no file (NOT_FOUND), so the playlist is expanded and then saved.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
		assertEquals("Evening Song", item(first.get(), 1).title);
		File file = host.app.getFileStreamPath("Audio585629_playlist.json");
		assertTrue(file.exists());
		// Destroying the screen and running pending work makes the next launch a fresh screen that
		// has to load from the file.
		first.pause().stop().destroy();
		host.run();

		broadcasts.clear();
		ActivityController<Audio585629> second = launch(Audio585629.class);
		assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
		// Loading from the file gives the same four rows that expanding gave.
		assertEquals(4, ((RecyclerView) second.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
		second.pause().stop().destroy();
		host.run();

		JSONObject json;
		try (FileInputStream in = new FileInputStream(file)) {
			byte[] bytes = new byte[(int) file.length()];
			assertEquals(bytes.length, in.read(bytes));
			json = new JSONObject(new String(bytes, "UTF-8"));
		}
		// The timestamp is set two days back (2 × 86400000 ms), so the third launch treats the
		// file as STALE and expands and saves again.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
		broadcasts.clear();
		launch(Audio585629.class);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerRunningUntilExpanded() throws Exception {
		Audio585629 activity = launch(Audio585629.class).get();
		// Read by reflection; an expanded action view means the refresh spinner is showing.
		MenuItem refresh = (MenuItem) field(activity, "refreshMenuItem");
		assertNotNull(refresh);
		assertFalse(refresh.isActionViewExpanded());
		broadcasts.clear();
		activity.onOptionsItemSelected(refresh);
		// The spinner shows as soon as refresh is picked, and it is collapsed again once
		// PLAYLIST_EXPANDED has arrived.
		assertTrue(refresh.isActionViewExpanded());
		host.run();
		assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0));
		assertFalse(refresh.isActionViewExpanded());
	}

	private static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void theOtherScreensControlsLeaveThisScreensPlaybackAlone() {
		Audio585495 romantic = launch(Audio585495.class).get();
		// Row 1 on this screen starts "Goodbye Letter" in the shared AudioService.
		row(romantic, 1).performClick();
		host.run();
		Audio585629 sad = launch(Audio585629.class).get();
		// The sad screen shows "No track", and its next and previous buttons leave the service
		// playing the other screen's track.
		assertEquals("No track", ((TextView) sad.findViewById(R.id.track_title)).getText().toString());
		sad.findViewById(R.id.next).performClick();
		sad.findViewById(R.id.prev).performClick();
		host.run();
		AudioService service = host.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Goodbye Letter", service.getNowPlayingText());
	}

	@Test
	public void aBrokenTrackShowsTheErrorInThePlayBar() {
		Audio585495 activity = launch(Audio585495.class).get();
		// The shadow player throws an IOException when given row 2's URI, and the play bar then
		// shows "Unable to play" with the track title.
		ShadowMediaPlayer.addException(DataSource.toDataSource(item(activity, 2).uri), new IOException("gone"));
		row(activity, 2).performClick();
		host.run();
		assertEquals("Unable to play Rainy Night",
				((TextView) activity.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void trackInfoOfABundledTrackSurvivesARotationAndALiveStreamShowsItsServerStatus() {
		ActivityController<Audio585495> controller = launch(Audio585495.class);
		pick(controller.get(), 0, "Track info");
		host.run();
		assertEquals("First Love", dialogText(R.id.title_text));
		assertEquals("A short bundled tune.", dialogText(R.id.description_text));
		// The bundled track has no artist, so the artist field is hidden.
		assertEquals(null, dialogText(R.id.artist_text));
		// After the screen is recreated, the dialog is shown again with the same title.
		controller.recreate();
		host.run();
		assertEquals("First Love", dialogText(R.id.title_text));

		// Robolectric prepares a shown dialog only when it creates it, so the stream's info is
		// asked for on the recreated screen, whose dialog is new.
		item(controller.get(), 3).uri = url("/stream");
		pick(controller.get(), 3, "Track info");
		host.run();
		String separator = System.getProperty("line.separator");
		// The title field puts the station title and the current song on separate lines, with a
		// blank line between them.
		assertEquals("Romance Radio" + separator + separator + "Rain, Again", dialogText(R.id.title_text));
		assertEquals("Server is online" + separator + "Listeners: 5 (4 unique)" + separator + "Peak listeners: 9"
				+ separator + "Maximum listeners: 100" + separator + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
	}

	@Test
	public void aStreamWhoseInfoFailedIsNotAskedAgainAndCancellingDropsTheFetch() {
		Audio585629 activity = launch(Audio585629.class).get();
		// With the server down, the single info request gets a 404: the dialog shows the title but
		// no server status, and the second pick sends no request at all.
		serverDown = true;
		item(activity, 2).uri = url("/stream");
		pick(activity, 2, "Track info");
		host.run();
		assertEquals(1, requests.get());
		assertEquals("Heartbreak Radio", dialogText(R.id.title_text));
		assertEquals(null, dialogText(R.id.shoutcast_text));
		pick(activity, 2, "Track info");
		host.run();
		assertEquals(1, requests.get());

		// A fetch still running when the waiting dialog is cancelled shows nothing.
		Dialog shown = ShadowDialog.getLatestDialog();
		final List<Runnable> running = new ArrayList<>();
		// Queuing the fetch instead of running it lets the waiting dialog be cancelled first; when
		// the queued fetch then runs, no new dialog is showing.
		ShadowPausedAsyncTask.overrideExecutor(running::add);
		pick(activity, 0, "Track info");
		ShadowDialog.getLatestDialog().cancel();
		host.run();
		running.get(0).run();
		host.run();
		assertTrue(ShadowDialog.getLatestDialog() != shown && !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aRemoteTrackIsDownloadedAndPlayedFromItsFileWhereItWasPausedThenResetAndDeleted() {
		Audio585495 activity = launch(Audio585495.class).get();
		// Pointed at the loopback server, the download stores the 4096-byte body, and the cache
		// entry ends in the DOWNLOADED state.
		item(activity, 2).uri = url("/song.mp3");
		pick(activity, 2, "Download and play");
		host.run();
		AudioCacheService cache = host.service(AudioCacheService.class);
		CacheItem cached = cache.getCacheItem(url("/song.mp3"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cached.state);
		File file = new File(cache.getLocalPath(cached.localFile));
		assertEquals(4096, file.length());
		AudioService service = host.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Rainy Night", service.getNowPlayingText());
		// It plays from its file, and keeps its place there.
		MediaPlayer player = ReflectionHelpers.getField(service, "player");
		// The player's data source is the local file path, not the URL, so the service does not
		// count it as streaming.
		assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());
		assertFalse(service.isStreaming());
		// After a seek to 20000 ms, a pause, a stop and playing another row, the downloaded track
		// resumes at 20 s; after "Reset position" it starts again at 0.
		service.seekTo(20000);
		pick(activity, 2, "Pause");
		host.run();
		assertTrue(service.isPaused());
		pick(activity, 2, "Stop");
		host.run();
		assertTrue(service.isStopped());
		row(activity, 0).performClick();
		host.run();
		pick(activity, 2, "Play downloaded track");
		host.run();
		assertTrue(service.isPlaying());
		// Dividing by 1000 compares whole seconds, so small drift in the position does not matter.
		assertEquals(20, service.getCurrentPosition() / 1000);
		row(activity, 0).performClick();
		host.run();
		pick(activity, 2, "Reset position");
		pick(activity, 2, "Play downloaded track");
		host.run();
		assertEquals(0, service.getCurrentPosition() / 1000);
		pick(activity, 2, "Delete download");
		host.run();
		// "Delete download" removes the local file from disk.
		assertFalse(file.exists());
	}

	private void allowWriteSettings(boolean allowed) {
		// The write-settings permission is set through its AppOps mode; MODE_ERRORED denies it, so
		// the screen first sends the user to the system settings screen.
		android.app.AppOpsManager appOps = (android.app.AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
				host.app.getPackageName(), allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void settingARingtoneGoesThroughTheWriteSettingsScreenThenTheStoragePermission() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWriteSettings(false);
		Audio585495 activity = launch(Audio585495.class).get();
		pick(activity, 1, "Use as ringtone");
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.dralerio.lagugalauromantis", settings.getDataString());

		allowWriteSettings(true);
		// Once the settings screen returns with the permission now allowed, the screen asks for
		// storage write access, and granting it starts SetRingtoneService.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		Intent set = shadowOf(host.app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		// These extras use a prefix that differs from the app's package, so it is spelled out
		// literally.
		String extra = "com.example.lagugalauromantis.SetRingtoneService.";
		assertEquals(1, set.getIntExtra(extra + "RINGTONE_TYPE", 0));
		assertEquals("Audio585495/playlist_0", set.getStringExtra(extra + "AUDIO_FOLDER"));
		assertEquals("Goodbye Letter", ((AudioItem) set.getParcelableExtra(extra + "AUDIO_ITEM")).title);
	}

	@Test
	public void soundsThatCannotBeSetAreRefusedWithAToast() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWriteSettings(true);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// No host.run here, so the playlist has not been expanded yet and the first pick is
		// refused with "There is no playlist".
		ActivityController<Audio585629> controller = Robolectric.buildActivity(Audio585629.class).setup();
		Audio585629 activity = controller.get();
		// Before the playlist has been expanded.
		activity.onContextItemSelected(new ContextMenuBuilder(activity).add(2, 0, 0, "Use as notification sound"));
		assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
		host.run();

		// An entry added straight to a new menu comes from no row, so once a playlist exists the
		// screen reports that it could not get the track.
		activity.onContextItemSelected(new ContextMenuBuilder(activity).add(2, 9, 0, "Use as notification sound"));
		assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
		pick(activity, 2, "Use as alarm sound");
		// Row 2 is a live stream, which cannot be used as the alarm sound.
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, 0).createContextMenu(menu);
		// The entry comes from a menu built before the phone type is set to none, so the refusal
		// comes from handling the pick.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		activity.onContextItemSelected(entry(menu, "Use as ringtone"));
		assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
		// With external storage removed, even a bundled track is refused as the notification
		// sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		pick(activity, 0, "Use as notification sound");
		assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
		// None of the refused picks started a service.
		assertEquals(null, shadowOf(host.app).getNextStartedService());
	}
}
