/*
 * Checks three parts used by the podcast and radio screens. The Shoutcast status-page parser is
 * tested on raw strings. `SetRingtoneService` is started with intents, and its outcome is read
 * from the local broadcasts it sends. `RemoteMetadataTask` reads track tags through Robolectric's
 * shadow `MediaMetadataRetriever`, with results collected by the `tags` helper.
 */
package com.mivorio.dev137436.app239225;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The track-info and ringtone parts the podcast and radio screens use. */
@RunWith(RobolectricTestRunner.class)
public class PodcastPartsTest {
    /**
     * The ringtone service's extra keys and result actions are this prefix plus a suffix.
     */
    private static final String RINGTONE = "com.mivorio.dev137436.app239225.SetRingtoneService.";

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    /** The page as servers send it; reading it from the server is RadioScreenTest's station info. */
    @Test
    public void streamStatusPageIsParsed() {
        // Seven comma-separated fields: six numbers, then the song title, which keeps its own
        // commas. In `describe`'s order this gives current 3, status 1, peak 5, max 100, unique 2,
        // bitrate 128.
        assertEquals("3 1 5 100 2 128 Artist, Song, Live",
                describe(ShoutcastInfo.parse("<HTML><BODY>3,1,5,100,2,128,Artist, Song, Live</BODY></HTML>")));
        // Fewer than seven fields, or fields that are not numbers, give null.
        assertNull("too few fields", ShoutcastInfo.parse("<body>3,1,5</body>"));
        assertNull("not numbers", ShoutcastInfo.parse("<body>a,b,c,d,e,f,g</body>"));
    }

    @Test
    public void setRingtoneServiceMakesAnEpisodeTheNotificationSound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The receiver is registered before the service starts, so no result broadcast can be
        // missed.
        List<String> results = PodcastScreenTest.record(RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR");
        AudioItem item = new AudioItem("http://localhost:8089/audio/episode1.mp3", AudioItem.Type.REMOTE_FILE, "Episode 1", null);
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(RINGTONE + "AUDIO_ITEM", item)
                .putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
        AppHost.await("ringtone set", () -> !results.isEmpty());
        assertEquals(RINGTONE + "RINGTONE_SET", results.get(0));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // Counts the bytes of the sound that the default notification URI now opens, one `read` at
        // a time.
        int size = 0;
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            while (in.read() >= 0) {
                size++;
            }
        }
        assertEquals(6585, size);

        item.url = "http://localhost:8089/audio/missing.mp3";
        // The same item now points at a missing file and carries no ringtone type; the second
        // broadcast must be ERROR.
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(RINGTONE + "AUDIO_ITEM", item));
        AppHost.await("error", () -> results.size() == 2);
        assertEquals(RINGTONE + "ERROR", results.get(1));
    }

    @Test
    public void trackTagsAreReadFromTheUrlAndAnUnreadableTrackGivesNone() {
        String url = "http://localhost:8089/audio/episode2.mp3";
        // Tags are registered for this exact URL string, and the task looks them up by it.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Again");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
        AudioMetadata tags = tags(url);
        // The album was not set and comes back empty, not as "null".
        assertEquals("Again|Mivorio||2025", tags.getTitle() + "|" + tags.getArtist() + "|" + tags.getAlbum() + "|" + tags.getYear());
        String broken = "http://localhost:8089/audio/broken.mp3";
        // The shadow throws for this data source, and the task must then deliver null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("unreadable"));
        assertNull(tags(broken));
    }

    private static AudioMetadata tags(String url) {
        // The callback adds to this list, so the first entry is the task's single result, null
        // included.
        List<AudioMetadata> result = new ArrayList<>();
        new RemoteMetadataTask(result::add).execute(url);
        AppHost.await("tags", () -> !result.isEmpty());
        return result.get(0);
    }

    private static String describe(ShoutcastInfo info) {
        return info.currentListeners + " " + info.serverStatus + " " + info.peakListeners + " " + info.maxListeners
                + " " + info.uniqueListeners + " " + info.bitrate + " " + info.getSongTitle();
    }
}
