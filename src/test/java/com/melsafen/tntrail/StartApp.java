/*
 * Each screen here is launched from the Intent the previous one started: splash, then sign-in,
 * then the dashboard. A change in that chain therefore stops the run at the step where it breaks.
 * The printout shows the four status counts, then one line per station card.
 */
package com.melsafen.tntrail;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start: runs the app under Robolectric against the backend stand-in with the shipped data
 * file, signs in as its user by typing and tapping, and prints the dashboard. The default test
 * run leaves it out; README: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void start() throws Exception {
        SplashScreen splash = host.launch(SplashScreen.class, null);
        // Runs the splash timer out so the splash screen starts its next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RailConstant.SPLASH_TIME_OUT));
        LoginActivity login = host.launch(LoginActivity.class, shadowOf(splash).getNextStartedActivity());

        // The credentials are the first entry of "users" in the data file the host serves.
        JSONObject user = host.readData().getJSONArray("users").getJSONObject(0);
        ((EditText) login.findViewById(R.id.loginName)).setText(user.getString("userid"));
        ((EditText) login.findViewById(R.id.password)).setText(user.getString("password"));
        login.findViewById(R.id.sign_in_button).performClick();
        host.settle();

        MainActivity dashboard = host.launch(MainActivity.class, shadowOf(login).getNextStartedActivity());
        // Robolectric only records services that are started; this runs them, and settle waits for
        // their work before the counts are read.
        host.startRecordedServices();
        host.settle();

        System.out.println("Dashboard of " + user.getString("userid") + ":");
        System.out.println("  Duty on: " + text(dashboard, R.id.active_count)
                + "  Duty off: " + text(dashboard, R.id.inactive_count)
                + "  Absent: " + text(dashboard, R.id.absent_count)
                + "  Panic: " + text(dashboard, R.id.sos_count));
        ViewGroup cards = dashboard.findViewById(R.id.segmentLayout);
        for (int i = 0; i < cards.getChildCount(); i++) {
            ViewGroup card = (ViewGroup) cards.getChildAt(i);
            // Child 1 of a card holds the station name and child 2 its device count. A card laid
            // out another way breaks these casts.
            System.out.println("  Station " + ((TextView) card.getChildAt(1)).getText()
                    + ": " + ((TextView) card.getChildAt(2)).getText() + " device(s)");
        }
    }

    private static CharSequence text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
