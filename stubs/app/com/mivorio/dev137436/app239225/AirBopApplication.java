package com.mivorio.dev137436.app239225;

import android.app.Application;

/**
 * Stand-in for the push-messaging SDK's application base class, which is not available here. It
 * is a plain Application: no push messages are registered or received.
 */
public class AirBopApplication extends Application {
}
