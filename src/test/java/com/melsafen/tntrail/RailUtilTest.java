/*
 * Tests RailUtil's static helpers: the OkHttp POST that answers through a Handler, the mapping of
 * Volley error types to alert messages, and the geometry helpers for mid points, distance, bearing
 * and camera tilt. The network tests go through AppHost's backend and settle, while the geometry
 * tests are plain calculations checked with tolerances.
 */
package com.melsafen.tntrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RailUtilTest {
    @Rule
    public final AppHost host = new AppHost();

    /**
     * handleMessage keeps a copy through Message.obtain, because the looper recycles the original
     * after dispatch. settle waits until the first answer arrives, and the 7 passed in should come
     * back as arg1.
     */
    private Message post(String url) throws Exception {
        List<Message> answers = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answers.add(Message.obtain(msg));
            }
        };
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", "patrol");
        params.put("password", "rail123");
        RailUtil.httpPostRequestOkHttp(host.app, url, params, false, false, null, null, handler, 7);
        host.settle(() -> !answers.isEmpty());
        return answers.get(0);
    }

    @Test
    public void okHttpPostAnswersHandlerWithBodyOrFailure() throws Exception {
        // Success answers with what 201 and the response body as a String, here the login JSON
        // with orgid "11".
        Message ok = post(host.url("/tnt/servlet/tntAndroidLogin"));
        assertEquals(201, ok.what);
        assertEquals(7, ok.arg1);
        assertEquals("11", new JSONObject((String) ok.obj).getString("orgid"));

        int closedPort;
        // Binding port 0 takes a free port, and closing it at once leaves nothing listening, so
        // the POST fails with an IOException and what 202.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Message failed = post("http://127.0.0.1:" + closedPort + "/tnt/servlet/tntAndroidLogin");
        assertEquals(202, failed.what);
        assertEquals(7, failed.arg1);
        assertTrue(failed.obj instanceof IOException);
    }

    @Test
    public void volleyErrorsMapToTheirMessages() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each Volley error subclass maps to its own message, with plain VolleyError falling to
        // unknown_error; the last dialog is checked after each call.
        Object[][] cases = {
                {new NoConnectionError(), R.string.no_connection_error},
                {new TimeoutError(), R.string.request_timeout},
                {new NetworkError(), R.string.network_error},
                {new AuthFailureError(), R.string.authentication_error},
                {new ServerError(), R.string.server_error},
                {new ParseError(), R.string.parse_error},
                {new VolleyError(), R.string.unknown_error}};
        for (Object[] c : cases) {
            RailUtil.handleVolleyError(activity, (VolleyError) c[0], true);
            assertEquals(activity.getString((Integer) c[1]), AppHost.lastDialogMessage());
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Moves a point north using 111194.93 metres per degree of latitude, the same figure
     * distance() is expected to give for one degree.
     */
    private static LatLng north(LatLng from, double metres) {
        return new LatLng(from.latitude + metres / 111194.93, from.longitude);
    }

    @Test
    public void midPointsStepByZoomBand() {
        LatLng start = new LatLng(10.3, 77.95);
        ArrayList<LatLng> single = new ArrayList<>(Arrays.asList(start));
        // A single-point list comes back as the same instance.
        assertSame(single, RailUtil.generateMidPoints(single, 12));

        ArrayList<LatLng> tenMetres = new ArrayList<>(Arrays.asList(start, north(start, 10)));
        // For a 10 m segment the step count depends on zoom: 100 at zoom 5 and 15, 20 at 12, and
        // 10 at 16. The size may be steps + 1 or steps + 2, and both endpoints are kept.
        int[][] zoomAndSteps = {{5, 100}, {12, 20}, {15, 100}, {16, 10}};
        for (int[] zs : zoomAndSteps) {
            ArrayList<LatLng> points = RailUtil.generateMidPoints(tenMetres, zs[0]);
            assertTrue("zoom " + zs[0] + ": " + points.size(), points.size() >= zs[1] + 1 && points.size() <= zs[1] + 2);
            assertEquals(start, points.get(0));
            assertEquals(tenMetres.get(1), points.get(points.size() - 1));
        }
        // Points 5 cm apart come back unchanged.
        ArrayList<LatLng> close = new ArrayList<>(Arrays.asList(start, north(start, 0.05)));
        assertEquals(close, RailUtil.generateMidPoints(close, 15));
    }

    @Test
    public void distanceBearingAndTilt() {
        assertEquals(111194.93, RailUtil.distance(new LatLng(10, 77), new LatLng(11, 77)), 0.5);
        // Bearings are degrees clockwise from north, so due east is 90 and due west 270. Across
        // the ±180 meridian the short way is taken: from 170 to -170 heads east.
        assertEquals(0, RailUtil.getBearing(new LatLng(10, 77), new LatLng(11, 77)), 1e-4);
        assertEquals(90, RailUtil.getBearing(new LatLng(0, 10), new LatLng(0, 11)), 1e-4);
        assertEquals(270, RailUtil.getBearing(new LatLng(0, 11), new LatLng(0, 10)), 1e-4);
        assertEquals(90, RailUtil.getBearing(new LatLng(0, 170), new LatLng(0, -170)), 1e-4);
        assertEquals(270, RailUtil.getBearing(new LatLng(0, -170), new LatLng(0, 170)), 1e-4);

        // Tilt is 30 up to zoom 10, rises 3.75 per zoom level to 45 at 14, then 15 per level to
        // 67.5 at 15.5, and stays there above it.
        float[][] zoomAndTilt = {{5, 30}, {10, 30}, {12, 37.5f}, {14, 45}, {14.75f, 56.25f}, {15.5f, 67.5f}, {20, 67.5f}};
        for (float[] zt : zoomAndTilt) {
            assertEquals("zoom " + zt[0], zt[1], RailUtil.getMaximumTilt(zt[0]), 1e-4);
        }
    }
}
