/*
 * Tests Playlist and AudioItem without the service: navigation under repeat modes and shuffle,
 * identity and lookup helpers, expansion of M3U entries from assets and over HTTP, and parcelling.
 * Before each test a loopback HTTP server starts on a free port and serves one fixed M3U body at
 * /list.m3u; other paths get the server's 404. It is stopped after each test. tracks builds plain
 * playlists that use each URI as title and description and mark every track as an asset, so
 * nothing is fetched.
 */
package com.dralerio.lagugalauromantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * EXTINF lines title the URI that follows, and the blank line and the plain comment add no
	 * tracks. In expandsM3u, "night.MP3?x=1" becomes a REMOTE_FILE, the extensionless "live" a
	 * LIVE_STREAM titled by its URI, and the relative "local.ogg" an ASSET.
	 */
	private static final String M3U = "#EXTM3U\n"
			+ "#EXTINF:180,Night Song\n"
			+ "http://music.example.com/night.MP3?x=1\n"
			+ "\n"
			+ "# a comment\n"
			+ "http://radio.example.com/live\n"
			+ "#EXTINF:-1,Local Tune\n"
			+ "local.ogg\n";

	private HttpServer server;
	private String baseUrl;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back into baseUrl.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.m3u", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = M3U.getBytes("UTF-8");
				// The declared length equals the body length, so the client reads the complete
				// list.
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static Playlist tracks(String id, String... uris) {
		String[] types = new String[uris.length];
		for (int i = 0; i < uris.length; i++)
			types[i] = "asset";
		// The builder takes four parallel arrays (URIs, titles, descriptions, type names) of equal
		// length.
		return new Playlist.PlaylistBuilder(id, "name").addTracks(uris, uris, uris, types).build();
	}

	@Test
	public void nextAndPreviousFollowReasonAndRepeatMode() {
		Playlist p = tracks("p", "a", "b", "c");
		// On a fresh playlist the first forward move lands on index 0 and reports success.
		assertTrue(p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());

		// OFF: no wrap either way
		assertFalse(p.moveToPrevious());
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		assertFalse(p.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());

		// ONE_TRACK repeats an ended track, a manual move goes on
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.setCurrentIndex(1);
		// An ended track under ONE_TRACK stays at index 1 but still returns true, so the caller
		// plays it again.
		assertTrue(p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(1, p.getCurrentIndex());
		assertTrue(p.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());

		// ALL_TRACKS wraps both ways
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// From the last index 2 a forward move wraps to 0, and a backward move from 0 wraps to 2.
		assertTrue(p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.moveToPrevious());
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsCurrentTrackAndPlaysEveryTrackOnce() {
		String[] uris = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
		Playlist p = tracks("p", uris);
		Playlist same = tracks("p", uris);
		p.setCurrentIndex(4);
		p.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
		// The current index stays 4 and getItem(4) still holds "4", so shuffling changes the play
		// order, not the item at an index.
		p.shuffle();
		assertEquals(4, p.getCurrentIndex());
		assertEquals("4", p.getItem(4).uri);

		Set<Integer> played = new HashSet<Integer>();
		played.add(p.getCurrentIndex());
		// HashSet.add returns false on a repeat, failing the assert, and 10 entries in the end
		// mean no track was skipped.
		while (p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED))
			assertTrue(played.add(p.getCurrentIndex()));
		assertEquals(10, played.size());

		// the shuffled order differs from the list order of an equal playlist
		same.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
		// same has SHUFFLE set but was never shuffled, so its order is still list order: it
		// matches a fresh equal playlist but not a two-track one, while the shuffled p does not
		// match it.
		assertTrue(p.sharesOrderWith(p));
		assertFalse(p.sharesOrderWith(same));
		assertTrue(same.sharesOrderWith(tracks("p", uris)));
		assertFalse(same.sharesOrderWith(tracks("p", "0", "1")));
	}

	@Test
	public void identityAndLookups() {
		Playlist p = tracks("p", "a", "b");
		// isSamePlaylist compares ids only (different tracks still match), while equalsPlaylist
		// also needs the same tracks in the same order.
		assertTrue(p.isSamePlaylist(tracks("p", "x")));
		assertFalse(p.isSamePlaylist(tracks("q", "a", "b")));
		assertFalse(p.isSamePlaylist(null));
		assertTrue(p.equalsPlaylist(tracks("p", "a", "b")));
		assertFalse(p.equalsPlaylist(tracks("p", "b", "a")));
		assertFalse(p.equalsPlaylist(tracks("q", "a", "b")));

		AudioItem copy = new AudioItem("b", AudioItem.TrackType.ASSET, "b", "b");
		// indexOf matches the item instance: a new item with the same URI, type, title and
		// description gives -1, while indexOfUri matches by URI.
		assertEquals(-1, p.indexOf(copy));
		assertEquals(1, p.indexOf(p.getItem(1)));
		assertEquals(1, p.indexOfUri("b"));
		assertEquals(-1, p.indexOfUri("z"));

		// Valid indexes run from 0 to size minus 1, so 2 is out of range for two tracks.
		assertFalse(p.isValidIndex(-1));
		assertFalse(p.isValidIndex(2));
		assertFalse(p.isCurrentIndex(-1));
		p.setCurrentIndex(1);
		assertTrue(p.isCurrentIndex(1));
		assertFalse(p.isCurrentIndex(0));
	}

	@Test
	public void expandsM3uFromAssetsAndHttp() {
		// Its result is discarded; it runs before the builds that open M3U files from assets, as
		// in the null-build test.
		new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		// The type names match regardless of case: both "playlist" and "PLAYLIST" entries are
		// expanded.
		Playlist p = new Playlist.PlaylistBuilder("Audio585629/playlist_1", "n").addTracks(
				new String[] { "c.wav", "stations.m3u", baseUrl + "/list.m3u" },
				new String[] { "C", "S", "L" },
				new String[] { "c", "s", "l" },
				new String[] { "asset", "playlist", "PLAYLIST" }).build();

		// The media folder is taken from the playlist id.
		assertEquals("Audio585629/playlist_1", p.mediaFolder);
		// c.wav is kept; the asset stations.m3u expands to evening.wav and the heartbreak stream,
		// and the served list adds three tracks in file order, six in all.
		String[] uris = { "c.wav", "evening.wav", "http://radio.example.com:8000/heartbreak",
				"http://music.example.com/night.MP3?x=1", "http://radio.example.com/live", "local.ogg" };
		AudioItem.TrackType[] types = { AudioItem.TrackType.ASSET, AudioItem.TrackType.ASSET,
				AudioItem.TrackType.LIVE_STREAM, AudioItem.TrackType.REMOTE_FILE,
				AudioItem.TrackType.LIVE_STREAM, AudioItem.TrackType.ASSET };
		String[] titles = { "C", "Evening Song", "Heartbreak Radio", "Night Song",
				"http://radio.example.com/live", "Local Tune" };
		assertEquals(uris.length, p.size());
		for (int i = 0; i < uris.length; i++) {
			assertEquals(uris[i], p.getItem(i).uri);
			assertEquals(types[i], p.getItem(i).trackType);
			assertEquals(titles[i], p.getItem(i).title);
		}
	}

	@Test
	public void buildGivesNullWhenM3uUnreadableOrCancelled() {
		new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		String[] one = { "x" };
		String[] playlist = { "playlist" };
		// An asset M3U that cannot be read, or one that gets a 404 over HTTP, makes build return
		// null instead of a partial playlist.
		assertNull(new Playlist.PlaylistBuilder("Audio585629/playlist_1", "n")
				.addTracks(new String[] { "missing.m3u" }, one, one, playlist).build());
		assertNull(new Playlist.PlaylistBuilder("p", "n")
				.addTracks(new String[] { baseUrl + "/missing.m3u" }, one, one, playlist).build());

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p", "n");
		// A new builder is pending; once cancelled, build returns null even for a plain asset
		// track.
		assertTrue(builder.isPending());
		builder.cancel();
		assertNull(builder.addTracks(one, one, one, new String[] { "asset" }).build());
	}

	@Test
	public void audioItemSurvivesParcel() {
		AudioItem item = new AudioItem("https://h/x.mp3", AudioItem.TrackType.REMOTE_FILE, "T", "D");
		item.artist = "A";
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		// The parcel is rewound before reading; readParcelable rebuilds the item with AudioItem's
		// class loader, and a field that was null, such as album, stays null.
		parcel.setDataPosition(0);
		AudioItem read = parcel.readParcelable(AudioItem.class.getClassLoader());
		parcel.recycle();
		assertNotNull(read);
		assertTrue(read.isSameTrack(item));
		assertEquals(AudioItem.TrackType.REMOTE_FILE, read.trackType);
		assertEquals("T", read.title);
		assertEquals("D", read.description);
		assertEquals("A", read.artist);
		assertNull(read.album);
	}
}
