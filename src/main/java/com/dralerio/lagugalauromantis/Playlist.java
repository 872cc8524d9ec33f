/*
 * Holds an ordered list of AudioItem tracks with a current index and a play order, and builds,
 * saves and loads such lists. PlaylistBuilder gathers tracks from resource arrays or M3U files,
 * then build() makes the Playlist; PlaylistLoader writes it as JSON to a private file and reads it
 * back. Navigation maps between list index and play position through indexAt and positionOf, which
 * consult shuffleOrder only in SHUFFLE. Both nested classes keep a volatile PlaylistLoader.State
 * so another thread can cancel a run midway.
 */
package com.dralerio.lagugalauromantis;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks. Rows show the list order; moveToNext and moveToPrevious follow the
 * play order, which is the list order unless playbackOrder is SHUFFLE.
 */
public class Playlist {

	public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public enum PlaylistSource { AUTOMATIC }

	private static final String TAG = "Playlist";

	/**
	 * Used by hasAudioExtension on the lower-cased URL with its query removed.
	 */
	private static final String[] AUDIO_EXTENSIONS = { ".mp3", ".ogg", ".wav", ".m4a", ".aac", ".flac" };

	/** Number of playlists built in this process, for logState(). */
	private static int builtCount;

	/**
	 * Also the default mediaFolder and the JSON "id"; isSamePlaylist compares playlists by it
	 * alone.
	 */
	public final String id;
	public String name, title, author, description, category, coverImage, ownerClassName;
	/** Bundled tracks are assets under mediaFolder + "/" + uri. */
	public String mediaFolder;
	public PlaylistSource source;
	public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Shown by ListAdapter on the current row; Stopped hides it. Not saved by PlaylistLoader.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	/**
	 * Fixed at construction; build() passes a copy of the builder's list, so later adds to the
	 * builder do not reach a built playlist.
	 */
	private final List<AudioItem> items;
	/** Shuffled play order: shuffleOrder[position] is a list index. */
	private final List<Integer> shuffleOrder = new ArrayList<Integer>();
	/**
	 * -1 means no current track; setCurrentIndex keeps it either -1 or a valid list index.
	 */
	private int currentIndex = -1;

