package com.renrevia.cloudsynergy;

import android.app.Application;
import android.app.Instrumentation;
import android.os.Handler;
import android.os.Looper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The host's part of the start: Robolectric creates the Application on the main thread and waits for
 * onCreate to return, but the app's onCreate never returns (GlobalCrashCapture runs the main loop).
 * Post onCreate to the main looper instead; the main thread then runs it and handles every later
 * message inside the app's own loop, as on a device.
 */
@Implements(Instrumentation.class)
public class HostInstrumentation extends ShadowInstrumentation {
    @Implementation
    protected void callApplicationOnCreate(Application app) {
        new Handler(Looper.getMainLooper()).postAtFrontOfQueue(app::onCreate);
    }
}
