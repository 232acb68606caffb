/*
 * Checks a Vehicle filled from a record's "track" object: its position, location, odometer, speed,
 * ignition and panic texts, and the status line built from its since-times. The tests also cover
 * ordering by ignition and what a bad record throws. A last test fixes the age cut-offs of
 * RailUtil.getDateString.
 */
package com.melsafen.tntrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class VehicleTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static JSONObject record(String lat) throws Exception {
        // Latitude and longitude arrive as strings and are parsed, so a non-numeric latitude makes
        // updateVehicle throw.
        return new JSONObject().put("track", new JSONObject().put("datetime_pkt", 1700000000L)
                .put("latitude", lat).put("longitude", "77.95")
                .put("latlng", new JSONArray().put(new JSONObject().put("lat", "10.3").put("lng", "77.9")))
                .put("ignition_value", "on").put("location", "KM 480").put("odometer", 12345.6).put("speed", 30));
    }

    /** The value the since-getters turn into the given time: they take off 45000 and scale by 1000. */
    private static long since(long millis) {
        // Example: 1700000000000 ms gives 1700000000 + 45000 = 1700045000. The division drops any
        // sub-second part.
        return millis / 1000 + 45000;
    }

    @Test
    public void updatedVehicleReportsItsStatus() throws Exception {
        Vehicle vehicle = new Vehicle();
        vehicle.updateVehicle(record("10.35"));
        assertEquals(new LatLng(10.35, 77.95), vehicle.getLatLng());
        assertEquals("KM 480", vehicle.getLocation());
        assertEquals("12345.6", vehicle.getOdometer());
        assertEquals(30, vehicle.getSpeed());
        assertEquals("On", vehicle.getIgnitionStatusStr(context));
        assertEquals("No panic", vehicle.getPanicButtonStatus(context));

        // Rounding now down to whole seconds lets since() round-trip exactly, so the formatted
        // times match.
        long now = System.currentTimeMillis() / 1000 * 1000;
        vehicle.setIgnitionOnSince(since(now));
        assertEquals("Running since " + RailConstant.HOUR_MIN_FORMAT.format(new Date(now)), vehicle.getStatus(context));
        // Immobilized is set while the ignition-on time is still set, and its line replaces the
        // running one.
        vehicle.setImmobilized(true);
        vehicle.setImmobilizedSince(since(now));
        assertEquals("Immobilized since " + RailConstant.HOUR_MIN_FORMAT.format(new Date(now)), vehicle.getStatus(context));

        vehicle.setImmobilized(false);
        JSONObject stopped = record("10.35");
        stopped.getJSONObject("track").put("ignition_value", "Off");
        vehicle.updateVehicle(stopped);
        vehicle.setPanicButton(true);
        assertEquals("Off", vehicle.getIgnitionStatusStr(context));
        assertEquals("Panic button pressed", vehicle.getPanicButtonStatus(context));
        // With no stopped-since time set, the line ends in "Unknown time", the same text
        // getDateString gives for 0.
        assertEquals("Stopped since Unknown time", vehicle.getStatus(context));
    }

    @Test
    public void offVehiclesCompareEqualAndBeforeOnOnes() {
        Vehicle off = new Vehicle(), otherOff = new Vehicle(), on = new Vehicle();
        on.setIgnitionOn(true);
        assertEquals(0, off.compareTo(otherOff));
        // compareTo returns exactly -1, 0 or 1 here, and a vehicle with ignition off sorts before
        // one with ignition on.
        assertEquals(-1, off.compareTo(on));
        assertEquals(1, on.compareTo(off));
    }

    @Test
    public void recordWithoutTrackOrWithBadCoordinateThrows() throws Exception {
        Vehicle vehicle = new Vehicle();
        assertThrows(JSONException.class, () -> vehicle.updateVehicle(new JSONObject()));
        assertThrows(NumberFormatException.class, () -> vehicle.updateVehicle(record("north")));
        // The failed record's datetime_pkt is kept even though the update threw, so a failing
        // update can leave the vehicle partly changed.
        assertEquals(1700000000L, vehicle.getDatetimepkt());
    }

    @Test
    public void dateStringByAge() {
        long day = 24 * 60 * 60 * 1000L;
        long now = System.currentTimeMillis();
        assertEquals(RailConstant.HOUR_MIN_FORMAT.format(new Date(now)), RailUtil.getDateString(context, now));
        // Five days old still uses DATE_FORMAT_SHORT while six days uses DATE_FORMAT_SHORTEST, so
        // the cut-off lies between them.
        assertEquals(RailConstant.DATE_FORMAT_SHORT.format(new Date(now - 5 * day)), RailUtil.getDateString(context, now - 5 * day));
        assertEquals(RailConstant.DATE_FORMAT_SHORTEST.format(new Date(now - 6 * day)), RailUtil.getDateString(context, now - 6 * day));
        assertEquals("Unknown time", RailUtil.getDateString(context, 0));
    }
}
