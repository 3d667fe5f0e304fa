package com.mivorio.dev137436.app239225;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * The part of Android that Robolectric leaves to the test: one instance of each service, created
 * on first use, which both startService and bindService reach, as on a device. Playback goes
 * through Robolectric's MediaPlayer shadow, which takes any source as a one-minute track.
 */
final class AppHost {
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    private AppHost() {
    }

    /**
     * Starts the stub web server, mounts storage and makes the bound services reachable, with no
     * state left by an earlier test (as in a new process): no receiver in the static local broadcast
     * manager, no cache index, no playlist handed to a manager. Call before any screen starts.
     */
    static void start() throws Exception {
        StubServer.start();
        services.clear();
        for (Field field : new Field[]{LocalBroadcastManager.class.getDeclaredField("mInstance"),
                AudioCacheService.class.getDeclaredField("cacheMaps")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        Podcast7038_PlaylistManager.setLoadedPlaylist(null);
        Radio84795_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Application app = RuntimeEnvironment.getApplication();
        // The screens bind the cache with its START action and the player with any other intent.
        Intent cacheIntent = new Intent("com.mivorio.dev137436.app239225.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).get().onBind(cacheIntent));
        Intent playerIntent = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service(AudioService.class).get().onBind(playerIntent));
    }

    /** The one instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> ServiceController<T> service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (ServiceController<T>) controller;
    }

    /** Hands every intent the app passed to startService to its service, until none is left. */
    static void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper and the started services until the condition holds (background work runs meanwhile). */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            runServices();
            idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
