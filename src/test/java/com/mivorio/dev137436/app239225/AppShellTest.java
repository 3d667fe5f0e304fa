/*
 * Robolectric tests of app-wide behaviour: the Application's start and the rating prompt, the
 * session time recorded when a screen goes to the background, the podcast preferences reached from
 * the podcast menu, and Up from two detail screens. Each test first calls AppHost.start, so the
 * services and static state are new. Screens are built with ActivityController and driven through
 * clicks and menu items. An activity started by a screen is not run; the test reads its intent
 * from the shadow and, when it needs the next screen, builds that screen from the intent.
 */
package com.mivorio.dev137436.app239225;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.widget.ListView;
import android.widget.TextView;

import hotchemi.android.rate.AppRate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The app's start, the podcast preferences screen, Up from a detail screen. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    private MivorioApplication app;

    @Before
    public void setUp() throws Exception {
        // The host has to be reset before any screen is built, as AppHost.start requires.
        AppHost.start();
        app = (MivorioApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void appStartStoresRatingCountersAndListScreenShowsPrompt() throws Exception {
        // The rating library keeps the first test's Application: start this one as a fresh install.
        SharedPreferences rate = app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
        // commit writes synchronously, so the counters are empty before onCreate reads them.
        rate.edit().clear().commit();
        // Clearing AppRate's static singleton through reflection makes the library set itself up
        // again against this test's Application.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // Calling onCreate again runs the app's start once more on the cleared preferences, so a
        // launch count of 1 shows that exactly one launch was counted.
        app.onCreate();
        assertEquals(app, MivorioApplication.getAppContext());
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));
        assertTrue(rate.getLong("android_rate_install_date", 0) > 0);

        // Installed two days ago: a list screen shows the prompt with the app's text.
        rate.edit().putLong("android_rate_install_date", System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS).commit();
        // setup runs the screen through create, start and resume, so the prompt check happens
        // while it is shown.
        Robolectric.buildActivity(Rss83047.class).setup();
        assertEquals(app.getString(R.string.rate_popup_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void screenInForegroundThenBackgroundReachesSessionRecord() {
        SharedPreferences session = app.getSharedPreferences(SessionTracker.PREFS_NAME, Context.MODE_PRIVATE);
        ActivityController<PodcastPreferences> screen = Robolectric.buildActivity(PodcastPreferences.class).setup();
        // After setup a foreground start time has been stored, but no session length yet; -1 is
        // the default for a missing key.
        long since = session.getLong(SessionTracker.KEY_FOREGROUND_SINCE, 0);
        assertTrue(since > 0);
        assertEquals(-1, session.getLong(SessionTracker.KEY_LAST_SESSION_LENGTH, -1));
        // pause then stop sends the screen to the background, which records the session.
        screen.pause().stop();
        long length = session.getLong(SessionTracker.KEY_LAST_SESSION_LENGTH, -1);
        // The length must lie between 0 and the wall time since the start: if since is 1000 and
        // the time now is 1500, the length must be between 0 and 500.
        assertTrue(length >= 0 && length <= System.currentTimeMillis() - since);
    }

    @Test
    public void preferencesOpenFromPodcastMenuShowAndStorePlayMode() {
        // Before anything is chosen, the default play mode is STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(app));
        Podcast7038 podcast = Robolectric.buildActivity(Podcast7038.class).setup().get();
        // Pending main-thread work is run first, so the toolbar menu is in place before the item
        // is looked up.
        idleMainLooper();
        podcast.onOptionsItemSelected(((Toolbar) podcast.findViewById(R.id.toolbar)).getMenu().findItem(R.id.preferences));
        Intent intent = shadowOf(podcast).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());

        // The preferences screen is built from the intent the menu item started, so it gets any
        // extras that intent carries.
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        idleMainLooper();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        // The test takes row 0 of the preference list to be the play-mode preference.
        RecyclerView rows = fragment.getListView();
        assertEquals("Stream", summary(rows));

        // Clicking the row opens the list dialog of choices.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        idleMainLooper();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is the second choice, which the next assertion expects to read "Download and
        // play".
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        idleMainLooper();
        assertEquals("Download and play", summary(rows));
        // The mode is read back through the podcast screen's context, not the preferences
        // screen's.
        assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(podcast));
    }

    @Test
    public void upFromEpisodeReturnsToPodcastList() {
        // The list's first row must start the detail screen, and Up from that screen must start
        // the list again.
        Intent up = pressUp(Podcast7038_Episode.class, openFirstRow(Podcast7038.class));
        assertEquals(Podcast7038.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP must be set on the Up intent, so the existing list screen is reused instead of
        // stacked.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void upFromNewsItemReturnsToNewsList() {
        Intent up = pressUp(RSSClassicContentActivity.class, openFirstRow(Rss83047.class));
        assertEquals(Rss83047.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** Opens a list screen, clicks its first row and returns the intent of the screen it starts. */
    private static Intent openFirstRow(Class<? extends Activity> listScreen) {
        Activity list = Robolectric.buildActivity(listScreen).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler);
        // Rows arrive from the stub server after setup, so the test waits until row 0 has been
        // bound.
        AppHost.await("rows", () -> rows.findViewHolderForAdapterPosition(0) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Robolectric does not launch the started activity; it only records its intent.
        return shadowOf(list).getNextStartedActivity();
    }

    /** Opens a detail screen, checks it offers Up, presses Up and returns the intent it starts. */
    private static Intent pressUp(Class<? extends AppCompatActivity> detailScreen, Intent intent) {
        assertEquals(detailScreen.getName(), intent.getComponent().getClassName());
        AppCompatActivity detail = Robolectric.buildActivity(detailScreen, intent).setup().get();
        // The display flags must include DISPLAY_HOME_AS_UP, which shows the Up arrow.
        assertTrue((detail.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // A menu item with android.R.id.home is what the action bar's Up button delivers.
        detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        return shadowOf(detail).getNextStartedActivity();
    }

    private static String summary(RecyclerView rows) {
        // The main looper is idled so that a rebind after a change reaches the summary view before
        // it is read.
        idleMainLooper();
        return ((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(android.R.id.summary)).getText().toString();
    }
}
