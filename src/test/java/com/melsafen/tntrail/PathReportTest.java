/*
 * Opens PathReport with the intent that ReportActivityTest.requestReport produces, under the zone
 * that middayZone sets and machineZone restores in tearDown. It checks the summary texts and
 * exception colours, the map's polylines, polygons and camera, and the marker replay. The replay
 * advances on main-looper time, so steps() drives it by idling the looper in fixed slices. Marker
 * positions are compared with track(), the latitudes expected along the replayed path at a fixed
 * longitude.
 */
package com.melsafen.tntrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PathReportTest {
    @Rule
    public final AppHost host = new AppHost();
    private Intent intent;

    @Before
    public void setUp() throws Exception {
        ReportActivityTest.middayZone();
        host.signIn();
        // The report screen's start intent is kept, and the fence test reuses it as a copy with
        // one extra changed.
        intent = shadowOf(ReportActivityTest.requestReport(host)).getNextStartedActivity();
    }

    @After
    public void tearDown() throws Exception {
        ReportActivityTest.machineZone();
    }

    /**
     * Both helpers read a view of the opened report: its text, or the colour of a plain
     * ColorDrawable background.
     */
    private static String text(PathReport report, int id) {
        return ((TextView) report.findViewById(id)).getText().toString();
    }

    private static int background(PathReport report, int id) {
        return ((ColorDrawable) report.findViewById(id).getBackground()).getColor();
    }

    /**
     * Each idleFor moves the main looper clock on by millis and runs whatever falls due, so
     * steps(3, 500) passes 1.5 s of replay in three slices.
     */
    private static void steps(int count, int millis) {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        }
    }

    /**
     * Fourteen latitudes rising from 10.300 to 10.350, back to 10.300 and up to 10.349; index n is
     * the nth replayed marker position.
     */
    private static LatLng track(int index) {
        double[] lats = {10.300, 10.3125, 10.325, 10.3375, 10.350, 10.3375, 10.325, 10.3125, 10.300, 10.3125, 10.325, 10.3375, 10.350, 10.349};
        return new LatLng(lats[index], 77.95);
    }

    @Test
    public void pathReportShowsSummaryDrawsMapAndReplaysTrack() throws Exception {
        PathReport report = host.launch(PathReport.class, intent);
        assertEquals("PTL-02", text(report, R.id.device_value));
        assertEquals(intent.getStringExtra("Date"), text(report, R.id.trip_date));
        assertEquals("KM 480 -- KM 486", text(report, R.id.segment_value));
        assertEquals("Dindigul", text(report, R.id.station_value));
        assertEquals("M. Raja", text(report, R.id.keyman_name));
        assertEquals("3", text(report, R.id.actual_tripCount));
        assertEquals("4", text(report, R.id.expected_tripCount));
        // Distance and times are formatted as text: 16.7 km, 65 minutes as "1 hr 5 min", and 50
        // minutes as "50 min".
        assertEquals("16.7 km", text(report, R.id.actual_distance));
        assertEquals("1 hr 5 min", text(report, R.id.actual_totalshift));
        assertEquals("1 hr", text(report, R.id.expected_totalshift));
        assertEquals("50 min", text(report, R.id.actual_totalbeat));
        int on = report.getColor(R.color.On), off = report.getColor(R.color.Off);
        // Trip count and distance get the Off colour, while shift and beat get the On colour.
        assertEquals(off, background(report, R.id.tripException));
        assertEquals(off, background(report, R.id.distException));
        assertEquals(on, background(report, R.id.shiftException));
        assertEquals(on, background(report, R.id.beatException));
        // The track view is expected inside mapView.
        assertEquals(report.mapView, report.findViewById(R.id.trak).getParent());

        GoogleMap map = report.mGoogleMap;
        List<Polyline> lines = map.getPolylines();
        // The first polyline is red with 5 points and there are two fence polygons. The second
        // polyline, in deepsky, holds all 14 track points, and the camera centres at 10.325,
        // midway between 10.300 and 10.350.
        assertEquals(Color.RED, lines.get(0).getColor());
        assertEquals(5, lines.get(0).getPoints().size());
        assertEquals(2, map.getPolygons().size());
        assertEquals(report.getColor(R.color.deepsky), lines.get(1).getColor());
        assertEquals(14, lines.get(1).getPoints().size());
        assertEquals(10.325, map.getCameraPosition().target.latitude, 1e-9);

        // Replay starts at track(0) and has reached track(2) after 1.5 s.
        assertEquals(track(0), report.marker.getPosition());
        steps(3, 500);
        assertEquals(track(2), report.marker.getPosition());
        // While paused the marker stays at track(2) through 2 s, and play moves it one point at
        // once, to track(3).
        report.findViewById(R.id.pause_icon).performClick();
        steps(4, 500);
        assertEquals(track(2), report.marker.getPosition());
        report.findViewById(R.id.play_icon).performClick();
        assertEquals(track(3), report.marker.getPosition());
        ((SeekBar) report.findViewById(R.id.seek_bar)).setProgress(1400);
        steps(1, 500);
        steps(1, 100);
        assertEquals(track(5), report.marker.getPosition());
        // Twenty more 100 ms slices end the replay: the moving marker is nulled, two markers stay
        // on the map and the replay icon shows. Replay then puts the marker back at track(0).
        steps(20, 100);
        assertNull(report.marker);
        assertEquals(2, map.getMarkers().size());
        assertEquals(View.VISIBLE, report.findViewById(R.id.replay_icon).getVisibility());
        report.findViewById(R.id.replay_icon).performClick();
        assertEquals(track(0), report.marker.getPosition());

        // The hybrid menu item switches the map type, the calling layout opens the dialer with the
        // number, and the close button hides the exception card.
        shadowOf(report).clickMenuItem(R.id.maptype_hybrid);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        report.findViewById(R.id.callingLayout).performClick();
        Intent dial = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9443000031", dial.getDataString());
        report.findViewById(R.id.closebutton).performClick();
        assertEquals(View.GONE, report.findViewById(R.id.exceptionCardview).getVisibility());
    }

    @Test
    public void fencesMatchStartFromAndEndToAndAnUnmatchedOneIsLeftOut() throws Exception {
        // With either section end changed to "KM 999" the map holds one polygon and three
        // polylines, and replay still starts at track(0).
        for (String end : new String[]{"section_from", "section_to"}) {
            PathReport report = host.launch(PathReport.class, new Intent(intent).putExtra(end, "KM 999"));
            assertEquals(1, report.mGoogleMap.getPolygons().size());
            assertEquals(3, report.mGoogleMap.getPolylines().size());
            assertEquals(track(0), report.marker.getPosition());
        }
    }

    @Test
    public void singlePointReplayEndsAndReplays() throws Exception {
        // The cached track is replaced by the single point (10.3, 77.95): the replay ends at once
        // and leaves no pending runnable, and replay puts the marker back on that point.
        host.prefs(R.string.trak_response).edit().putString("jsonlatArray", "[10.3]").putString("jsonlngArray", "[77.95]").commit();
        PathReport report = host.launch(PathReport.class, intent);
        steps(3, 500);
        assertEquals(View.VISIBLE, report.findViewById(R.id.replay_icon).getVisibility());
        assertFalse(report.handler.hasCallbacks(report.runnable));
        report.findViewById(R.id.replay_icon).performClick();
        assertEquals(track(0), report.marker.getPosition());
    }
}
