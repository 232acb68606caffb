/*
 * Drives LoginActivity's sign-in form against the data file's user through AppHost. Each test
 * fills both fields, clicks sign in and settles, then checks the saved login preferences, the next
 * started activity, the field errors or the last dialog's message.
 */
package com.melsafen.tntrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public final AppHost host = new AppHost();
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        // Built per test after the AppHost rule's before() has installed the redirected queue,
        // because JUnit runs rule setup ahead of @Before methods.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private EditText field(int id) {
        return login.findViewById(id);
    }

    /**
     * settle lets the sign-in request and its response callback run before any assertion reads the
     * result.
     */
    private void signIn(String userid, String password) throws Exception {
        field(R.id.loginName).setText(userid);
        field(R.id.password).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        host.settle();
    }

    private SharedPreferences loginPrefs() {
        return host.prefs(R.string.user_login_status);
    }

    @Test
    public void dataFileUserSignsInAndOpensDashboard() throws Exception {
        // These credentials match the data file's user. Success saves userid, orgid "11" and
        // isLoggedIn, opens MainActivity with the "LoginActivity" extra, and finishes this screen.
        signIn("patrol", "rail123");
        assertEquals("patrol", loginPrefs().getString("userid", null));
        assertEquals("11", loginPrefs().getString("orgid", null));
        assertTrue(loginPrefs().getBoolean("isLoggedIn", false));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("LoginActivity", next.getStringExtra("Activity"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void emptyFieldsShowBothErrorsAndSendNothing() throws Exception {
        // A single space counts as empty for the user id, so both required-field errors show and
        // no dialog appears at all.
        signIn(" ", "");
        assertEquals(login.getString(R.string.error_field_userid_required), field(R.id.loginName).getError().toString());
        assertEquals(login.getString(R.string.error_field_password_required), field(R.id.password).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noConnectionShowsAlert() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network the sign-in shows the no_connection_error alert and opens
        // nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        signIn("patrol", "rail123");
        assertEquals(login.getString(R.string.no_connection_error), AppHost.lastDialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStays() throws Exception {
        // The backend's refusal text is shown as it arrives, nothing is saved, and the screen
        // stays open.
        signIn("patrol", "wrong");
        assertEquals("Invalid user ID or password", AppHost.lastDialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(loginPrefs().getBoolean("isLoggedIn", false));
        assertFalse(login.isFinishing());
    }
}
