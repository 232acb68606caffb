/*
 * Checks where the splash screen goes when its RailConstant.SPLASH_TIME_OUT timer ends. It goes to
 * sign-in when nobody is signed in, and to the dashboard with an "Activity" extra of
 * "SplashScreen" once a user is signed in. It goes nowhere while the screen is stopped.
 */
package com.melsafen.tntrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    @Rule
    public final AppHost host = new AppHost();

    private static Intent waitForNext(SplashScreen splash) {
        // Advances the fake clock by exactly the timeout, then takes the started Intent, which is
        // null if nothing was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RailConstant.SPLASH_TIME_OUT));
        return shadowOf(splash).getNextStartedActivity();
    }

    private Intent launch() {
        return waitForNext(Robolectric.buildActivity(SplashScreen.class).setup().get());
    }

    @Test
    public void nobodySignedInGoesToSignIn() {
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void signedInUserGoesToDashboard() {
        host.signIn();
        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SplashScreen", next.getStringExtra("Activity"));
    }

    @Test
    public void leavingBeforeTheTimerOpensNothingUntilComingBack() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        splash.pause().stop();
        assertNull(waitForNext(splash.get()));
        // After restart and resume, another full timeout still leads to sign-in, so stopping the
        // screen only held back the move on.
        splash.restart().resume();
        assertEquals(LoginActivity.class.getName(), waitForNext(splash.get()).getComponent().getClassName());
    }
}
