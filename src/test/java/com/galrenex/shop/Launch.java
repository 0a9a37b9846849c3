package com.galrenex.shop;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: the host's part only. Robolectric's phone builds MainActivity through
 * its lifecycle, with the app's and Capacitor's log on stdout. Run: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        // Sends Log output, the app's and Capacitor's, to the console.
        ShadowLog.stream = System.out;
        // A debug build, as the developer runs it: Capacitor logs only then.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what setup posted to the main looper, including the page load callbacks, so the URL
        // printed is where the start ended.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PalShop shows " + activity.getBridge().getWebView().getUrl());
    }
}
