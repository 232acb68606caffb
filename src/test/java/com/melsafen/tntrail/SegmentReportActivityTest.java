/*
 * Exercises SegmentReportActivity, the live view of one device. Opened from a status-list row, it
 * shows the device's details, picks up a new position by polling, and moves its marker there in
 * steps while a single trail polyline grows; its status switches from active to idle when the move
 * ends. The tests also cover full-screen mode and the back press, map types, dial Intents, and a
 * device with an old packet and no contact number, opened straight from an Intent. Each test
 * changes the stored data through host.writeData and advances the main looper's clock so the
 * activity's timed work runs.
 */
package com.melsafen.tntrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SegmentReportActivityTest {
    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        host.signIn();
    }

    private static String text(SegmentReportActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /**
     * Moves the main looper's fake clock forward and runs every task posted for that span.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void rowOpensLiveMapOfTheVehicle() throws Exception {
        MainActivity dashboard = host.openDashboard();
        // The on-duty card leads to the status list, and that list's first row is PTL-01.
        dashboard.findViewById(R.id.active_layout).performClick();
        StatusActivity list = host.launch(StatusActivity.class, shadowOf(dashboard).getNextStartedActivity());
        StatusActivityTest.rows(list).get(0).performClick();
        SegmentReportActivity detail = host.launch(SegmentReportActivity.class, shadowOf(list).getNextStartedActivity());

        assertEquals("PTL-01", text(detail, R.id.device_name));
        assertEquals("S. Murugan", text(detail, R.id.patrolman_name));
        assertEquals("Dindigul", text(detail, R.id.stationValue));
        assertEquals("24 km/h", text(detail, R.id.dashboard_speed));
        assertEquals("On", text(detail, R.id.duty_value));
        LatLng before = new LatLng(10.368, 77.952);
        assertEquals(before, detail.marker.getPosition());

        LatLng after = new LatLng(10.372, 77.9525);
        JSONObject data = host.readData();
        // Appends a new position to PTL-01's history in the stored data; the open screen shows it
        // after its next fetch.
        data.getJSONArray("devices").getJSONObject(0).getJSONArray("positions")
                .put(new JSONObject().put("time", -1).put("lat", after.latitude).put("long", after.longitude)
                        .put("speed", 24).put("location", "KM 488.7 near Dindigul"));
        host.writeData(data);
        // 20 seconds allow at least one fetch to run, and settle lets its response be applied.
        idleFor(20);
        host.settle();
        assertEquals("KM 488.7 near Dindigul", text(detail, R.id.location_value));

        // Three seconds in, the marker lies between the old and new latitudes, so the move is
        // animated rather than a jump, and the status reads active while the marker moves.
        idleFor(3);
        LatLng moving = detail.marker.getPosition();
        assertTrue(moving.latitude > before.latitude && moving.latitude < after.latitude);
        List<Polyline> trail = detail.mgoogleMap.getPolylines();
        assertEquals(1, trail.size());
        int grown = trail.get(0).getPoints().size();
        assertTrue(grown > 1);
        assertEquals(detail.getString(R.string.active), text(detail, R.id.fullscreen_status));

        // After 60 more seconds the marker has arrived, the single trail has gained points that
        // end at the new position, and the status is idle.
        idleFor(60);
        assertEquals(after, detail.marker.getPosition());
        assertTrue(trail.get(0).getPoints().size() > grown);
        assertEquals(after, trail.get(0).getPoints().get(trail.get(0).getPoints().size() - 1));
        assertEquals(detail.getString(R.string.idle), text(detail, R.id.fullscreen_status));

        shadowOf(detail).clickMenuItem(R.id.fullScreen);
        assertEquals(View.GONE, detail.findViewById(R.id.segmentInfo).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.fullscreen_dashboard).getVisibility());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, detail.mgoogleMap.getMapType());
        // In full screen, back only leaves full screen: the activity is not finishing.
        detail.onBackPressed();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.segmentInfo).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.fullscreen_dashboard).getVisibility());
        assertFalse(detail.isFinishing());

        shadowOf(detail).clickMenuItem(R.id.maptype_terrain);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, detail.mgoogleMap.getMapType());

        detail.findViewById(R.id.callingDevice).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9443000021", dial.getDataString());
        detail.findViewById(R.id.callingPatrolman).performClick();
        assertEquals("tel:9443000011", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void stalePacketReadsInactiveAndMissingNumberAlerts() throws Exception {
        JSONObject data = host.readData();
        // An empty designation makes the screen fall back to the generic driver label.
        data.getJSONArray("devices").getJSONObject(2).put("driver_desig", "");
        host.writeData(data);
        host.openDashboard();
        // Built straight from an Intent with the nick_Name and vehicle_Id extras instead of from a
        // list row.
        Intent intent = new Intent(host.app, SegmentReportActivity.class)
                .putExtra("nick_Name", "PTL-03").putExtra("vehicle_Id", "1003");
        SegmentReportActivity detail = host.launch(SegmentReportActivity.class, intent);
        assertEquals("Off", text(detail, R.id.duty_value));
        assertEquals(detail.getString(R.string.driver), text(detail, R.id.designation));
        assertEquals(detail.getString(R.string.inactive), text(detail, R.id.fullscreen_status));
        assertEquals(new LatLng(10.25, 77.94), detail.marker.getPosition());

        // With no number for the device, the tap shows contact_undefined and starts no dial
        // Intent.
        detail.findViewById(R.id.callingDevice).performClick();
        assertEquals(detail.getString(R.string.contact_undefined), AppHost.lastDialogMessage());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }
}
