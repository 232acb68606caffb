/*
 * Tests BGService and ServiceInit under Robolectric, with AppHost supplying the backend, the
 * redirected Volley queue and a bound service controller. A test first makes the app ask for a
 * start, through ServiceInit or the dashboard. It then calls host.startRecordedServices so the
 * recorded start intents reach onStartCommand, and host.settle so the worker's requests and
 * main-looper callbacks finish. Fetches are detected through the status cache preferences and the
 * dashboard's shown text. Running and stopped state is seen through the shadow ActivityManager and
 * the application's recorded broadcasts and stopped services.
 */
package com.melsafen.tntrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.melsafen.tntrail.bgService.BGService;
import com.melsafen.tntrail.bgService.ServiceInit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BGServiceTest {
    @Rule
    public final AppHost host = new AppHost();

    /**
     * The worker's fetched status lands here under "currentStatus_Response", so an absent value
     * after clearing means no fetch happened.
     */
    private SharedPreferences statusCache() {
        return host.prefs(R.string.user_currentStatus_response);
    }

    @Test
    public void workerFetchesCachesAndNotifiesBoundDashboard() throws Exception {
        // The stored userid and orgid give the worker an organisation to fetch for;
        // nobodySignedInFetchesNothing shows that without them nothing is cached.
        host.signIn();
        Intent intent = new Intent(host.app, MainActivity.class).putExtra("Activity", "LoginActivity");
        MainActivity dashboard = host.launch(MainActivity.class, intent);
        assertEquals("2 1 1 1 Dindigul=2 Kodai Road=3", MainActivityTest.shown(dashboard));

        JSONObject data = host.readData();
        // Setting the second device's panic flag changes the backend's counts from "2 1 1 1" to "1
        // 1 1 2", so one device moves from the on count to the panic count; the dashboard only
        // sees this through the worker started on the next line.
        data.getJSONArray("devices").getJSONObject(1).put("isPanicButton", "true");
        host.writeData(data);
        host.startRecordedServices();
        // The worker fetches off the main thread, so this waits, within settle's 30 s bound, until
        // the panic count shows.
        host.settle(() -> MainActivityTest.shown(dashboard).startsWith("1 1 1 2"));
        assertEquals("1 1 1 2 Dindigul=2 Kodai Road=3", MainActivityTest.shown(dashboard));
        // The start the dashboard sent leaves the static frequency at 120000 ms.
        assertEquals(120000, BGService.getFrequency());

        // The cache is cleared before onDestroy, so any value found afterwards can only come from
        // a fetch after the service stopped.
        statusCache().edit().clear().commit();
        host.service().onDestroy();
        // onDestroy is expected to broadcast "RestartMe", the action that
        // receiverStartsServiceOnBootAndRestartUnlessRunning shows restarting the service.
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "RestartMe".equals(i.getAction())));
        // The sleep gives a worker that kept running time to issue another request before settle
        // drains it.
        Thread.sleep(300);
        host.settle();
        assertNull("the stopped worker fetched again", statusCache().getString("currentStatus_Response", null));
    }

    @Test
    public void nobodySignedInFetchesNothing() throws Exception {
        // The start intent is only recorded here; it reaches the service on the next line, with no
        // sign-in stored.
        new ServiceInit(host.app).makeStartService(120000);
        host.startRecordedServices();
        Thread.sleep(300);
        host.settle();
        assertNull(statusCache().getString("currentStatus_Response", null));
    }

    @Test
    public void restartStopAndChangeFrequency() throws Exception {
        ServiceInit init = new ServiceInit(host.app);
        // Delivering the restart sets the static frequency to 300000, and changeFrequency then
        // changes it directly without another start.
        init.restartService(300000);
        host.startRecordedServices();
        assertEquals(300000, BGService.getFrequency());
        BGService.changeFrequency(600000);
        assertEquals(600000, BGService.getFrequency());

        // BGService is listed as running before the stop request; the stop then appears as the
        // application's next stopped-service intent.
        listServiceAsRunning();
        init.makeStopService();
        assertEquals(BGService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void appInTheBackgroundWaitsTheLongInterval() throws Exception {
        host.signIn();
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(host.app.getPackageName(), 1, null);
        // With the app's only process marked cached, the worker should treat the app as in the
        // background.
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(app));
        new ServiceInit(host.app).makeStartService(120000);
        host.startRecordedServices();
        // fetch_interval is private and read by reflection; settle waits until it turns positive,
        // meaning the worker has chosen an interval.
        Field interval = BGService.class.getDeclaredField("fetch_interval");
        interval.setAccessible(true);
        host.settle(() -> {
            try {
                return interval.getLong(host.service()) > 0;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // In the background the worker is expected to wait 1800000 ms (30 minutes) rather than the
        // 120000 ms passed at start.
        assertEquals(1800000L, interval.getLong(host.service()));
    }

    private void listServiceAsRunning() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(host.app, BGService.class);
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
    }

    /**
     * Idling the main looper lets the receiver handle the broadcast, and the result is the service
     * start it recorded, or null when it started none.
     */
    private Intent broadcastAndNextStart(String action) {
        host.app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(host.app).getNextStartedService();
    }

    @Test
    public void receiverStartsServiceOnBootAndRestartUnlessRunning() {
        assertEquals(BGService.class.getName(), broadcastAndNextStart(Intent.ACTION_BOOT_COMPLETED).getComponent().getClassName());
        assertEquals(BGService.class.getName(), broadcastAndNextStart("RestartMe").getComponent().getClassName());

        // Once BGService is listed as running, "RestartMe" must not start it again.
        listServiceAsRunning();
        assertNull(broadcastAndNextStart("RestartMe"));
    }
}
