/*
 * Checks the small helpers the screens rely on, one area per test: date storage and parsing, time
 * formatting, BlinkHelper's repeat schedule on the main looper, screen titles, parent
 * reachability, storage and network checks for downloads, toolbar theme colours and the news
 * grid's span count. Robolectric supplies the activities, package manager, environment and
 * connectivity shadows. Several tests change that state, such as external storage, network,
 * qualifiers and registered activities, before asserting.
 */
package com.mivorio.dev137436.app239225;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the shell helpers that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ShellHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void datesStoreSortableAndParseFeedForms() {
        // The stored form reads back as now, and sorts as text in time order (RSS last_update >= ?).
        String now = DateHelper.getCurrentDate();
        assertTrue(Math.abs(DateHelper.parse(now).getTime() - System.currentTimeMillis()) < 5000);
        // Swapping the leading four digits for 1999 works only because the stored form starts with
        // the year.
        String earlier = DateHelper.getCurrentDate().replaceFirst("^\\d{4}", "1999");
        assertTrue(DateHelper.parse(earlier).before(DateHelper.parse(now)));
        // Plain string comparison agrees with the parsed time order, which is what lets stored
        // dates be compared as text.
        assertTrue(earlier.compareTo(now) < 0);

        long jan6 = 1736155800000L; // 2025-01-06 09:30:00 UTC
        // RFC 822 style with a numeric offset or GMT, and ISO 8601 with an offset or Z, all parse
        // to the same instant.
        assertEquals(jan6, DateHelper.parse("Mon, 06 Jan 2025 09:30:00 +0000").getTime());
        assertEquals(jan6, DateHelper.parse("Mon, 06 Jan 2025 09:30:00 GMT").getTime());
        assertEquals(jan6, DateHelper.parse("2025-01-06T11:30:00+02:00").getTime());
        assertEquals(jan6, DateHelper.parse("2025-01-06T09:30:00Z").getTime());
        // A bare year is accepted as well.
        assertEquals(1420070400000L, DateHelper.parse("2015").getTime());
        assertNull(DateHelper.parse("soon"));
        // Trailing text makes the whole date fail rather than being ignored, and unparsable or
        // null input gives null instead of throwing.
        assertNull(DateHelper.parse("Mon, 06 Jan 2025 09:30:00 +0000 junk"));
        assertNull(DateHelper.parse(null));

        // 300000 ms before the reference date is exactly five minutes.
        assertEquals("5 minutes ago", DateHelper.formatRelativeDate(new Date(jan6 - 300000), new Date(jan6)));
    }

    @Test
    public void timesAreMinutesAndPaddedSeconds() {
        assertEquals("0:00", FormatUtils.formatTime(0));
        // formatTime takes milliseconds and drops the fraction, so 65999 ms is 65 s, shown as 1:05
        // with the seconds padded to two digits.
        assertEquals("1:05", FormatUtils.formatTime(65999));
        // 3700000 ms is 3700 s, and minutes are not carried into hours, giving 61:40.
        assertEquals("61:40", FormatUtils.formatTime(3700000));
        // formatDuration takes seconds, so 65 gives the same 1:05. The progress check below
        // expects the byte count 6 << 30 scaled down by 1024 to 6 << 20.
        assertEquals("1:05", FormatUtils.formatDuration(65));
        // A 6 GiB download still fits a ProgressBar's int.
        assertEquals(6 << 20, FormatUtils.toProgressValue(6L << 30));
    }

    @Test
    public void blinkRepeatsOnceWhateverTheStartsAndStopsForGood() {
        int[] runs = {0};
        BlinkHelper blink = new BlinkHelper(() -> runs[0]++);
        // Stopping before any start has no effect.
        blink.stop();
        blink.start();
        // A second start while running counts as one: the callback runs twice in the first second
        // of looper time.
        blink.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, runs[0]);
        blink.stop();
        // After stop, no further runs occur during two seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2, runs[0]);
        // A later start runs the callback again, once within 500 ms.
        blink.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(3, runs[0]);
    }

    @Test
    public void titlesComeFromTheScreenListWithFallbacks() {
        Podcast7038 podcast = Robolectric.buildActivity(Podcast7038.class).get();
        // Podcast7038 sits at index 1, and its title comes from its own string resource.
        int index = TitleResolver.resolveTitleIndex(podcast);
        assertEquals(1, index);
        assertEquals(app.getString(R.string.Podcast7038_activity_title), TitleResolver.resolveTitle(app, index));
        // A context that is not a listed screen gets -1, and -1 falls back to the app name.
        assertEquals(-1, TitleResolver.resolveTitleIndex(app));
        assertEquals(app.getString(R.string.app_name), TitleResolver.resolveTitle(app, -1));
        PodcastPreferences other = Robolectric.buildActivity(PodcastPreferences.class).get();
        // For PodcastPreferences, index 3 yields the preferences menu title.
        assertEquals(app.getString(R.string.options_menu_preferences), TitleResolver.resolveTitle(other, 3));
    }

    @Test
    public void parentsReachableOnlyWhenAllDeclared() {
        Podcast7038_Episode episode = Robolectric.buildActivity(Podcast7038_Episode.class).get();
        // With every parent registered with the package manager, the episode screen's chain checks
        // out for the "material" variant.
        assertTrue(new MivorioActivity.ParentChecker().isReachable(episode, "material"));
        // Radio84795 is on that chain, so dropping it from the package manager makes the whole
        // check fail.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, Radio84795.class));
        assertFalse(new MivorioActivity.ParentChecker().isReachable(episode, "material"));
    }

    @Test
    public void downloadsNeedMountedStorageAndNetwork() {
        // The test environment's default storage state is not mounted, so both checks start false.
        assertFalse(StorageHelper.isStorageAvailable());
        assertFalse(StorageHelper.isAutoDownloadEnabled());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(StorageHelper.isStorageAvailable());
        assertTrue(StorageHelper.isAutoDownloadEnabled());
        // A null active network means offline, and auto download then turns off even though
        // storage is mounted.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(Connectivity.isOnline());
        assertFalse(StorageHelper.isAutoDownloadEnabled());
    }

    @Test
    public void toolbarThemeGivesLightTexts() {
        Context screen = Robolectric.buildActivity(Radio84795.class).get();
        int theme = ThemeUtils.getThemeResId(screen, R.attr.toolbar_theme);
        assertEquals(R.style.Mivorio_ToolbarTheme, theme);
        Context toolbar = ThemeUtils.wrapTheme(screen, theme);
        // The toolbar theme's primary text is light, with red above 200. Its secondary text is
        // resolved from the theme rather than falling back to blue.
        assertTrue(Color.red(ThemeUtils.getTextColor(toolbar)) > 200);
        int secondary = ThemeUtils.getSecondaryTextColor(toolbar, Color.BLUE);
        assertTrue(secondary != Color.BLUE && Color.red(secondary) > 150);
    }

    @Test
    public void newsGridSpansFollowScreenWidthWithinBounds() {
        assertEquals(4, spans()); // 320 dp portrait: one natural column, raised to the minimum
        // Landscape, 1400 dp wide by 800 dp high; the qualifiers apply to activities built
        // afterwards.
        RuntimeEnvironment.setQualifiers("w1400dp-h800dp-land");
        assertEquals(5, spans()); // seven natural columns, cut to the landscape maximum
        // The grid screen adds exactly one item decoration.
        RecyclerView list = Robolectric.buildActivity(Rss83047.class).setup().get().findViewById(R.id.recycler);
        assertEquals(1, list.getItemDecorationCount());
        ((ViewGroup) list.getParent()).removeView(list);
        // Detaching the list from its parent clears its adapter.
        assertNull(list.getAdapter());
    }

    private static int spans() {
        // A new activity is built on each call, so the span count follows the qualifiers in force
        // at that moment.
        RecyclerView list = Robolectric.buildActivity(Rss83047.class).setup().get().findViewById(R.id.recycler);
        return ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
    }
}
