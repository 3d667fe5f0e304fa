package com.mivorio.dev137436.app239225;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * An ordered list of audio items with a current index and repeat, shuffle and order modes. Lists
 * come from the parallel string-arrays {@code <Screen>_track_files / _titles / _descriptions /
 * _types}, where each type word names what the entry is: "stream" (a live stream), "file" (an audio
 * file, remote or local), "asset" (a file in the app's assets), "feed" (a podcast RSS feed whose
 * enclosures become file items) or "stream_feed" (an RSS feed whose enclosures are live streams).
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Whether the screen keeps the list in the given order or leaves the order to its source. */
    public enum OrderMode { MANUAL, AUTOMATIC }

    /** Why the list moves on: a user's request, or the end of the current item. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    static final String TYPE_STREAM = "stream", TYPE_ASSET = "asset", TYPE_FEED = "feed", TYPE_STREAM_FEED = "stream_feed";
    private static final String PACKAGE = Playlist.class.getName().substring(0, Playlist.class.getName().lastIndexOf('.'));
    private static final Object LOCK = new Object();

    public String id, title, artist, author, artworkUrl, category, summary, link, folder, ownerClassName;
    public String packageName = PACKAGE;
    public AudioService.State state = AudioService.State.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public OrderMode orderMode = OrderMode.MANUAL;
    /** When the items were put together (epoch ms); saving the list again keeps it. */
    long timestamp;
    private final List<AudioItem> items = new ArrayList<>();
    private final Set<Integer> shufflePlayed = new HashSet<>();
    private final Random random = new Random();
    private int currentIndex = -1;

    /** True when an entry of the arrays is a feed that must be fetched to give its items. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes), files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (isFeed(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean isFeed(String type) {
        return TYPE_FEED.equals(type.trim()) || TYPE_STREAM_FEED.equals(type.trim());
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The item's url, which is also its key in the audio cache. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        synchronized (LOCK) {
            return currentIndex;
        }
    }

    public void setCurrentIndex(int index) {
        synchronized (LOCK) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /** Same list id; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameObject(Playlist other) {
        return this == other;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the current index on by the shuffle mode. At the end of an item (AUTOMATIC) ONE_TRACK
     * stays on it, and OFF stops after the last item (or once shuffle has played every item), in
     * which case this returns false; ALL_TRACKS and a user's request wrap around.
     */
    public boolean moveToNext(AdvanceReason reason) {
        synchronized (LOCK) {
            int n = items.size();
            boolean stopAtEnd = reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.OFF;
            if (n == 0) {
                return false;
            }
            if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
                return true;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (isValidIndex(currentIndex)) {
                    shufflePlayed.add(currentIndex);
                }
                if (shufflePlayed.size() >= n) {
                    shufflePlayed.clear();
                    if (stopAtEnd) {
                        return false;
                    }
                    if (n > 1) {
                        shufflePlayed.add(currentIndex);
                    }
                }
                List<Integer> left = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    if (!shufflePlayed.contains(i)) {
                        left.add(i);
                    }
                }
                currentIndex = left.get(random.nextInt(left.size()));
            } else if (currentIndex + 1 < n) {
                currentIndex++;
            } else if (stopAtEnd) {
                return false;
            } else {
                currentIndex = 0;
            }
            return true;
        }
    }

    /** Moves the current index back one item, wrapping to the last; false for an empty list. */
    public boolean moveToPrevious() {
        synchronized (LOCK) {
            if (items.isEmpty()) {
                return false;
            }
            currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
            return true;
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("title", item.title).put("artist", item.artist).put("album", item.album)
                    .put("date", item.date).put("url", item.url).put("description", item.description)
                    .put("type", item.type.name()).put("duration", item.duration));
        }
        return new JSONObject().put("timestamp", timestamp).put("id", id).put("title", title).put("artist", artist)
                .put("author", author).put("artworkUrl", artworkUrl).put("category", category).put("summary", summary)
                .put("link", link).put("folder", folder).put("ownerClassName", ownerClassName)
                .put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name())
                .put("orderMode", orderMode.name()).put("currentIndex", getCurrentIndex()).put("items", array);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist p = new Playlist();
        p.timestamp = json.getLong("timestamp");
        p.id = json.optString("id", null);
        p.title = json.optString("title", null);
        p.artist = json.optString("artist", null);
        p.author = json.optString("author", null);
        p.artworkUrl = json.optString("artworkUrl", null);
        p.category = json.optString("category", null);
        p.summary = json.optString("summary", null);
        p.link = json.optString("link", null);
        p.folder = json.optString("folder", null);
        p.ownerClassName = json.optString("ownerClassName", null);
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        p.orderMode = OrderMode.valueOf(json.getString("orderMode"));
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            AudioItem item = new AudioItem(o.optString("url", null), AudioItem.Type.valueOf(o.getString("type")),
                    o.optString("title", null), o.optString("description", null));
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.date = o.optString("date", null);
            item.duration = o.optInt("duration");
            p.items.add(item);
        }
        p.currentIndex = json.optInt("currentIndex", -1);
        return p;
    }

    /**
     * Builds a list from the resource arrays or from a manager's seed. addTracks blocks on the
     * network for feed entries and may be cancelled from another thread; a feed that cannot be
     * fetched or parsed fails the whole expansion, and build() then returns null.
     */
    public static class PlaylistExpander {

        public String name, ownerClassName, artist, author, artworkUrl, category, summary, link;
        public OrderMode orderMode = OrderMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final String title, packageName;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistStore.StoreState state = PlaylistStore.StoreState.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            title = null;
            packageName = context.getPackageName();
        }

        public PlaylistExpander(String id, String title) {
            name = id;
            this.title = title;
            packageName = PACKAGE;
        }

        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        /** Adds one item per entry; a feed entry is fetched here and adds the feed's episodes. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            moveState(PlaylistStore.StoreState.PENDING, PlaylistStore.StoreState.RUNNING);
            moveState(PlaylistStore.StoreState.FINISHED, PlaylistStore.StoreState.RUNNING);
            for (int i = 0; i < files.length && state == PlaylistStore.StoreState.RUNNING; i++) {
                String type = i < types.length ? types[i].trim() : "";
                String itemTitle = i < titles.length ? titles[i] : null;
                if (isFeed(type)) {
                    try {
                        readFeed(files[i], TYPE_FEED.equals(type) ? AudioItem.Type.REMOTE_FILE : AudioItem.Type.LIVE_STREAM, itemTitle);
                    } catch (IOException | XmlPullParserException e) {
                        moveState(PlaylistStore.StoreState.RUNNING, PlaylistStore.StoreState.ERROR);
                    }
                } else {
                    items.add(new AudioItem(files[i], TYPE_STREAM.equals(type) ? AudioItem.Type.LIVE_STREAM
                            : TYPE_ASSET.equals(type) ? AudioItem.Type.ASSET_FILE : AudioItem.Type.REMOTE_FILE,
                            itemTitle, i < descriptions.length ? descriptions[i] : null));
                }
            }
            moveState(PlaylistStore.StoreState.RUNNING, PlaylistStore.StoreState.FINISHED);
            return this;
        }

        private void readFeed(String url, AudioItem.Type type, String feedTitle) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            try {
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + c.getResponseCode());
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(c.getInputStream(), null);
                List<AudioItem> episodes = new ArrayList<>();
                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String tag = parser.getPrefix() == null ? parser.getName() : parser.getPrefix() + ":" + parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        item = new AudioItem(null, type, null, null);
                        item.album = feedTitle;
                    } else if (event == XmlPullParser.START_TAG && item != null) {
                        if ("enclosure".equals(tag)) {
                            item.url = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag)) {
                            item.title = parser.nextText();
                        } else if ("description".equals(tag)) {
                            String text = parser.nextText();
                            item.description = text.trim().isEmpty() ? null : text;
                        } else if ("pubDate".equals(tag)) {
                            item.date = parser.nextText();
                        } else if ("itunes:duration".equals(tag)) {
                            item.duration = parseDuration(parser.nextText());
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && item != null) {
                        if (item.url != null) {
                            episodes.add(item);
                        }
                        item = null;
                    }
                }
                items.addAll(episodes);
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /** Seconds from "ss", "mm:ss" or "hh:mm:ss"; 0 when unreadable. */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        private synchronized void moveState(PlaylistStore.StoreState from, PlaylistStore.StoreState to) {
            if (state == from) {
                state = to;
            }
        }

        public boolean isRunning() {
            return state == PlaylistStore.StoreState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistStore.StoreState.PENDING;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.StoreState.CANCELLED;
        }

        /** Stops the expansion from any thread; a fetch in progress is aborted. */
        public synchronized void cancel() {
            state = PlaylistStore.StoreState.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        /** The list, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (state == PlaylistStore.StoreState.ERROR || state == PlaylistStore.StoreState.CANCELLED) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = name;
            p.title = title;
            p.packageName = packageName;
            p.ownerClassName = ownerClassName;
            p.artist = artist;
            p.author = author;
            p.artworkUrl = artworkUrl;
            p.category = category;
            p.summary = summary;
            p.link = link;
            p.orderMode = orderMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.items.addAll(items);
            p.timestamp = System.currentTimeMillis();
            return p;
        }
    }

    /** Reads and writes a list as JSON in the app's files, with the time the list was expanded. */
    public static class PlaylistStore {
        public enum StoreState { PENDING, RUNNING, FINISHED, ERROR, CANCELLED }

        public volatile StoreState state = StoreState.PENDING;
        /** The time the stored list was expanded (epoch ms). */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the list; a missing file throws FileNotFoundException. */
        public void read(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1 && state == StoreState.RUNNING; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (state == StoreState.RUNNING) {
                    Playlist p = fromJson(new JSONObject(out.toString("UTF-8")));
                    playlist = p;
                    timestamp = p.timestamp;
                    state = StoreState.FINISHED;
                }
            } catch (IOException | JSONException e) {
                state = StoreState.ERROR;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** Writes the list, keeping the time it was expanded (now, for a list that has none). */
        public void write(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                if (playlist.timestamp == 0) {
                    playlist.timestamp = System.currentTimeMillis();
                }
                timestamp = playlist.timestamp;
                out.write(playlist.toJson().toString().getBytes("UTF-8"));
                state = StoreState.FINISHED;
            } catch (IOException | JSONException e) {
                state = StoreState.ERROR;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasError() {
            return state == StoreState.ERROR;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        /** The list read last, or null. */
        public Playlist createPlaylist(Context context) {
            if (playlist != null) {
                playlist.packageName = context.getPackageName();
            }
            return playlist;
        }
    }
}
