/*
 * Holds a page's tracks with the current index, a stored play order and the repeat and shuffle
 * modes, and moves through them with next and previous. PlaylistBuilder makes a Playlist either
 * straight from a page's resource arrays or by fetching each M3U/PLS entry over HTTP and splicing
 * in its tracks. The builder tracks its progress in a volatile LoadState so another thread can
 * cancel it. PlaylistStore writes a Playlist to a private JSON file and reads it back, rebuilding
 * the items, the order and the current index.
 */
package com.mivorio.dev614087.app1003296;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A page's tracks with the current index, the play order and the repeat/shuffle modes.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum ExpandMode { AUTOMATIC }

	public enum AdvanceReason { MANUAL, AUTOMATIC }

	public final String id;
	/** The asset sub-folder of the page's tracks. */
	public final String folder;
	public final String ownerClassName;
	public final ExpandMode expandMode;
	/** When the content was built or expanded. */
	public final long timestamp;
	/**
	 * Volatile: a write from one thread is visible to reads on others, such as playOrder, next and
	 * save.
	 */
	public volatile RepeatMode repeatMode;
	public volatile ShuffleMode shuffleMode;
	public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	private final List<AudioItem> items;
	/** The play order: item indexes. */
	private int[] order;
	/**
	 * -1 until a track is chosen; isValidIndex then fails, so getCurrentItem returns null, and
	 * next starts at the first track of the play order.
	 */
	private int currentIndex = -1;

	private Playlist(String id, String folder, String ownerClassName, ExpandMode expandMode, ShuffleMode shuffleMode,
			RepeatMode repeatMode, long timestamp, List<AudioItem> items) {
		this.id = id;
		this.folder = folder;
		this.ownerClassName = ownerClassName;
		this.expandMode = expandMode;
		this.shuffleMode = shuffleMode;
		this.repeatMode = repeatMode;
		this.timestamp = timestamp;
		this.items = items;
		// Starts as the identity order, e.g. 3 items give [0, 1, 2]; shuffle or load replaces it.
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	/** True if a page's arrays hold a playlist (M3U/PLS) entry that must be expanded over the network. */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesResId);
		String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < files.length; i++) {
			// at() yields "" for a missing type, so a short types array falls back to the
			// extension test in isPlaylistEntry.
			if (isPlaylistEntry(at(types, i), files[i])) {
				return true;
			}
		}
		return false;
	}

	static boolean isPlaylistEntry(String type, String file) {
		// A blank type is judged by extension alone, ignoring case: "Live.M3U" counts, "live.mp3"
		// does not.
		if (type.trim().length() == 0) {
			String lower = file.toLowerCase(Locale.US);
			return lower.endsWith(".m3u") || lower.endsWith(".pls");
		}
		// Otherwise the type name decides, as AudioItem.TrackType.parse maps it.
		return AudioItem.TrackType.parse(type, file) == AudioItem.TrackType.PLAYLIST;
	}

	static String at(String[] values, int index) {
		// Null arrays, arrays shorter than files and null entries all give "", so titles,
		// descriptions and types may be left out.
		return values != null && index < values.length && values[index] != null ? values[index] : "";
	}

	public static void ensureLoaded() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Returns the first match, so a uri listed twice resolves to its lower index.
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The cache key of a track: its uri, "" for none. */
	public String getTrackUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : "";
	}

	public boolean isSamePlaylist(Playlist other) {
		// Identity is the id alone; matches also compares the tracks.
		return other != null && id.equals(other.id);
	}

	/** Same id and the same tracks in the same order. */
	public boolean matches(Object other) {
		// Differing ids or sizes end the test before any track is compared; tracks are then
		// compared pairwise by position with AudioItem.areSame.
		if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other) || ((Playlist) other).size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areSame(items.get(i), ((Playlist) other).items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public boolean hasSameOrder(Playlist other) {
		// Compares the stored orders, even while shuffleMode is SEQUENTIAL and playOrder ignores
		// them.
		return other != null && Arrays.equals(order, other.order);
	}

	/** A new random play order starting with the current track. */
	public void shuffle() {
		List<Integer> shuffled = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			shuffled.add(i);
		}
		Collections.shuffle(shuffled);
		// With no current track the order stays fully random.
		if (isValidIndex(currentIndex)) {
			// Integer.valueOf makes this remove(Object), dropping the value currentIndex rather
			// than the element at that position. E.g. 4 items, current 2, shuffled [3, 2, 0, 1]
			// becomes [3, 0, 1] and then [2, 3, 0, 1].
			shuffled.remove(Integer.valueOf(currentIndex));
			shuffled.add(0, currentIndex);
		}
		int[] newOrder = new int[shuffled.size()];
		for (int i = 0; i < newOrder.length; i++) {
			newOrder[i] = shuffled.get(i);
		}
		order = newOrder;
	}

	private int[] playOrder() {
		// Only SHUFFLE uses the stored order; SEQUENTIAL builds a fresh identity order, leaving
		// the stored shuffle intact for when SHUFFLE is chosen again.
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			return order;
		}
		int[] sequential = new int[items.size()];
		for (int i = 0; i < sequential.length; i++) {
			sequential[i] = i;
		}
		return sequential;
	}

	/**
	 * -1 when index is not in the order, e.g. currentIndex -1, which next turns into position 0
	 * and previous into the last position.
	 */
	private static int positionOf(int[] order, int index) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/** Moves to the following track; after the last one only a manual move or ALL_TRACKS wraps to the first. */
	public boolean next(AdvanceReason reason) {
		int[] order = playOrder();
		if (order.length == 0) {
			return false;
		}
		int position = positionOf(order, currentIndex) + 1;
		if (position >= order.length) {
			// An automatic advance past the end stops unless repeating all tracks; ONE_TRACK is
			// handled like OFF here. E.g. order [2, 3, 0, 1] at index 1 gives position 4:
			// AUTOMATIC with OFF returns false and keeps index 1, MANUAL wraps to index 2.
			if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = order[position];
		return true;
	}

	/** Moves to the track before; from the first one to the last. */
	public boolean previous() {
		int[] order = playOrder();
		if (order.length == 0) {
			return false;
		}
		int position = positionOf(order, currentIndex) - 1;
		// E.g. order [2, 3, 0, 1] at index 2 gives position -1 and wraps to index 1; with no
		// current track the position is -2 and it also lands on the last.
		currentIndex = order[position < 0 ? order.length - 1 : position];
		return true;
	}

	/**
	 * Collects AudioItems and the modes, then build turns them into a Playlist; its state runs
	 * PENDING, RUNNING and then DONE or FAILED, or CANCELLED at any time through cancel.
	 */
	public static class PlaylistBuilder {
		public String name = "";
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName = "";
		private final String id;
		private final String packageName;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile so a cancel made on another thread is seen by the loops in addTracks and
		 * addEntries.
		 */
		private volatile PlaylistStore.LoadState state = PlaylistStore.LoadState.PENDING;

		public PlaylistBuilder(Context context) {
			// Without an id, build derives one from the package name and name, e.g.
			// "com.example:jazz".
			id = null;
			packageName = context.getPackageName();
		}

		public PlaylistBuilder(String id, String ownerClassName) {
			this.id = id;
			this.ownerClassName = ownerClassName;
			packageName = null;
		}

		/** One track per entry of the page's four arrays, unexpanded. */
		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] types = res.getStringArray(trackTypesResId);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.parse(at(types, i), files[i])));
			}
			return this;
		}

		/** The tracks of the arrays with each playlist (M3U/PLS) entry fetched and replaced by its entries; a failed fetch drops its entry and leaves the builder FAILED. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = PlaylistStore.LoadState.RUNNING;
			// Checks for cancel before each entry, so a cancelled build stops between fetches and
			// keeps the tracks added so far.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				if (isPlaylistEntry(at(trackTypes, i), files[i])) {
					try {
						addEntries(files[i], at(titles, i), at(descriptions, i));
					} catch (IOException e) {
						e.printStackTrace();
						// A cancel during the fetch keeps CANCELLED rather than FAILED; either way
						// the loop goes on to the next entry unless cancelled.
						if (!isCancelled()) {
							state = PlaylistStore.LoadState.FAILED;
						}
					}
				} else {
					items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
							AudioItem.TrackType.parse(at(trackTypes, i), files[i])));
				}
			}
			// Only a RUNNING builder becomes DONE, so FAILED and CANCELLED last until build.
			if (isRunning()) {
				state = PlaylistStore.LoadState.DONE;
			}
			return this;
		}

		private void addEntries(String url, String title, String description) throws IOException {
			List<String[]> entries = new ArrayList<>();
			// LinkedHashMap keeps PLS files in the order the file lists them; titles only need
			// lookup by number.
			Map<String, String> plsFiles = new LinkedHashMap<>();
			Map<String, String> plsTitles = new HashMap<>();
			boolean pls = false;
			String extinf = "";
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read time-outs, in milliseconds, turn a stalled server into an
			// IOException.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line;
				// Stops at the end of the body or on cancel, keeping the entries read so far.
				while ((line = reader.readLine()) != null && !isCancelled()) {
					line = line.trim();
					int equals = line.indexOf('=');
					String key = equals > 0 ? line.substring(0, equals).toLowerCase(Locale.US) : "";
					if (line.equalsIgnoreCase("[playlist]")) {
						pls = true;
					} else if (pls && key.startsWith("file")) {
						// The number after "file" is the map key: "file2" stores under "2", so its
						// Title2 line can be paired with it.
						plsFiles.put(key.substring(4), line.substring(equals + 1).trim());
					} else if (pls && key.startsWith("title")) {
						plsTitles.put(key.substring(5), line.substring(equals + 1).trim());
					} else if (!pls && line.startsWith("#EXTINF")) {
						// Keeps the text after the first comma, e.g. "#EXTINF:120,Song" gives
						// "Song", as the title of the next URL line.
						extinf = line.substring(line.indexOf(',') + 1).trim();
					} else if (!pls && line.length() > 0 && !line.startsWith("#")) {
						// Any other non-blank, non-comment M3U line is a track URL; the pending
						// EXTINF title is used once, then cleared.
						entries.add(new String[] { line, extinf });
						extinf = "";
					}
				}
			} finally {
				connection.disconnect();
			}
			// PLS tracks follow any M3U ones; a File line without a matching Title gets "".
			for (Map.Entry<String, String> file : plsFiles.entrySet()) {
				entries.add(new String[] { file.getValue(), plsTitles.containsKey(file.getKey()) ? plsTitles.get(file.getKey()) : "" });
			}
			for (String[] entry : entries) {
				// An empty entry title falls back to the title of the playlist entry itself; every
				// fetched track shares that entry's description.
				items.add(new AudioItem(entry[0], entry[1].length() > 0 ? entry[1] : title, description,
						isAudioFile(entry[0]) ? AudioItem.TrackType.FILE : AudioItem.TrackType.STREAM));
			}
		}

		private static boolean isAudioFile(String uri) {
			String path = uri.toLowerCase(Locale.US).replaceAll("[?#].*$", "");
			for (String extension : new String[] { ".mp3", ".ogg", ".oga", ".opus", ".m4a", ".aac", ".wav", ".flac" }) {
				if (path.endsWith(extension)) {
					return true;
				}
			}
			return false;
		}

		public void cancel() {
			state = PlaylistStore.LoadState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistStore.LoadState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistStore.LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistStore.LoadState.RUNNING;
		}

		/** The playlist, or null when cancelled; after a failed fetch it is dated 0, so that its saved copy counts as stale. */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			// Copies the items so tracks added to the builder later leave the built playlist
			// unchanged; the name also becomes the folder.
			return new Playlist(id != null ? id : packageName + ":" + name, name, ownerClassName, expandMode, shuffleMode, repeatMode,
					state == PlaylistStore.LoadState.FAILED ? 0 : System.currentTimeMillis(), new ArrayList<>(items));
		}
	}

	/** A playlist's file in internal storage, as plain JSON. */
	public static class PlaylistStore {
		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Public and volatile, so a caller may set CANCELLED from another thread to stop load;
		 * load and save themselves write only RUNNING, DONE or FAILED.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/**
		 * The date save writes and load reads back; the one-argument constructor copies the
		 * playlist's own.
		 */
		public long timestamp;
		private Playlist playlist;

		/**
		 * Holds no playlist until load succeeds, so createPlaylist returns null before then.
		 */
		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
			timestamp = playlist.timestamp;
		}

		public void load(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			try {
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					int count;
					// Reads 8192 bytes at a time and checks for cancel between reads.
					while ((count = in.read(buffer)) != -1 && !isCancelled()) {
						bytes.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				// A cancelled load returns with state CANCELLED and the held playlist unchanged.
				if (isCancelled()) {
					return;
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				JSONArray jsonItems = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < jsonItems.length(); i++) {
					JSONObject item = jsonItems.getJSONObject(i);
					// uri and type are required, title and description may be absent; a type name
					// TrackType does not know throws IllegalArgumentException, which is caught
					// below.
					AudioItem audioItem = new AudioItem(item.getString("uri"), item.optString("title"), item.optString("description"),
							AudioItem.TrackType.valueOf(item.getString("type")));
					// optString gives "" for a missing artist, album or year.
					audioItem.artist = item.optString("artist");
					audioItem.album = item.optString("album");
					audioItem.year = item.optString("year");
					items.add(audioItem);
				}
				timestamp = json.getLong("timestamp");
				Playlist loaded = new Playlist(json.getString("id"), json.optString("folder"), json.optString("ownerClassName"),
						ExpandMode.valueOf(json.getString("expandMode")), ShuffleMode.valueOf(json.getString("shuffleMode")),
						RepeatMode.valueOf(json.getString("repeatMode")), timestamp, items);
				JSONArray order = json.getJSONArray("order");
				// The order must hold one index per item, otherwise the file counts as unreadable.
				if (order.length() != items.size()) {
					throw new JSONException("order does not fit the items");
				}
				for (int i = 0; i < order.length(); i++) {
					loaded.order[i] = order.getInt(i);
				}
				// currentIndex is taken as written, -1 included.
				loaded.currentIndex = json.getInt("currentIndex");
				playlist = loaded;
				state = LoadState.DONE;
			} catch (FileNotFoundException e) {
				state = LoadState.FAILED;
				throw e;
			} catch (IOException | JSONException | IllegalArgumentException e) {
				state = LoadState.FAILED;
				throw new IOException("Unable to read " + filename, e);
			}
		}

		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Writes the store's timestamp rather than the playlist's, plus every item, the stored
		 * order and the current index, so load can rebuild the same Playlist.
		 */
		public void save(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			try {
				JSONArray jsonItems = new JSONArray();
				for (AudioItem item : playlist.items) {
					jsonItems.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
							.put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
				}
				JSONArray order = new JSONArray();
				for (int index : playlist.order) {
					order.put(index);
				}
				JSONObject json = new JSONObject().put("version", 1).put("id", playlist.id).put("folder", playlist.folder)
						.put("ownerClassName", playlist.ownerClassName).put("timestamp", timestamp)
						.put("expandMode", playlist.expandMode.name()).put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
						.put("order", order).put("items", jsonItems);
				// MODE_PRIVATE replaces any earlier file of that name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = LoadState.DONE;
			} catch (IOException | JSONException e) {
				state = LoadState.FAILED;
				throw new IOException("Unable to write " + filename, e);
			}
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}
	}
}
