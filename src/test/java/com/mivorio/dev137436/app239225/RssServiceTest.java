/*
 * Tests RssService end to end under Robolectric. Each test sets the body that a local HttpServer
 * returns, starts the service through run with the extras a refresh passes, and waits for its two
 * broadcasts. It then reads the stored items back through the content provider. The handler
 * answers every path with the current feed. Channel ids 1 and 2 keep runs with different options
 * apart, and each channel's refresh date is read from the DATES preferences under the channel id
 * as a string key.
 */
package com.mivorio.dev137436.app239225;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** RssService's rules, against a feed server of the test's own whose feed each test sets. */
@RunWith(RobolectricTestRunner.class)
public class RssServiceTest {
    /**
     * Format string for an RSS 2.0 channel; the %s takes the item elements built by item.
     */
    private static final String RSS = "<?xml version='1.0'?><rss version='2.0'><channel><title>T</title>%s</channel></rss>";
    private static final String DATES = "com.mivorio.dev137436.app239225.RssRefreshDates";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Volatile because the handler reads it on the server's own thread while the test thread
     * writes it before each run.
     */
    private volatile String feed;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so url has to be built from getAddress after
        // the bind.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The body is read at request time, so changing feed between runs changes what the
            // next refresh downloads without restarting the server.
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/feed";
    }

    @After
    public void tearDown() {
        // A zero delay stops the server at once, and setUp starts a new one on a new port for each
        // test.
        server.stop(0);
    }

    @Test
    public void atomEntriesAreStoredWithMediaLinksOnlyWithMediaSupport() {
        feed = "<?xml version='1.0'?><feed xmlns='http://www.w3.org/2005/Atom' xmlns:media='http://search.yahoo.com/mrss/'>"
                + "<title>Feed</title><updated>2025-03-01T00:00:00Z</updated>"
                + "<entry><title>One</title><link rel='alternate' href='http://x/1'/>"
                + "<link rel='enclosure' type='audio/mpeg' href='http://x/1.mp3'/>"
                + "<published>2025-01-01T03:04:05+01:00</published><updated>2025-02-01T00:00:00Z</updated>"
                + "<summary>Short</summary><content type='html'>&lt;p&gt;Long&lt;/p&gt;</content>"
                + "<media:thumbnail url='http://x/1.jpg'/></entry>"
                + "<entry><title>Two</title><link href='http://x/2'/><updated>2025-01-05T00:00:00Z</updated>"
                + "<link rel='enclosure' type='image/png' href='http://x/2.png'/>"
                + "<source><title>Copied from</title><link href='http://y/'/><updated>2020-01-01T00:00:00Z</updated></source></entry></feed>";
        // The same feed goes into two channels, the first with media support and the second
        // without, so their columns can be compared.
        run(1, true, false);
        run(2, false, false);
        assertEquals("[Two, One]", items(1, "title"));
        assertEquals("[http://x/2, http://x/1]", items(1, "link"));
        // Entry One has both published and updated, and the stored date is its published time:
        // 03:04:05 at +01:00 is 02:04:05 UTC. Entry Two has only updated, and the 2020 date in its
        // source element is not used.
        assertEquals("[2025-01-05T00:00:00.000Z, 2025-01-01T02:04:05.000Z]", items(1, "pubdate"));
        assertEquals("[null, Short]", items(1, "summary"));
        assertEquals("[null, <p>Long</p>]", items(1, "content"));
        // Two has no thumbnail element, so its image enclosure fills the thumb, while One's
        // media:thumbnail is used rather than its audio enclosure.
        assertEquals("[http://x/2.png, http://x/1.jpg]", items(1, "thumb"));
        assertEquals("[http://x/2.png, http://x/1.mp3]", items(1, "media_link"));
        // Channel 2, without media support, keeps the same thumbnails but stores no media links.
        assertEquals("[http://x/2.png, http://x/1.jpg]", items(2, "thumb"));
        assertEquals("[null, null]", items(2, "media_link"));
    }

    @Test
    public void refreshUpdatesItemsInPlaceRemovesOthersOnlyWhenAskedAndStampsTheDate() {
        feed = String.format(RSS, item("A", "http://x/a") + item("B", "http://x/b") + item("Note", "") + item("Notice", ""));
        run(1, false, false);
        String first = app.getSharedPreferences(DATES, Context.MODE_PRIVATE).getString("1", null);
        // Every item written by the run carries the same date string that the run stamps into the
        // preferences.
        assertEquals("[" + first + ", " + first + ", " + first + ", " + first + "]", items(1, "last_update"));

        // A keeps its link under a new title, B is gone from the feed, the two linkless items come
        // back unchanged and C is new.
        feed = String.format(RSS, item("A again", "http://x/a") + item("Note", "") + item("Notice", "") + item("C", "http://x/c"));
        run(1, false, false);
        // A is updated in place rather than added again, and B stays because removal was not asked
        // for. The linkless items are not duplicated, and C is appended.
        assertEquals("[A again, B, Note, Notice, C]", items(1, "title"));

        run(1, false, true);
        // With removal on, B, the only stored item missing from the feed, is dropped.
        assertEquals("[A again, Note, Notice, C]", items(1, "title"));
        String last = app.getSharedPreferences(DATES, Context.MODE_PRIVATE).getString("1", null);
        // The remaining items are all restamped with the new refresh date.
        assertEquals("[" + last + ", " + last + ", " + last + ", " + last + "]", items(1, "last_update"));
    }

    @Test
    public void aBrokenFeedStoresNothingAndStillEndsTheRefresh() {
        // Truncated XML, so parsing fails partway through an item.
        feed = "<rss version='2.0'><channel><item><title>Cut off";
        run(1, false, true);
        assertEquals("[]", items(1, "title"));
        // A failed refresh stores no date for the channel.
        assertNull(app.getSharedPreferences(DATES, Context.MODE_PRIVATE).getString("1", null));
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Each broadcast is reduced to "ACTION sameUrl STARTING" so the pair can be checked as
            // one string.
            sent.add(intent.getAction().replace("com.mivorio.dev137436.app239225.intent.action.", "")
                    + " " + intent.getStringExtra("URL").equals(url) + " " + intent.getExtras().get("STARTING"));
        }
        // The start broadcast carries no STARTING extra at all and the end broadcast carries
        // false. Both name the refreshed URL, and the end one is sent even though parsing failed.
        assertEquals("[FEED_STARTING true null, FEED_PROCESSED true false]", sent.toString());
    }

    /** Runs the service with the extras RSSActivityBase.refreshFeed gives it, until it sends its two broadcasts. */
    private void run(long channelId, boolean mediaSupport, boolean removeItemsNotInFeed) {
        Intent intent = new Intent(app, RssService.class).putExtra("URL", url).putExtra("CHANNEL_ID", channelId)
                .putExtra("MEDIA_SUPPORT", mediaSupport).putExtra("REMOVE_ITEMS_NOT_IN_FEED", removeItemsNotInFeed);
        // Broadcasts from earlier runs stay recorded, so the wait below adds two to the count
        // taken here.
        int sent = shadowOf(app).getBroadcastIntents().size();
        ServiceController<RssService> service = Robolectric.buildService(RssService.class, intent).create().startCommand(0, 1);
        // Returns only after this run's start and end broadcasts, so everything the assertions
        // read has been written.
        AppHost.await("refresh end", () -> shadowOf(app).getBroadcastIntents().size() == sent + 2);
        // Ends this service before the next run builds a new one.
        service.destroy();
    }

    private static String item(String title, String link) {
        return "<item><title>" + title + "</title><link>" + link + "</link></item>";
    }

    /** The column of a channel's items, in the screens' order (the provider's default). */
    private String items(long channelId, String column) {
        // A null sort order leaves the order to the provider; column turns one column of the
        // cursor into a list string such as "[Two, One]", with null values shown as null.
        return FeedProviderTest.column(app.getContentResolver().query(FeedContract.ItemColumns.CONTENT_URI, null,
                "channel_id = ?", new String[] {Long.toString(channelId)}, null), column);
    }
}
