package com.mivorio.dev137436.app239225;

/** Start-up wiring that MivorioApplication.onCreate runs once. */
public final class AppInitializer {
    private AppInitializer() {
    }

    /** Sends the app's foreground/background changes to MivorioApplication.handleForegroundChange. */
    public static void initialize() {
        MivorioApplication.foregroundListener = MivorioApplication::handleForegroundChange;
    }
}
