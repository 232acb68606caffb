package com.melsafen.tntrail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.melsafen.tntrail.bgService.BGService;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.TrackingBackend;

/**
 * The host's part that Robolectric leaves out, shared by the tests and the start: the backend
 * stand-in on a copy of the shipped data file, the app's Volley queue sending every
 * https://host/path to it, and BGService created, bound and started as Android would.
 */
public final class AppHost extends ExternalResource {
    public Application app;
    public Path data;
    private TrackingBackend backend;
    private RequestQueue queue;
    private final AtomicInteger inFlight = new AtomicInteger();
    private ServiceController<BGService> service;
    private int startId;

    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(BGService.class);
        data = Files.createTempFile("tntrail", ".json");
        Files.copy(Paths.get("stubs/server/data.json"), data, StandardCopyOption.REPLACE_EXISTING);
        backend = TrackingBackend.start(data);
        queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack(
                address -> address.replaceFirst("^https?://[^/]+", url("")))));
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                inFlight.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                inFlight.decrementAndGet();
            }
        });
        queue.start();
        Field requestQueue = RailUtil.class.getDeclaredField("requestQueue");
        requestQueue.setAccessible(true);
        requestQueue.set(null, queue);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BGService.class),
                service.create().get().onBind(null));
    }

    /** The stand-in's own address for a path, for calls that do not go through Volley. */
    public String url(String path) {
        return "http://127.0.0.1:" + backend.port() + path;
    }

    public BGService service() {
        return service.get();
    }

    /** Starts BGService with each start intent that the app has sent since the last call. */
    public void startRecordedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the main looper until no request is in flight and the condition holds (30 s at most). */
    public void settle(BooleanSupplier until) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        } while ((inFlight.get() > 0 || !until.getAsBoolean()) && System.currentTimeMillis() < end);
    }

    public void settle() throws InterruptedException {
        settle(() -> true);
    }

    /** The app's preference file of that name (one of the R.string file names). */
    public SharedPreferences prefs(int name) {
        return app.getSharedPreferences(app.getString(name), Context.MODE_PRIVATE);
    }

    /** Saves what a successful sign-in as the data file's user saves. */
    public void signIn() {
        prefs(R.string.user_login_status).edit()
                .putString("userid", "patrol").putString("orgid", "11").putBoolean("isLoggedIn", true).commit();
    }

    /** Opens the dashboard as sign-in does, and starts the service that it starts. */
    public MainActivity openDashboard() throws InterruptedException {
        MainActivity dashboard = launch(MainActivity.class, new Intent(app, MainActivity.class).putExtra("Activity", "LoginActivity"));
        startRecordedServices();
        settle();
        return dashboard;
    }

    /** Opens the screen that the intent names, and lets it load. */
    public <T extends Activity> T launch(Class<T> type, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** The message of the dialog shown last. */
    public static String lastDialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    public JSONObject readData() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
    }

    public void writeData(JSONObject json) throws Exception {
        Files.write(data, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void after() {
        if (startId > 0) {
            service.destroy();
        }
        queue.stop();
        backend.stop();
        data.toFile().delete();
    }
}
