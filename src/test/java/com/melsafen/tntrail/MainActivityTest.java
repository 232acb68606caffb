/*
 * Checks the dashboard's four counts, its station cards, the status cache, refresh, sign out and
 * the handling of a missing source extra. Every test signs in first. Most tests open the dashboard
 * through host.openDashboard, which also starts the service it requests. One test seeds the status
 * cache and only creates the activity with the SplashScreen extra, so its counts come from the
 * cached response. shown() flattens the screen into one string, so each assertion compares a whole
 * visible state at once.
 */
package com.melsafen.tntrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        host.signIn();
    }

    /** The four counts (on, off, absent, panic), then each station card as name=count. */
    static String shown(MainActivity dashboard) {
        // Appends the four count views in fixed order, then takes each card's child 1 as the
        // station name and child 2 as its count.
        StringBuilder sb = new StringBuilder();
        for (int id : new int[]{R.id.active_count, R.id.inactive_count, R.id.absent_count, R.id.sos_count}) {
            sb.append(((TextView) dashboard.findViewById(id)).getText()).append(' ');
        }
        ViewGroup cards = dashboard.findViewById(R.id.segmentLayout);
        for (int i = 0; i < cards.getChildCount(); i++) {
            ViewGroup card = (ViewGroup) cards.getChildAt(i);
            sb.append(((TextView) card.getChildAt(1)).getText()).append('=').append(((TextView) card.getChildAt(2)).getText()).append(' ');
        }
        // trim drops the trailing space; with no cards only the four counts remain, for example "0
        // 0 0 0".
        return sb.toString().trim();
    }

    @Test
    public void dashboardCountsAndCachesCurrentStatus() throws Exception {
        MainActivity dashboard = host.openDashboard();
        // Five devices give 2 on, 1 off, 1 absent and 1 panic, and the cards split the same five
        // as 2 + 3.
        assertEquals("2 1 1 1 Dindigul=2 Kodai Road=3", shown(dashboard));
        // The response is cached as JSON text, with the five devices under "response".
        JSONObject cached = new JSONObject(host.prefs(R.string.user_currentStatus_response).getString("currentStatus_Response", null));
        assertEquals(5, cached.getJSONArray("response").length());
    }

    @Test
    public void refusalShowsItsMessage() throws Exception {
        // The backend refuses orgid "99", and the dashboard shows the refusal's message as the
        // dialog text.
        host.prefs(R.string.user_login_status).edit().putString("orgid", "99").commit();
        host.openDashboard();
        assertEquals("Unknown organisation", AppHost.lastDialogMessage());
    }

    @Test
    public void orgWithoutDevicesShowsEmptyListAlert() throws Exception {
        JSONObject data = host.readData();
        // A new user for org "12", which has no devices, makes the response an empty list: the
        // null_Response alert shows, every count is zero and no card is drawn.
        data.getJSONArray("users").put(new JSONObject().put("userid", "other").put("password", "x").put("orgid", "12"));
        host.writeData(data);
        host.prefs(R.string.user_login_status).edit().putString("orgid", "12").commit();
        MainActivity dashboard = host.openDashboard();
        assertEquals(host.app.getString(R.string.null_Response), AppHost.lastDialogMessage());
        assertEquals("0 0 0 0", shown(dashboard));
    }

    @Test
    public void refreshShowsChangedData() throws Exception {
        MainActivity dashboard = host.openDashboard();
        JSONObject data = host.readData();
        JSONArray devices = data.getJSONArray("devices");
        JSONArray positions = devices.getJSONObject(0).getJSONArray("positions");
        // Moving every position time of the first device back by 30 and setting panic on the
        // second turns "2 1 1 1" into "0 2 1 2": one on device goes off and one becomes panic,
        // while the cards stay the same.
        for (int i = 0; i < positions.length(); i++) {
            positions.getJSONObject(i).put("time", positions.getJSONObject(i).getDouble("time") - 30);
        }
        devices.getJSONObject(1).put("isPanicButton", "true");
        host.writeData(data);

        // The refresh menu item fetches again, and settle lets the new counts reach the views.
        shadowOf(dashboard).clickMenuItem(R.id.action_refresh);
        host.settle();
        assertEquals("0 2 1 2 Dindigul=2 Kodai Road=3", shown(dashboard));
    }

    @Test
    public void signOutAsksThenClearsLoginAndStatusCache() throws Exception {
        MainActivity dashboard = host.openDashboard();
        // Seeds the selected-status cache so the test can check that sign out empties it.
        host.prefs(R.string.user_selectedStatus_response).edit().putString(host.app.getString(R.string.panic_label), "[]").commit();

        shadowOf(dashboard).clickMenuItem(R.id.action_logout);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertTrue(host.prefs(R.string.user_login_status).getBoolean("isLoggedIn", false));
        assertNull(shadowOf(dashboard).getNextStartedActivity());

        shadowOf(dashboard).clickMenuItem(R.id.action_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(host.prefs(R.string.user_login_status).contains("isLoggedIn"));
        assertFalse(host.prefs(R.string.user_login_status).contains("userid"));
        assertTrue(host.prefs(R.string.user_selectedStatus_response).getAll().isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dashboard.isFinishing());
    }

    /**
     * Gives the UTC "yyyy-MM-dd HH:mm:ss" time ageMillis before now, the form that
     * datetime_pkt_str takes in the seeded devices.
     */
    static String packetTime(long ageMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(System.currentTimeMillis() - ageMillis));
    }

    @Test
    public void countsFollowPrecedenceAndCardsPreferPw() throws Exception {
        // The first device has both panic and absent set and counts once, as panic, while the
        // second counts absent. The third, 15 minutes old, counts off, and the fourth (14 minutes)
        // and fifth count on, giving 2 1 1 1. Cards go by pw where it is set: the first, second
        // and fifth make A=3. The third (no pw) and fourth (null pw) fall back to station and make
        // B=2.
        JSONArray devices = new JSONArray()
                .put(new JSONObject().put("isPanicButton", "true").put("isAbsent", "true").put("datetime_pkt_str", packetTime(0)).put("pw", "A"))
                .put(new JSONObject().put("isPanicButton", "false").put("isAbsent", "true").put("datetime_pkt_str", packetTime(0)).put("pw", "A"))
                .put(new JSONObject().put("datetime_pkt_str", packetTime(15 * 60000)).put("station", "B"))
                .put(new JSONObject().put("datetime_pkt_str", packetTime(14 * 60000)).put("pw", JSONObject.NULL).put("station", "B"))
                .put(new JSONObject().put("datetime_pkt_str", packetTime(0)).put("pw", "A").put("station", "B"));
        host.prefs(R.string.user_currentStatus_response).edit().putString("currentStatus_Response",
                new JSONObject().put("status", "ok").put("response", devices).toString()).commit();

        Intent intent = new Intent(host.app, MainActivity.class).putExtra("Activity", "SplashScreen");
        // Only create() runs and nothing is settled, so the counts come from the seeded cache
        // rather than a fetch.
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class, intent).create().get();
        assertEquals("2 1 1 1 A=3 B=2", shown(dashboard));
    }

    @Test
    public void openedWithoutItsSourceAlertsAndCloses() throws Exception {
        // Without the source extra the dashboard shows the bundle_error alert and finishes, and an
        // unrelated extra finishes it too.
        MainActivity bare = host.launch(MainActivity.class, new Intent(host.app, MainActivity.class));
        assertEquals(host.app.getString(R.string.bundle_error), AppHost.lastDialogMessage());
        assertTrue(bare.isFinishing());
        assertTrue(host.launch(MainActivity.class, new Intent(host.app, MainActivity.class).putExtra("other", "x")).isFinishing());
    }
}
