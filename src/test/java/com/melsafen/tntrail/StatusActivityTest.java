/*
 * Tests StatusActivity, the vehicle list opened from the dashboard's count cards and station
 * cards. The tests check which vehicles each opening lists, what a row shows, the search filter,
 * and filling in once a status arrives. They also check how panic, absence, packet age and pw or
 * station decide where a vehicle is listed. Rows are read by asking the list's adapter for fresh
 * views, and vehicle status comes from the cached currentStatus response in shared preferences,
 * which some tests write directly.
 */
package com.melsafen.tntrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatusActivityTest {
    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        host.signIn();
    }

    /** Taps the dashboard view and opens the list it asks for. */
    private StatusActivity tap(MainActivity dashboard, View view) throws Exception {
        view.performClick();
        // The click only records the Intent; launching that Intent gives the list the view asked
        // for.
        return host.launch(StatusActivity.class, shadowOf(dashboard).getNextStartedActivity());
    }

    static List<View> rows(StatusActivity list) {
        ListView listView = list.findViewById(R.id.statusList);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row for each index, so rows can be
            // read without the ListView laying them out.
            rows.add(listView.getAdapter().getView(i, null, listView));
        }
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static String names(StatusActivity list) {
        StringBuilder sb = new StringBuilder();
        for (View row : rows(list)) {
            sb.append(text(row, R.id.vehiclelist_name)).append(' ');
        }
        // Names are joined by single spaces, and an empty list gives "", which the settle
        // condition below relies on.
        return sb.toString().trim();
    }

    private int strip(View row) {
        // Throws ClassCastException if the strip's background is not a plain colour.
        return ((ColorDrawable) row.findViewById(R.id.vehiclelist_colorstatus).getBackground()).getColor();
    }

    @Test
    public void countCardListsVehiclesInThatStatus() throws Exception {
        MainActivity dashboard = host.openDashboard();
        StatusActivity onDuty = tap(dashboard, dashboard.findViewById(R.id.active_layout));
        assertEquals(host.app.getString(R.string.duty_on_label), onDuty.getTitle().toString());
        assertEquals("PTL-01 PTL-02", names(onDuty));
        View row = rows(onDuty).get(0);
        assertEquals("On", text(row, R.id.vehiclelist_duty));
        assertEquals("KM 488.2 near Dindigul", text(row, R.id.vehiclelist_location));
        assertEquals("24 km/h", text(row, R.id.c_value));
        assertEquals("KM 486 - KM 492", text(row, R.id.segment_value));
        assertEquals("S. Murugan", text(row, R.id.driver_name));
        assertEquals("Patrolman", text(row, R.id.driver_desig));
        assertEquals("Dindigul", text(row, R.id.stationName));
        assertEquals(host.app.getColor(R.color.On), strip(row));
        // The last-update text is checked against the first entry of the cached status response
        // rather than a fixed string.
        JSONObject cached = new JSONObject(host.prefs(R.string.user_currentStatus_response)
                .getString("currentStatus_Response", null)).getJSONArray("response").getJSONObject(0);
        assertEquals("Last update: " + cached.getString("data_received_str"), text(row, R.id.vehcilelist_lastupdated));

        StatusActivity panic = tap(dashboard, dashboard.findViewById(R.id.sos_layout));
        assertEquals("PTL-05", names(panic));
        // A panic vehicle's strip uses the Off colour.
        assertEquals(host.app.getColor(R.color.Off), strip(rows(panic).get(0)));
    }

    @Test
    public void cardWithZeroCountShowsNoReportAlert() throws Exception {
        JSONObject data = host.readData();
        // isAbsent is stored as the string "false". With this device no longer absent, the absent
        // count is zero, so the card shows an alert instead of opening a list.
        data.getJSONArray("devices").getJSONObject(3).put("isAbsent", "false");
        host.writeData(data);
        MainActivity dashboard = host.openDashboard();
        dashboard.findViewById(R.id.absent_layout).performClick();
        assertEquals(host.app.getString(R.string.noReportMessage), AppHost.lastDialogMessage());
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void stationCardListsItsVehiclesAndSearchFilters() throws Exception {
        MainActivity dashboard = host.openDashboard();
        ViewGroup cards = dashboard.findViewById(R.id.segmentLayout);
        StatusActivity station = tap(dashboard, cards.getChildAt(1));
        assertEquals("Kodai Road", station.getTitle().toString());
        assertEquals("PTL-03 PTL-04 PTL-05", names(station));

        EditText search = station.findViewById(R.id.inputSearch);
        // Mixed-case "tL-05" still matches PTL-05, so the filter ignores case and matches within
        // names. The names are read right after setText, without settling.
        search.setText("tL-05");
        assertEquals("PTL-05", names(station));
        search.setText("");
        assertEquals("PTL-03 PTL-04 PTL-05", names(station));
    }

    @Test
    public void listOpenedBeforeAnyStatusIsCachedFillsOnceFetched() throws Exception {
        // Opened directly, before any dashboard has cached a status, so settle repeats until the
        // fetch fills the list.
        Intent intent = new Intent(host.app, StatusActivity.class).putExtra("card_view_selected", host.app.getString(R.string.duty_on_label));
        StatusActivity list = host.launch(StatusActivity.class, intent);
        host.settle(() -> !names(list).isEmpty());
        assertEquals("PTL-01 PTL-02", names(list));
    }

    private static JSONObject vehicle(String name, String age) throws Exception {
        return new JSONObject().put("nick_name", name).put("vehicleid", name).put("location", "here")
                .put("data_received_str", "now").put("speed", "0").put("isPanicButton", "false")
                .put("datetime_pkt_str", age);
    }

    private String listed(String extra, String value) throws Exception {
        Intent intent = new Intent(host.app, StatusActivity.class).putExtra(extra, value);
        // Only create() runs, and the list is already filled at that point from the cache written
        // in the test.
        return names(Robolectric.buildActivity(StatusActivity.class, intent).create().get());
    }

    @Test
    public void bucketsFollowPrecedenceAndStationsPreferPw() throws Exception {
        String fresh = MainActivityTest.packetTime(0);
        JSONArray vehicles = new JSONArray()
                .put(vehicle("panicAbsent", fresh).put("isPanicButton", "true").put("isAbsent", "true").put("pw", "A"))
                .put(vehicle("absent", fresh).put("isAbsent", "true").put("pw", JSONObject.NULL).put("station", "B"))
                .put(vehicle("old", MainActivityTest.packetTime(15 * 60000)).put("station", "B").put("driver_desig", ""))
                .put(vehicle("recent", MainActivityTest.packetTime(14 * 60000)).put("pw", JSONObject.NULL));
        // commit() writes the cache synchronously, so every activity built below reads it.
        host.prefs(R.string.user_currentStatus_response).edit()
                .putString("currentStatus_Response", new JSONObject().put("status", "ok").put("response", vehicles).toString()).commit();

        assertEquals("panicAbsent", listed("card_view_selected", host.app.getString(R.string.panic_label)));
        assertEquals("absent", listed("card_view_selected", host.app.getString(R.string.absent_label)));
        // Packet ages of 15 and 14 minutes put old under duty off and recent under duty on.
        assertEquals("old", listed("card_view_selected", host.app.getString(R.string.duty_off_label)));
        assertEquals("recent", listed("card_view_selected", host.app.getString(R.string.duty_on_label)));
        assertEquals("panicAbsent", listed("SegmentName", "A"));
        // absent has a JSON-null pw and falls back to station B, and old has only a station.
        // recent has a null pw and no station, so it belongs to no station and is not listed under
        // the text "null".
        assertEquals("absent old", listed("SegmentName", "B"));
        assertEquals("", listed("SegmentName", "null"));
    }
}
