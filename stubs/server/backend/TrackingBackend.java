// Stand-in for the tracking backend, which cannot be had here: a small HTTP server on 127.0.0.1
// that answers the app's form POSTs from a JSON data file, read again on every request.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * A position's "time" in the data file is in minutes from the moment this server started
 * (negative: before it); positions still ahead of the clock are not reported yet.
 */
public final class TrackingBackend {
    private final HttpServer server;
    private final Path dataFile;
    private final long startMillis = System.currentTimeMillis();

    private TrackingBackend(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static TrackingBackend start(Path dataFile) throws IOException {
        return new TrackingBackend(dataFile);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int code = 200;
        try {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/tntAndroidLogin")) {
                answer = login(data, form).toString();
            } else if (path.endsWith("/tntServiceGetCurrentStatus") || path.endsWith("/serviceGetCurrentStatus")) {
                answer = currentStatus(data, form).toString();
            } else if (path.endsWith("/tntServiceRail")) {
                answer = ("getsections".equals(form.get("action")) ? sections(data, form) : sectionPath(data, form)).toString();
            } else if (path.endsWith("/tntServiceGetReport")) {
                answer = report(data, form).toString();
            } else if (path.endsWith("/tntGeoFenceList")) {
                answer = fences(data, form).toString();
            } else {
                code = 404;
                answer = "{}";
            }
        } catch (Exception e) {
            code = 500;
            answer = "{\"status\":\"error\",\"errormsg\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static JSONObject refusal(String key, String message) throws Exception {
        return new JSONObject().put("status", "error").put(key, message);
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", "ok");
    }

    private static JSONObject find(JSONArray records, String key, String value) throws Exception {
        for (int i = 0; i < records.length(); i++) {
            if (records.getJSONObject(i).optString(key).equals(value)) {
                return records.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject login(JSONObject data, Map<String, String> form) throws Exception {
        JSONObject user = find(data.getJSONArray("users"), "userid", form.getOrDefault("userid", ""));
        if (user == null || !user.getString("password").equals(form.get("password"))) {
            return refusal("errmsg", "Invalid user ID or password");
        }
        return ok().put("userid", user.getString("userid")).put("orgid", user.getString("orgid"));
    }

    private boolean knownOrg(JSONObject data, String orgid) throws Exception {
        return orgid != null && find(data.getJSONArray("users"), "orgid", orgid) != null;
    }

    private long timeOf(JSONObject position) throws Exception {
        return startMillis + Math.round(position.getDouble("time") * 60000);
    }

    /** The device's positions that are not in the future, in time order. */
    private List<JSONObject> pastPositions(JSONObject device) throws Exception {
        List<JSONObject> positions = new ArrayList<>();
        JSONArray all = device.getJSONArray("positions");
        long now = System.currentTimeMillis();
        for (int i = 0; i < all.length(); i++) {
            if (timeOf(all.getJSONObject(i)) <= now) {
                positions.add(all.getJSONObject(i));
            }
        }
        positions.sort((a, b) -> Double.compare(a.optDouble("time"), b.optDouble("time")));
        return positions;
    }

    private JSONObject currentStatus(JSONObject data, Map<String, String> form) throws Exception {
        String orgid = form.get("orgid");
        if (!knownOrg(data, orgid)) {
            return refusal("errormsg", "Unknown organisation");
        }
        SimpleDateFormat packetFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        packetFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat readable = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.US);
        JSONArray response = new JSONArray();
        JSONArray devices = data.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            String vehicleid = form.get("vehicleid");
            if (!orgid.equals(device.getString("orgid")) || (vehicleid != null && !vehicleid.equals(device.getString("vehicleid")))) {
                continue;
            }
            JSONObject record = new JSONObject(device.toString());
            record.remove("positions");
            List<JSONObject> positions = pastPositions(device);
            if (!positions.isEmpty()) {
                JSONObject latest = positions.get(positions.size() - 1);
                Date time = new Date(timeOf(latest));
                record.put("datetime_pkt_str", packetFormat.format(time));
                record.put("data_received_str", readable.format(time));
                record.put("currentLat", latest.getDouble("lat"));
                record.put("currentLong", latest.getDouble("long"));
                record.put("speed", latest.getInt("speed"));
                record.put("location", latest.getString("location"));
            }
            response.put(record);
        }
        return ok().put("response", response);
    }

    private JSONObject sections(JSONObject data, Map<String, String> form) throws Exception {
        String orgid = form.get("orgid");
        if (!knownOrg(data, orgid)) {
            return refusal("errormsg", "Unknown organisation");
        }
        JSONObject response = new JSONObject();
        JSONArray sections = data.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            if (orgid.equals(section.getString("orgid"))) {
                JSONObject device = find(data.getJSONArray("devices"), "vehicleid", section.getString("vehicleid"));
                response.put(section.getString("sectionid"), new JSONObject()
                        .put("sectionid", section.getString("sectionid"))
                        .put("kms_txt_from", section.getString("from"))
                        .put("kms_txt_to", section.getString("to"))
                        .put("vehicleid", section.getString("vehicleid"))
                        .put("nick_name", device == null ? "" : device.getString("nick_name")));
            }
        }
        return ok().put("response", response);
    }

    private JSONObject sectionPath(JSONObject data, Map<String, String> form) throws Exception {
        JSONObject section = find(data.getJSONArray("sections"), "sectionid", form.getOrDefault("sectionid", ""));
        if (section == null) {
            return refusal("errormsg", "Unknown section");
        }
        return ok().put("response", new JSONObject().put("latLng", section.getJSONArray("path")));
    }

    /** The form's date and 12-hour time ("from" or "to"), on this machine's clock. */
    private static long formTime(Map<String, String> form, String prefix) {
        Calendar c = Calendar.getInstance();
        c.clear();
        int hour = Integer.parseInt(form.get(prefix + "_hr")) % 12 + ("PM".equalsIgnoreCase(form.get(prefix + "_ampm")) ? 12 : 0);
        c.set(Integer.parseInt(form.get(prefix + "_yr")), Integer.parseInt(form.get(prefix + "_mo")) - 1,
                Integer.parseInt(form.get(prefix + "_dt")), hour, Integer.parseInt(form.get(prefix + "_min")));
        return c.getTimeInMillis();
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Whether the point lies inside the fence, a polygon of [lat, long] corners. */
    static boolean inside(JSONArray fence, double lat, double lng) throws Exception {
        boolean in = false;
        for (int i = 0, j = fence.length() - 1; i < fence.length(); j = i++) {
            double yi = fence.getJSONArray(i).getDouble(0), xi = fence.getJSONArray(i).getDouble(1);
            double yj = fence.getJSONArray(j).getDouble(0), xj = fence.getJSONArray(j).getDouble(1);
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }

    private JSONObject report(JSONObject data, Map<String, String> form) throws Exception {
        JSONObject section = find(data.getJSONArray("sections"), "sectionid", form.getOrDefault("sectionid", ""));
        JSONObject device = find(data.getJSONArray("devices"), "vehicleid", form.getOrDefault("vehicleid", ""));
        if (section == null || device == null) {
            return refusal("errormsg", "Unknown section or device");
        }
        long from = formTime(form, "from");
        long to = formTime(form, "to") + 59999;
        JSONArray lats = new JSONArray();
        JSONArray lngs = new JSONArray();
        double distance = 0;
        long beatMillis = 0;
        int trips = 0;
        String lastFence = null;
        JSONObject previous = null;
        long first = 0, last = 0;
        for (JSONObject p : pastPositions(device)) {
            long time = timeOf(p);
            if (time < from || time > to) {
                continue;
            }
            double lat = p.getDouble("lat"), lng = p.getDouble("long");
            lats.put(lat);
            lngs.put(lng);
            if (previous == null) {
                first = time;
            } else {
                distance += km(previous.getDouble("lat"), previous.getDouble("long"), lat, lng);
                if (previous.getInt("speed") > 0) {
                    beatMillis += time - timeOf(previous);
                }
            }
            String fence = inside(section.getJSONArray("start_fence"), lat, lng) ? "start"
                    : inside(section.getJSONArray("end_fence"), lat, lng) ? "end" : null;
            if (fence != null) {
                if (lastFence != null && !fence.equals(lastFence)) {
                    trips++;
                }
                lastFence = fence;
            }
            previous = p;
            last = time;
        }
        int shift = (int) ((last - first) / 60000);
        int beat = (int) (beatMillis / 60000);
        JSONObject numbers = new JSONObject()
                .put("device", device.getString("nick_name"))
                .put("report_date", form.get("from_dt") + "/" + form.get("from_mo") + "/" + form.get("from_yr"))
                .put("keyman_name", section.getString("keyman_name"))
                .put("keyman_mobile_no", section.getString("keyman_mobile"))
                .put("acNumTrips", String.valueOf(trips))
                .put("exNumTrips", String.valueOf(section.getInt("expected_trips")))
                .put("acDistanceTotal", String.format(Locale.US, "%.3f", distance))
                .put("exDistanceTotal", String.format(Locale.US, "%.3f", section.getDouble("distance_km")))
                .put("acShiftMinTotal", String.valueOf(shift))
                .put("exShiftMinTotal", String.valueOf(section.getInt("shift_min")))
                .put("acBeatMinTotal", String.valueOf(beat))
                .put("exBeatMinTotal", String.valueOf(section.getInt("beat_min")))
                .put("num_trips_exception_total", String.valueOf(trips < section.getInt("expected_trips")))
                .put("trip_distance_exception_total", String.valueOf(distance < section.getDouble("distance_km")))
                .put("trip_time_exception_total", String.valueOf(shift < section.getInt("shift_min")))
                .put("beat_halt_exception_total", String.valueOf(beat < section.getInt("beat_min")));
        for (String key : new String[]{"pw", "station"}) {
            if (device.has(key)) {
                numbers.put(key, device.get(key));
            }
        }
        return ok().put("vLatitude", lats).put("vLongitude", lngs).put("tripsCnt", String.valueOf(trips)).put("numbers", numbers);
    }

    private static JSONObject fence(String location, JSONArray corners) throws Exception {
        JSONObject fence = new JSONObject().put("location", location);
        for (int i = 0; i < 4; i++) {
            fence.put("point" + (i + 1) + "LAT", corners.getJSONArray(i).getDouble(0));
            fence.put("point" + (i + 1) + "LONG", corners.getJSONArray(i).getDouble(1));
        }
        return fence;
    }

    private JSONObject fences(JSONObject data, Map<String, String> form) throws Exception {
        JSONObject section = find(data.getJSONArray("sections"), "sectionid", form.getOrDefault("vehicleid", ""));
        if (section == null) {
            return refusal("errormsg", "Unknown section");
        }
        return ok().put("response", new JSONArray()
                .put(fence("Start" + section.getString("from"), section.getJSONArray("start_fence")))
                .put(fence("End" + section.getString("to"), section.getJSONArray("end_fence"))));
    }
}
