package net.mivorio.dev715649.app1008431;

import android.app.Application;

/**
 * Stand-in for the push-message service's application base: a plain Application. No push messages
 * are registered or received.
 */
public class AirBopApplication extends Application {
}