	private Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.mediaFolder = id;
		this.items = items;
		// Starts as the identity order 0..size-1, so switching to SHUFFLE without calling
		// shuffle() still plays in list order.
		for (int i = 0; i < items.size(); i++)
			shuffleOrder.add(i);
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An out-of-range index clears the current track instead of throwing: on 3 tracks,
		// setCurrentIndex(5) leaves -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		// Without the -1 check, index -1 would count as current whenever nothing is current.
		return index != -1 && index == currentIndex;
	}

	public boolean isSamePlaylist(Playlist p) {
		// Null-safe: two playlists whose ids are both null count as the same.
		return p != null && (id == null ? p.id == null : id.equals(p.id));
	}

	/** Same id and the same track uris in the same list order. */
	public boolean equalsPlaylist(Playlist p) {
		if (!isSamePlaylist(p) || p.size() != size())
			return false;
		for (int i = 0; i < size(); i++) {
			// Tracks are compared by AudioItem.isSameTrack, position by position in list order.
			if (!items.get(i).isSameTrack(p.items.get(i)))
				return false;
		}
		return true;
	}

	/** True for this very playlist, or one with the same tracks in the same play order. */
	public boolean sharesOrderWith(Playlist p) {
		if (p == this)
			return true;
		if (p == null || p.size() != size())
			return false;
		for (int position = 0; position < size(); position++) {
			// Compares the tracks at each play position, so a shuffled copy usually differs even
			// with the same list.
			if (!items.get(indexAt(position)).isSameTrack(p.items.get(p.indexAt(position))))
				return false;
		}
		return true;
	}

	/** List index of that very item, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Reference identity, so an equal but separate AudioItem gives -1.
			if (items.get(i) == item)
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			String itemUri = items.get(i).uri;
			// A null uri matches the first track whose uri is null.
			if (itemUri == null ? uri == null : itemUri.equals(uri))
				return i;
		}
		return -1;
	}

	public String getTrackUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	/**
	 * Moves to the previous track of the play order; at the start it wraps to the last one only
	 * with ALL_TRACKS. Without a current track it goes to the first one.
	 * @return false when it could not move
	 */
	public boolean moveToPrevious() {
		if (items.isEmpty())
			return false;
		if (currentIndex == -1) {
			// In SHUFFLE this is shuffleOrder[0], the first of the play order, not necessarily
			// list index 0.
			currentIndex = indexAt(0);
			return true;
		}
		// With shuffleOrder [2, 0, 1] and current index 0, the position is 1, the previous
		// position 0, so the new current index is 2.
		int position = positionOf(currentIndex) - 1;
		if (position < 0) {
			// Only ALL_TRACKS wraps here, while moveToNext also wraps under ONE_TRACK; on false
			// the current track is unchanged.
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = size() - 1;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Moves to the next track of the play order. A track that ended with ONE_TRACK is played
	 * again; a manual move always moves on. At the end it wraps to the start unless repeat is
	 * OFF. Without a current track it goes to the first one.
	 * @return false when it could not move (at the end with RepeatMode.OFF)
	 */
	public boolean moveToNext(AdvanceReason reason) {
		if (items.isEmpty())
			return false;
		if (currentIndex == -1) {
			currentIndex = indexAt(0);
			return true;
		}
		// The current index stays, so the same track plays again.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK)
			return true;
		int position = positionOf(currentIndex) + 1;
		// With 3 tracks and the current at position 2, ALL_TRACKS or ONE_TRACK moves to position
		// 0; OFF returns false and keeps the current track.
		if (position >= size()) {
			if (repeatMode == RepeatMode.OFF)
				return false;
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Makes a new random play order that starts with the current track. */
	public void shuffle() {
		// The whole list is shuffled, then the current track is moved to the front so a new order
		// does not jump away from it.
		Collections.shuffle(shuffleOrder);
		if (currentIndex != -1) {
			// Integer.valueOf selects remove(Object); remove(int) would remove by position
			// instead.
			shuffleOrder.remove(Integer.valueOf(currentIndex));
			shuffleOrder.add(0, currentIndex);
		}
	}

	private int indexAt(int position) {
		// indexAt and positionOf are inverses, since shuffleOrder is a permutation of all list
		// indexes.
		return playbackOrder == PlaybackOrder.SHUFFLE ? shuffleOrder.get(position) : position;
	}

	private int positionOf(int index) {
		// A linear search of shuffleOrder; always finds the index, since every list index is in
		// it.
		return playbackOrder == PlaybackOrder.SHUFFLE ? shuffleOrder.indexOf(index) : index;
	}

	public static void logState() {
		Log.d(TAG, "playlists built so far: " + builtCount);
	}

	/**
	 * @return true when any track type is "playlist" with a non-empty file, so the playlist must
	 * be expanded by a playlist manager
	 */
	public static boolean isExpandable(Context ctx, int trackTypesRes, int trackFilesRes) {
		Resources res = ctx.getResources();
		String[] types = res.getStringArray(trackTypesRes);
		String[] files = res.getStringArray(trackFilesRes);
		// The two arrays are paired up to the shorter one's length; extra entries are ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST
					&& files[i] != null && files[i].length() > 0)
				return true;
		}
		return false;
	}

	private static boolean isHttp(String s) {
		return s.startsWith("http://") || s.startsWith("https://");
	}

	/**
	 * Collects tracks and builds a playlist; addTracks(String[]...) expands M3U entries, which
	 * the playlist managers run on their worker thread.
	 */
	public static class PlaylistBuilder {

		/** Application context for asset reads on the managers' worker thread. */
		private static Context appContext;

		/**
		 * path becomes the playlist id and the asset folder M3U file names are resolved against.
		 */
		public String path, title, author, description, category, coverImage, ownerClassName;
		public PlaylistSource source;
		public PlaybackOrder playbackOrder;
		public RepeatMode repeatMode;

		private String name;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		/**
		 * volatile so a cancel() from another thread is seen by the adding loops between entries
		 * and lines.
		 */
		private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

		public PlaylistBuilder(Context context) {
			// Stored in a static field so builders made later with the id-and-name constructor can
			// read assets; this constructor must have run once before any M3U asset is read.
			appContext = context.getApplicationContext();
		}

		public PlaylistBuilder(String id, String name) {
			this.path = id;
			this.name = name;
		}

		/** Adds the tracks of the four resource arrays as they are, without expanding. */
		public PlaylistBuilder addTracks(Context ctx, int filesRes, int titlesRes,
				int descriptionsRes, int typesRes) {
			Resources res = ctx.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			// Driven by files.length, so the other three arrays must be at least as long; state is
			// not changed, so a builder filled this way stays PENDING.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new AudioItem(files[i], AudioItem.TrackType.fromString(types[i]),
						titles[i], descriptions[i]));
			}
			return this;
		}

		/**
		 * Adds the tracks, replacing each "playlist" entry with the tracks of its M3U file (an
		 * asset under the path, or an http(s) URL). A file that cannot be read fails the build.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			// Only PENDING moves to RUNNING: a cancelled or failed builder adds nothing, and a
			// repeat call on a RUNNING builder goes on adding.
			if (state == PlaylistLoader.State.PENDING)
				state = PlaylistLoader.State.RUNNING;
			// The loop stops at the first failed M3U read or a cancel, leaving the remaining
			// entries unadded.
			for (int i = 0; i < files.length && state == PlaylistLoader.State.RUNNING; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
				if (type != AudioItem.TrackType.PLAYLIST) {
					tracks.add(new AudioItem(files[i], type, titles[i], descriptions[i]));
				} else if (files[i].length() > 0) {
					try {
						addPlaylistTracks(files[i], descriptions[i]);
					} catch (IOException e) {
						Log.w(TAG, "cannot read playlist " + files[i], e);
						// A cancel during the read wins over failure, so isCancelled stays true;
						// build() returns null either way.
						if (state == PlaylistLoader.State.RUNNING)
							state = PlaylistLoader.State.FAILED;
					}
				}
			}
			return this;
		}

		private void addPlaylistTracks(String file, String description) throws IOException {
			HttpURLConnection connection = null;
			InputStream in;
			// http(s) entries are fetched over the network; anything else is an asset under path,
			// or at the top level when path is empty.
			if (isHttp(file)) {
				connection = (HttpURLConnection) new URL(file).openConnection();
				in = connection.getInputStream();
			} else {
				in = appContext.getAssets().open(
						path != null && path.length() > 0 ? path + "/" + file : file);
			}
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String extinfTitle = null;
				String line;
				// Cancel is checked per line; tracks read before it are kept in the builder.
				while ((line = reader.readLine()) != null && !isCancelled()) {
					line = line.trim();
					if (line.length() == 0)
						continue;
					if (line.startsWith("#")) {
						// "#EXTINF:duration,title" names the next track
						if (line.startsWith("#EXTINF:") && line.indexOf(',') >= 0)
							extinfTitle = line.substring(line.indexOf(',') + 1).trim();
						continue;
					}
					// Non-URLs are assets; a URL ending in an audio extension is a REMOTE_FILE,
					// e.g. one ending in ".MP3?x=1", and any other URL is a LIVE_STREAM.
					AudioItem.TrackType type = AudioItem.TrackType.ASSET;
					if (isHttp(line))
						type = hasAudioExtension(line) ? AudioItem.TrackType.REMOTE_FILE
								: AudioItem.TrackType.LIVE_STREAM;
					// The title of the preceding #EXTINF line is used if present, else the entry
					// line itself.
					String trackTitle = extinfTitle != null && extinfTitle.length() > 0
							? extinfTitle : line;
					tracks.add(new AudioItem(line, type, trackTitle, description));
					// Cleared so an #EXTINF title applies only to the entry right after it.
					extinfTitle = null;
				}
			} finally {
				// Runs even when a read throws, so the stream is closed and the connection
				// dropped.
				in.close();
				if (connection != null)
					connection.disconnect();
			}
		}

		private static boolean hasAudioExtension(String url) {
			String path = url.toLowerCase(Locale.US);
			// The query is cut before matching, so "song.mp3?token=1" counts as audio.
			int query = path.indexOf('?');
			if (query >= 0)
				path = path.substring(0, query);
			for (String extension : AUDIO_EXTENSIONS) {
				if (path.endsWith(extension))
					return true;
			}
			return false;
		}

		/** @return the playlist, or null when cancelled or an M3U file could not be read */
		public Playlist build() {
			// PENDING, RUNNING and DONE builders build; calling build() again makes another
			// playlist from the same tracks.
			if (state == PlaylistLoader.State.CANCELLED || state == PlaylistLoader.State.FAILED)
				return null;
			Playlist playlist = new Playlist(path, new ArrayList<AudioItem>(tracks));
			playlist.name = name;
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.category = category;
			playlist.coverImage = coverImage;
			playlist.ownerClassName = ownerClassName;
			playlist.source = source;
			// A null setting keeps the Playlist defaults, SEQUENTIAL and OFF.
			if (playbackOrder != null)
				playlist.playbackOrder = playbackOrder;
			if (repeatMode != null)
				playlist.repeatMode = repeatMode;
			// No current track is set yet, so shuffle() only randomizes the order.
			if (playlist.playbackOrder == PlaybackOrder.SHUFFLE)
				playlist.shuffle();
			state = PlaylistLoader.State.DONE;
			builtCount++;
			return playlist;
		}

		public void cancel() {
			// Final: addTracks cannot move a cancelled builder back to RUNNING, and build() then
			// returns null.
			state = PlaylistLoader.State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.State.CANCELLED;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.State.RUNNING;
		}

		public boolean isPending() {
			return state == PlaylistLoader.State.PENDING;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's private files, with the time of saving, and loads it
	 * back.
	 */
	public static class PlaylistLoader {

		/**
		 * Also used as the state of PlaylistBuilder.
		 */
		public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * volatile so a CANCELLED set from another thread is seen by load's read loop and checks.
		 */
		public volatile State state = State.PENDING;
		/** When the file was saved (ms). */
		public long timestamp;

		/**
		 * Null until load succeeds when built with the no-argument constructor.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the playlist saved in the given private file.
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when it cannot be read or parsed
		 */
		public void load(Context ctx, String filename) throws IOException {
			// A loader cancelled beforehand returns at once, leaving playlist and timestamp
			// unchanged.
			if (isCancelled())
				return;
			state = State.RUNNING;
			try {
				InputStream in = ctx.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					int count;
					// The cancel check runs between 8192-byte reads, so a cancel stops the read
					// early.
					while ((count = in.read(buffer)) != -1 && !isCancelled())
						bytes.write(buffer, 0, count);
				} finally {
					in.close();
				}
				if (isCancelled())
					return;
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist loaded = fromJson(json);
				if (isCancelled())
					return;
				// playlist and timestamp are set together only after the whole file parsed; a
				// missing "timestamp" throws and the state becomes FAILED.
				timestamp = json.getLong("timestamp");
				playlist = loaded;
				state = State.DONE;
			} catch (JSONException e) {
				failUnlessCancelled();
				// JSON errors are wrapped so callers handle only IOException.
				throw new IOException(e);
			} catch (IOException e) {
				failUnlessCancelled();
				throw e;
			}
		}

		/** Writes the playlist with the current time to the given private file. */
		public void save(Context ctx, String filename) throws IOException {
			state = State.RUNNING;
			try {
				// The JSON is built before the file is opened, so a JSON error leaves an existing
				// file untouched.
				JSONObject json = toJson(playlist);
				json.put("timestamp", System.currentTimeMillis());
				OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					// MODE_PRIVATE replaces the file's previous contents.
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = State.DONE;
			} catch (JSONException e) {
				failUnlessCancelled();
				throw new IOException(e);
			} catch (IOException e) {
				failUnlessCancelled();
				throw e;
			}
		}

		private void failUnlessCancelled() {
			// CANCELLED is kept so callers can tell a cancel from a failure.
			if (!isCancelled())
				state = State.FAILED;
		}

		/**
		 * currentIndex, playerState, mediaFolder and the shuffle order are not written, so a
		 * loaded playlist has no current track, is Stopped, and uses its id as mediaFolder.
		 */
		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", p.id);
			json.put("name", p.name);
			json.put("title", p.title);
			json.put("author", p.author);
			json.put("description", p.description);
			json.put("category", p.category);
			json.put("coverImage", p.coverImage);
			json.put("ownerClassName", p.ownerClassName);
			if (p.source != null)
				json.put("source", p.source.name());
			// Always written, since fromJson reads both with getString and would fail without
			// them.
			json.put("playbackOrder", p.playbackOrder.name());
			json.put("repeatMode", p.repeatMode.name());
			JSONArray tracks = new JSONArray();
			for (AudioItem item : p.items) {
				JSONObject track = new JSONObject();
				track.put("uri", item.uri);
				// Stored as the enum name so fromJson can restore it with valueOf.
				track.put("trackType", item.trackType.name());
				track.put("title", item.title);
				track.put("description", item.description);
				track.put("artist", item.artist);
				track.put("album", item.album);
				track.put("year", item.year);
				tracks.put(track);
			}
			json.put("tracks", tracks);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(string(track, "uri"),
						AudioItem.TrackType.valueOf(track.getString("trackType")),
						string(track, "title"), string(track, "description"));
				item.artist = string(track, "artist");
				item.album = string(track, "album");
				item.year = string(track, "year");
				items.add(item);
			}
			Playlist p = new Playlist(string(json, "id"), items);
			p.name = string(json, "name");
			p.title = string(json, "title");
			p.author = string(json, "author");
			p.description = string(json, "description");
			p.category = string(json, "category");
			p.coverImage = string(json, "coverImage");
			p.ownerClassName = string(json, "ownerClassName");
			// Optional because toJson leaves "source" out when it is null.
			if (json.has("source"))
				p.source = PlaylistSource.valueOf(json.getString("source"));
			p.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			// A new random order is drawn on every load.
			if (p.playbackOrder == PlaybackOrder.SHUFFLE)
				p.shuffle();
			return p;
		}

		/** A string value, or null when absent (put(key, null) leaves the key out). */
		private static String string(JSONObject json, String key) throws JSONException {
			return json.isNull(key) ? null : json.getString(key);
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isFailed() {
			return state == State.FAILED;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		/** @return the playlist loaded, or the one given to the constructor */
		public Playlist getPlaylist(Context ctx) {
			// null when nothing was loaded and no playlist was given to the constructor.
			return playlist;
		}
	}
}
