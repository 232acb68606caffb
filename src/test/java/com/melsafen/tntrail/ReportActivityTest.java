/*
 * Drives ReportActivity the way a user would, starting from a signed-in dashboard's report menu.
 * It checks the prompts shown for a missing date, section or device, the PathReport Intent that a
 * valid request starts, and the path and track the request stores in shared preferences. Static
 * helpers open the screen, choose spinner items, pick a date and press the button, and each ends
 * with host.settle() so the report's work is done before any assertion. setUp moves the default
 * time zone to local noon and tearDown restores the machine's zone, so "today" is read the same
 * way at any hour.
 */
package com.melsafen.tntrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {
    /**
     * Filled only by middayZone, so machineZone must run after a call to it.
     */
    private static TimeZone machineZone;
    @Rule
    public final AppHost host = new AppHost();

    /** Puts this machine's clock near noon, so the shipped track of the last hour lies within today. */
    static void middayZone() {
        machineZone = TimeZone.getDefault();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Minutes to add to UTC to reach 12:00. At 15:30 UTC this is 720 - 930 = -210, a UTC-3:30
        // zone. The result always lies between -719 (at 23:59 UTC) and +720 (at 0:00 UTC).
        int offset = 12 * 60 - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE));
        // SimpleTimeZone takes its raw offset in milliseconds, hence the factor 60000. The zone
        // has no daylight saving, so the offset holds all day.
        TimeZone.setDefault(new SimpleTimeZone(offset * 60000, "Midday"));
    }

    static void machineZone() {
        TimeZone.setDefault(machineZone);
    }

    @Before
    public void setUp() throws Exception {
        middayZone();
        host.signIn();
    }

    @After
    public void tearDown() throws Exception {
        machineZone();
    }

    /**
     * The menu click only records the Intent the dashboard starts, and host.launch turns that
     * Intent into a running activity.
     */
    static ReportActivity openReport(AppHost host) throws Exception {
        MainActivity dashboard = host.openDashboard();
        shadowOf(dashboard).clickMenuItem(R.id.action_report);
        return host.launch(ReportActivity.class, shadowOf(dashboard).getNextStartedActivity());
    }

    static void select(AppHost host, ReportActivity report, int spinner, int position) throws Exception {
        ((Spinner) report.findViewById(spinner)).setSelection(position);
        // Advancing the main looper lets the work the spinner posts for a new selection, such as
        // its listener call, run before settling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        host.settle();
    }

    /** Opens the date picker and takes the date it offers: today. */
    static void pickToday(AppHost host, ReportActivity report) throws Exception {
        report.findViewById(R.id.dateFrom).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    static void press(AppHost host, ReportActivity report) throws Exception {
        report.findViewById(R.id.button).performClick();
        host.settle();
    }

    /** Asks for the report of the shipped section's device for today, as a person would. */
    static ReportActivity requestReport(AppHost host) throws Exception {
        ReportActivity report = openReport(host);
        // Position 2 is PTL-02, after the "Select device" prompt at 0 and PTL-01 at 1. The section
        // spinner stays on its prompt.
        select(host, report, R.id.spinner_nickname, 2);
        pickToday(host, report);
        press(host, report);
        return report;
    }

    static String items(ReportActivity report, int spinner) {
        Spinner view = report.findViewById(spinner);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Each item is followed by '|', so two items give "A|B|" and an empty adapter gives
            // "".
            sb.append(view.getAdapter().getItem(i)).append('|');
        }
        return sb.toString();
    }

    @Test
    public void reportRequestStoresPathAndReportAndOpensPathReport() throws Exception {
        ReportActivity report = openReport(host);
        assertEquals("Select section|KM 480 - KM 486|KM 486 - KM 492|", items(report, R.id.spinner));
        assertEquals("Select device|PTL-01|PTL-02|", items(report, R.id.spinner_nickname));

        press(host, report);
        assertEquals(report.getString(R.string.km_Date_Select), AppHost.lastDialogMessage());
        pickToday(host, report);
        Calendar today = Calendar.getInstance();
        // The field shows day/month/year without zero padding, and Calendar.MONTH counts from 0,
        // hence the + 1.
        String date = today.get(Calendar.DAY_OF_MONTH) + "/" + (today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.YEAR);
        assertEquals(date, ((TextView) report.findViewById(R.id.dateFrom)).getText().toString());
        press(host, report);
        assertEquals(report.getString(R.string.sec_device_Select), AppHost.lastDialogMessage());

        // A section alone is enough here: the device spinner is still on its prompt when the
        // request succeeds.
        select(host, report, R.id.spinner, 1);
        press(host, report);
        Intent next = shadowOf(report).getNextStartedActivity();
        assertEquals(PathReport.class.getName(), next.getComponent().getClassName());
        assertEquals("S1", next.getStringExtra("section_id"));
        assertEquals(date, next.getStringExtra("Date"));
        assertEquals("KM 480", next.getStringExtra("section_from"));
        assertEquals("KM 486", next.getStringExtra("section_to"));
        // These lengths come from the shipped data: 5 path points for the section, 14 track points
        // and a trip count of "3" for the device.
        assertEquals(5, new JSONArray(host.prefs(R.string.latlng_response).getString("LatitudeArray", null)).length());
        assertEquals(14, new JSONArray(host.prefs(R.string.trak_response).getString("jsonlatArray", null)).length());
        assertEquals("PTL-02", host.prefs(R.string.trak_response).getString("deviceName", null));
        assertEquals("3", host.prefs(R.string.trak_response).getString("actualTrip", null));
    }

    @Test
    public void missingDateNoTripAndRefusalAreShown() throws Exception {
        ReportActivity report = openReport(host);
        // With a section but no date, the prompt is date_Select, not the km_Date_Select shown for
        // an empty form.
        select(host, report, R.id.spinner, 2);
        press(host, report);
        assertEquals(report.getString(R.string.date_Select), AppHost.lastDialogMessage());

        pickToday(host, report);
        press(host, report);
        assertEquals(report.getString(R.string.no_Trip), AppHost.lastDialogMessage());

        JSONObject data = host.readData();
        // The data's sections are emptied while the same screen stays open, so the next press
        // checks the section again.
        data.put("sections", new JSONArray());
        host.writeData(data);
        press(host, report);
        assertEquals("Unknown section", AppHost.lastDialogMessage());
        assertNull(shadowOf(report).getNextStartedActivity());
    }

    private String stationOfReport(Object pw, Object station) throws Exception {
        JSONObject data = host.readData();
        // JSONObject.put with a null value removes the key, so (null, null) leaves the device with
        // neither field, while JSONObject.NULL keeps the key with a JSON null.
        data.getJSONArray("devices").getJSONObject(1).put("pw", pw).put("station", station);
        host.writeData(data);
        requestReport(host);
        return host.prefs(R.string.trak_response).getString("station", null);
    }

    @Test
    public void reportNumbersPreferPwAndCutDistance() throws Exception {
        // Each call opens a new report screen on the same host. pw wins over station, a JSON-null
        // pw falls back to station, and having neither gives the notConfigured text.
        assertEquals("Dindigul", stationOfReport("Dindigul", "Kodai Road"));
        assertEquals("16.7 km", host.prefs(R.string.trak_response).getString("actualDist", null));
        assertEquals("20.0 km", host.prefs(R.string.trak_response).getString("exDist", null));
        assertEquals("Kodai Road", stationOfReport(JSONObject.NULL, "Kodai Road"));
        assertEquals(host.app.getString(R.string.notConfigured), stationOfReport(null, null));
    }
}
