/*
 * Shows the live state of one tracked device, chosen by nickname from the intent: a report panel
 * of text fields above a map whose marker glides toward each new position. onMapReady first feeds
 * a cached status response from shared preferences into getDetails. After that, refreshTrackLive
 * posts a fresh status request every 20 seconds, and each response goes through the same
 * getDetails path. getDetails fills the views for the matching entry and calls getDiff, which sets
 * on/off from the packet age; loadMap then places the marker and queues interpolated points.
 * liveTRunnable, a second loop on the same Handler, drains that queue one point per tick, moving
 * the marker, extending a blue trail and following it with the camera.
 */
package com.melsafen.tntrail;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lifecycle callbacks start and stop both Handler loops, so polling and marker animation run only
 * between onResume and onPause.
 */
public class SegmentReportActivity extends AppCompatActivity implements OnMapReadyCallback{

    /**
     * Filled by getDetails; each fullscreen_* view mirrors a panel value inside the overlay card
     * that is shown only while the map fills the screen.
     */
    TextView duty, dateTime, sectiontv, location, device_name, device_contact, patrolman_name,
             patrolman_contact, fullscreen_location, fullscreen_date, fullscreen_speed, fullscreen_status,
             fullscreen_deviceId, driver_desig, panic_status, callPatrolmantv,callDevicetv, stationtv,dashboard_speed;
    MapView mapView;
    /**
     * markerPoint is the newest fix placed by loadMap, and prevPoint is the fix before it;
     * liveTRunnable uses them for the idle-distance check and the camera bearing.
     */
    LatLng prevPoint, markerPoint;
    Context mContext;
    LinearLayout mapLayout, reportLayout, linearLayout, callDevice, callPatrolman;
    CardView cardView, fullscreen_cardview;
    /**
     * True when the last packet is at least RailConstant.devInActivePeriodTime old. liveTRunnable
     * and loadMap then show the stop icon and "inactive" text.
     */
    boolean packet_Status;
    /**
     * Taken from the intent extras: selected_nick_Name picks the entry out of the response array,
     * and vehicleId is sent as a request parameter.
     */
    String selected_nick_Name = null, vehicleId = null;
    /**
     * Created during activity construction, so it posts to the main thread; both refreshTrackLive
     * and liveTRunnable run here and may touch views and the map directly.
     */
    Handler handler = new Handler();
    Marker marker;
    /**
     * stop_handler is checked by refreshTrackLive before it re-posts itself. fullscreen is true
     * while the split layout with the report panel is shown, and false while the map fills the
     * screen.
     */
    Boolean stop_handler = false, fullscreen = true;
    /**
     * Speed of the last matched entry, passed to RailUtil.generateMidPoints to set how finely the
     * next segment is split.
     */
    int speed;
    /**
     * latArray and lngArray hold at most one fix, the previous one, because loadMap clears them
     * before appending the new fix.
     */
    ArrayList<Double> latArray = new ArrayList<>();
    ArrayList<Double> lngArray = new ArrayList<>();
    ArrayList<LatLng> mLatlngMidPoints = new ArrayList<>();
    /**
     * The initial zoom-in animation runs only while this is 1; loadMap increments it after the
     * first run.
     */
    int animateCamera =1;
    /**
     * FIFO queue of interpolated positions. loadMap appends whole segments, and liveTRunnable
     * consumes from index 0.
     */
    private ArrayList<LatLng> midPointsList = new ArrayList<>();
    /**
     * Delay in milliseconds between marker steps; it stays 500 until loadMap first interpolates a
     * segment.
     */
    private long moveMarkerTime = 500;
    /**
     * Set by liveTRunnable when the marker step is within 0.1 of the newest fix; loadMap reads it
     * to choose a yellow rather than green icon when the device is on.
     */
    private boolean is_idle = false;


    /**
     * Binds the views and starts the asynchronous map load, whose callback onMapReady triggers the
     * first data pass. It also wires the two call buttons to open the dialer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        RailUtil.logger("SegmentReportActivity","Entering onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_segment_report);
        mContext = SegmentReportActivity.this;

        /**
         * adding toolbar and back button
         */
        Toolbar toolbar = (Toolbar) findViewById(R.id.segmentDetailToolbar);
        setSupportActionBar(toolbar);
        try {
            // getSupportActionBar can return null; the resulting exception is only logged and the
            // screen continues without an up arrow.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch(Exception e){
            RailUtil.handleException("StatusActivity",e);
        }

        // reading data passed in by intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selected_nick_Name = extras.getString("nick_Name");
            vehicleId = extras.getString("vehicle_Id");
            RailUtil.logger("SegmentReportActivity", "Selected Nickname= " + selected_nick_Name);
            RailUtil.logger("SegmentReportActivity", "Selected Vehicleid= " + vehicleId);
        } else {
            // With no extras, fullscreen is still true, so onBackPressed calls finish. The rest of
            // onCreate still runs before the activity closes.
            onBackPressed();
        }

        mapLayout = (LinearLayout)findViewById(R.id.map_layout);
        reportLayout = (LinearLayout)findViewById(R.id.segmentInfo);
        linearLayout = (LinearLayout)findViewById(R.id.dashboard_details);
        cardView = (CardView)findViewById(R.id.dashboard);
        fullscreen_cardview = (CardView)findViewById(R.id.fullscreen_dashboard);
        duty = (TextView)findViewById(R.id.duty_value);
        dateTime = (TextView)findViewById(R.id.datetime_value);
        sectiontv = (TextView)findViewById(R.id.segment_value);
        location = (TextView)findViewById(R.id.location_value);
        device_name = (TextView)findViewById(R.id.device_name);
        device_contact = (TextView)findViewById(R.id.device_mobile);
        patrolman_name = (TextView)findViewById(R.id.patrolman_name);
        patrolman_contact = (TextView)findViewById(R.id.patrol_mobile);
        driver_desig = (TextView)findViewById(R.id.designation);
        panic_status = (TextView)findViewById(R.id.panicStatus);
        callPatrolmantv = (TextView)findViewById(R.id.callPatrolman);
        callDevicetv = (TextView)findViewById(R.id.callDevice);
        stationtv = (TextView)findViewById(R.id.stationValue);
        fullscreen_location = (TextView)findViewById(R.id.fullscreen_loc);
        fullscreen_date = (TextView)findViewById(R.id.time);
        fullscreen_speed = (TextView)findViewById(R.id.speed);
        dashboard_speed = (TextView) findViewById(R.id.dashboard_speed);
        fullscreen_deviceId = (TextView)findViewById(R.id.fullscreen_device);
        fullscreen_status = (TextView)findViewById(R.id.fullscreen_status);

        // map implementation
        mapView = (MapView) findViewById(R.id.segmentMapview);
        // MapView requires its host to forward lifecycle calls; onCreate here must be matched by
        // the onResume, onPause, onDestroy and onSaveInstanceState forwards below.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        // call to the device from the application
        callDevice = (LinearLayout)findViewById(R.id.callingDevice);
        callDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getDetails writes the notConfigured text when the server omits a number, so
                // matching it shows an alert instead of dialing the placeholder.
                if(device_contact.getText().equals(getString(R.string.notConfigured))) {
                    RailUtil.showAlert(mContext, getString(R.string.app_fullname), getString(R.string.contact_undefined));
                } else {
                    call((String) device_contact.getText());
                }
            }
        });

        // call to the patrolman from the application
        callPatrolman = (LinearLayout)findViewById(R.id.callingPatrolman);
        callPatrolman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same placeholder check as the device button, applied to the driver number.
                if(patrolman_contact.getText().equals(getString(R.string.notConfigured))) {
                    RailUtil.showAlert(mContext, getString(R.string.app_fullname), getString(R.string.contact_undefined));
                } else {
                    call((String) patrolman_contact.getText());
                }
            }
        });

        RailUtil.logger("SegmentReportActivity","Existing onCreate()");
    }

    /**
     * Resets stop_handler so a refreshTrackLive posted here keeps re-posting. The first network
     * refresh comes 20 seconds later, while the marker loop starts at once.
     */
    @Override
    protected void onResume() {
        mapView.onResume();
        stop_handler= false;
        handler.postDelayed(refreshTrackLive, 20000);
        handler.post(liveTRunnable);
        super.onResume();

    }

    /**
     * Removes only the pending refresh; the flag also stops a refresh that is already running from
     * re-posting.
     */
    @Override
    protected void onStop() {
        this.stop_handler = true;
        this.handler.removeCallbacks(this.refreshTrackLive);
        super.onStop();
    }

    /**
     * Cancels both loops and sets the flag, so no request or marker step runs while the activity
     * is not in the foreground.
     */
    @Override
    protected void onPause() {
        this.stop_handler = true;
        this.handler.removeCallbacks(this.refreshTrackLive);
        this.handler.removeCallbacks(this.liveTRunnable);
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * While the map fills the screen, back restores the split layout instead of leaving. This path
     * uses menu and mgoogleMap, so both must already be set.
     */
    @Override
    public void onBackPressed() {
        RailUtil.logger("SegmentReportActivity","Entering onBackPressed()");
        if(fullscreen == false) {
            reportLayout.setVisibility(View.VISIBLE);
            fullscreen_cardview.setVisibility(View.GONE);
            mgoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // A height of 0 with weight 0.5 lets the map take half of the parent's weighted space,
            // matching the non-fullscreen state.
            LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f);
            mapLayout.setLayoutParams(mapParams);
            menu.findItem(R.id.fullScreen).setIcon(R.drawable.fullscreen);
            fullscreen = true;

        } else {
            finish();
        }
        RailUtil.logger("SegmentReportActivity","Existing onBackPressed()");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        RailUtil.logger("SegmentReportActivity","Entering onCreateOptionsMenu()");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_segment, menu);
        // Kept so onBackPressed and the fullscreen toggle can change icons and checked items
        // outside this callback.
        this.menu = menu;
        return true;
    }

    private Menu menu;

    /**
     * The fullscreen item toggles between two layouts and also forces the matching map type,
     * keeping the radio items in the menu in step with the map. The three map-type items only
     * switch the tile style.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if(item.getItemId() == R.id.fullScreen) {
            if(fullscreen == true) {
                // Entering fullscreen hides the report panel, shows the overlay card, switches to
                // hybrid tiles and sets the map to MATCH_PARENT in both directions.
                menu.findItem(R.id.maptype_hybrid).setChecked(true);
                reportLayout.setVisibility(View.GONE);
                fullscreen_cardview.setVisibility(View.VISIBLE);
                mgoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                mapLayout.setLayoutParams(mapParams);
                item.setIcon(R.drawable.fullscreenexit);
                fullscreen = false;
            } else {
                // Leaving fullscreen mirrors onBackPressed and also restores the normal map-type
                // check.
                menu.findItem(R.id.maptype_normal).setChecked(true);
                reportLayout.setVisibility(View.VISIBLE);
                fullscreen_cardview.setVisibility(View.GONE);
                mgoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f);
                mapLayout.setLayoutParams(mapParams);
                item.setIcon(R.drawable.fullscreen);
                fullscreen = true;
            }
        } else if(item.getItemId() == R.id.maptype_normal) {
            mgoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            item.setChecked(true);
        } else if(item.getItemId() == R.id.maptype_hybrid) {
            mgoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            item.setChecked(true);
        } else if(item.getItemId() == R.id.maptype_terrain) {
            mgoogleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            item.setChecked(true);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Null until onMapReady runs; every map call in this class goes through this field.
     */
    GoogleMap mgoogleMap;
    /**
     * Stores the map and runs the first getDetails pass on a status response cached in shared
     * preferences. The screen is therefore filled before the first network refresh, 20 seconds
     * after onResume.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        RailUtil.logger("SegmentReportActivity","Entering onMapReady()");
        this.mgoogleMap = googleMap;
        try {
            MapsInitializer.initialize(mContext);
            mgoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mgoogleMap.getUiSettings().setScrollGesturesEnabled(true);

            // reading data from shared preference
            SharedPreferences preferences = mContext.getSharedPreferences(getString(R.string.user_currentStatus_response), Context.MODE_PRIVATE);
            // If nothing is cached, result is null and getDetails ends in its exception handler,
            // so the screen stays empty until the first refresh.
            String result =  preferences.getString("currentStatus_Response", null);
            getDetails(result);
        } catch(Exception e){
            RailUtil.handleException("SegmentReportActivity",e);
        }
        RailUtil.logger("SegmentReportActivity","Existing onMapReady()");
    }

    /**
     * Polls the status service every 20 seconds. Each run posts itself again only while
     * stop_handler is false.
     */
    Runnable refreshTrackLive = new Runnable() {
        public void run() {
            if(stop_handler) {
                RailUtil.logger("SegmentReportActivity","****Handler Stoped****");
            } else {
                RailUtil.logger("SegmentReportActivity","****REFRESH HANDLER****");
                trackLive();
                handler.postDelayed(this, 20000);
            }
        }
    };

    /**
     * Builds form parameters from the stored user and organisation ids, the vehicle id and extra
     * identity values, then posts them. A response goes to getDetails; an error is only logged, so
     * the map and panel keep their last state.
     */
    private void trackLive() {
        RailUtil.logger("SegmentReportActivity", "vehicleid = " + vehicleId);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userid", RailUtil.getUserID(mContext));
        params.put("orgid", RailUtil.getOrgID(mContext));
        params.put("israil", "true");
        params.put("gcmToken", "");
        params.put("vehicleid", vehicleId);
        RailUtil.logger("SegmentReportActivity", "userid : " + RailUtil.getUserID(mContext));
        params.putAll(RailUtil.getExtraIdentitiesHashMap(this));
        RailUtil.httpPostRequest(mContext, "https://railways.example/tnt/servlet/tntServiceGetCurrentStatus", params, false, false, null, null, new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                getDetails(response);
            }
            @Override
            public void onErrorResponse(VolleyError error) {
                RailUtil.logger("SegmentReportActivity", "VolleyError= " +error);
            }
        });
        RailUtil.logger("SegmentReportActivity","Existing trackLive()");
    }

    /**
     * Parses a status response and handles every array entry whose nick_name equals
     * selected_nick_Name: it fills the text views, then hands the packet time and position to
     * getDiff. If several entries match, each one is processed in turn and the last one's text
     * stays on screen. A status other than "ok" shows errormsg and runs onBackPressed when OK is
     * tapped. A parse failure goes to the handler at the end and leaves the views as they were.
     */
    private void getDetails(String response)
    {
        RailUtil.logger("SegmentReportActivity","Entering getDetails()");
        try {
            JSONObject jsonObj = new JSONObject(response);
            if("ok".equals(jsonObj.getString("status"))) {
                JSONArray jsonArray = jsonObj.getJSONArray("response");
                RailUtil.logger("SegmentReportActivity", "******JSONArray Length= " + jsonArray.length());
                // Declared outside the loop, so a matched entry that lacks a key reuses the value
                // from an earlier match, or null if there was none.
                Double latitude = null;
                Double longitude = null;
                String deviceDateLiveAPI = null;
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);

                        // checking for nick_name and displaying details according
                        if (object.has("nick_name")) {
                                // Entries with another nickname are skipped silently; only entries
                                // without the key are logged.
                                if(object.getString("nick_name").equals(selected_nick_Name)) {
                                    RailUtil.logger("SegmentReportActivity", "Nick name matched, unitid = " + object.getString("unitid"));
                                    // current location
                                    if (object.has("currentLat")) {
                                        latitude = object.getDouble("currentLat");
                                        RailUtil.logger("SegmentReportActivity", "currentLat= " + latitude);
                                    } else {
                                        RailUtil.logger("SegmentReportActivity", "Key currentLat not configured");
                                    }
                                    if (object.has("currentLong")) {
                                        longitude = object.getDouble("currentLong");
                                        RailUtil.logger("SegmentReportActivity", "longitude= " + longitude);
                                    } else {
                                        RailUtil.logger("SegmentReportActivity", "Key longitude not configured");
                                    }
                                    // device nickname
                                    if (object.has("nick_name")) {
                                        device_name.setText(object.getString("nick_name"));
                                        fullscreen_deviceId.setText(object.getString("nick_name"));
                                        RailUtil.logger("SegmentReportActivity", "nick_name= " + object.getString("nick_name"));
                                    } else {
                                        device_name.setText(getString(R.string.notConfigured));
                                        fullscreen_deviceId.setText(getString(R.string.notConfigured));
                                        RailUtil.logger("SegmentReportActivity", "Key latitude not configured");
                                    }
                                    // device mobile
                                    if (object.has("device_mobile")) {
                                        device_contact.setText(object.getString("device_mobile"));
                                        callDevicetv.setVisibility(View.VISIBLE);
                                        RailUtil.logger("SegmentReportActivity", "deviceMobile= " + object.getString("device_mobile"));
                                    } else {
                                        device_contact.setText(getString(R.string.notConfigured));
                                        callDevicetv.setVisibility(View.GONE);
                                        RailUtil.logger("SegmentReportActivity", "Key device_mobile not configured");
                                    }
                                    // driver mobile
                                    if (object.has("driver_mobile")) {
                                        patrolman_contact.setText(object.getString("driver_mobile"));
                                        callPatrolmantv.setVisibility(View.VISIBLE);
                                        RailUtil.logger("SegmentReportActivity", "patrolManMobile= " + object.getString("driver_mobile"));
                                    } else {
                                        patrolman_contact.setText(getString(R.string.notConfigured));
                                        callPatrolmantv.setVisibility(View.GONE);
                                        RailUtil.logger("SegmentReportActivity", "Key driver_mobile not configured");
                                    }
                                    // driver designation
                                    if (object.has("driver_desig")) {
                                        // org.json returns the string "null" for a JSON null, so a
                                        // null or empty designation falls back to the default text
                                        // just as an absent key does.
                                        if (object.getString("driver_desig").equals("null") || object.getString("driver_desig").isEmpty()) {
                                            driver_desig.setText(getString(R.string.driver));
                                        } else {
                                            /**
                                             * code for making first letter captial and other small
                                             */
                                            String startWithCapital = object.getString("driver_desig").substring(0, 1) +
                                                    object.getString("driver_desig").substring(1).toLowerCase();
                                            driver_desig.setText(startWithCapital);
                                        }
                                    } else {
                                        driver_desig.setText(getString(R.string.driver));
                                        RailUtil.logger("SegmentReportActivity", "Key driver not configured");
                                    }
                                    // device pw
                                    if (object.has("pw") && !object.getString("pw").equals("null")) {
                                        stationtv.setText(object.getString("pw"));
                                    } else {
                                        if (object.has("station") && !object.getString("station").equals("null")) {
                                            stationtv.setText(object.getString("station"));
                                        } else {
                                            stationtv.setText(getString(R.string.notConfigured));
                                        }
                                    }

                                    // driver name
                                    if (object.has("driver")) {
                                        patrolman_name.setText(object.getString("driver"));
                                        RailUtil.logger("SegmentReportActivity", "patrolManName= " + object.getString("driver"));
                                    } else {
                                        patrolman_name.setText(getString(R.string.notConfigured));
                                        RailUtil.logger("SegmentReportActivity", "Key driver not configured");
                                    }
                                    // section
                                    if (object.has("section_name")) {
                                        sectiontv.setText(object.getString("section_name"));
                                        RailUtil.logger("SegmentReportActivity", "section= " + object.getString("section_name"));
                                    } else {
                                        sectiontv.setText(getString(R.string.notConfigured));
                                        RailUtil.logger("SegmentReportActivity", "Key section_name not configured");
                                    }

                                    // device time received at server
                                    if (object.has("data_received_str")) {
                                        dateTime.setText(object.getString("data_received_str"));
                                        fullscreen_date.setText(object.getString("data_received_str"));
                                    } else {
                                        dateTime.setText(getString(R.string.notConfigured));
                                        fullscreen_date.setText(getString(R.string.notConfigured));
                                    }
                                    // device packet time
                                    if (object.has("datetime_pkt_str")) {
                                        deviceDateLiveAPI = object.getString("datetime_pkt_str");
                                    } else {
                                        RailUtil.logger("SegmentReportActivity", "Key datetime_pkt_str not configured");
                                    }

                                    // device location
                                    if (object.has("location")) {
                                        location.setText(object.getString("location"));
                                        fullscreen_location.setText(object.getString("location"));
                                    } else {
                                        location.setText(getString(R.string.notConfigured));
                                        fullscreen_location.setText(getString(R.string.notConfigured));
                                    }
                                    // device speed
                                    if (object.has("speed")) {
                                        // The speed must be an integer string. Something like
                                        // "12.5" makes parseInt throw, which jumps to the catch
                                        // and skips getDiff for this entry.
                                        speed = Integer.parseInt(object.getString("speed"));
                                        dashboard_speed.setText(String.format("%s %s", object.getString("speed"), getString(R.string.kmph)));
                                        fullscreen_speed.setText(String.format("%s %s", object.getString("speed"), getString(R.string.kmph)));
                                    } else {
                                        dashboard_speed.setText(getString(R.string.notConfigured));
                                        fullscreen_speed.setText(getString(R.string.notConfigured));
                                    }
                                    // panic button
                                    if (object.has("isPanicButton")) {
                                        // A value of "true" colours the indicator with
                                        // R.color.Off; any other value uses R.color.On.
                                        if (object.getString("isPanicButton").equals("true")) {
                                            panic_status.setBackgroundColor(getResources().getColor(R.color.Off));
                                        } else {
                                            panic_status.setBackgroundColor(getResources().getColor(R.color.On));
                                        }
                                    } else {
                                        RailUtil.logger("SegmentReportActivity", "key isPanicButton not found!");
                                    }
                                    // Runs for each matched entry, after its text fields are set.
                                    getDiff(deviceDateLiveAPI, latitude, longitude);
                                }
                        } else {
                            RailUtil.logger("SegmentReportActivity", "key nick_name not found!");
                        }
                    }
                } else {
                    RailUtil.logger("SegmentReportActivity", "JSONArray Null!");
                }
            } else {
                RailUtil.showAlertOkCallback(mContext, getString(R.string.app_fullname),
                        jsonObj.getString("errormsg"), "ok", false, null, new AlertOkResponseListner() {
                            @Override
                            public void onOkclick(DialogInterface dialog, int whichButton) {
                                onBackPressed();
                            }
                            @Override
                            public void cancelClick(DialogInterface dialog, int whichButton) {

                            }
                        });
            }
        } catch(Exception e) {
            RailUtil.handleException("SegmentReportActivity",e);
        }
        RailUtil.logger("SegmentReportActivity","Existing getDetails()");
    }

    /**
     * Compares the packet time with now to set the on/off state, then calls loadMap. Both times
     * are epoch milliseconds; the packet string is read as UTC in the form "yyyy-MM-dd HH:mm:ss".
     * For example, a packet 10 minutes old gives diffMilis = 600000; if that is at least
     * RailConstant.devInActivePeriodTime, the device shows Off. A null or unparsable string means
     * loadMap is not reached, and the marker keeps its last position.
     */
    private void getDiff(String deviceDateLiveAPI, Double latitude, Double longitude) {
        RailUtil.logger("SegmentReportActivity","Entering getDiff()");
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        long current_time_milis = c.getTimeInMillis();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date deviceDate = sdf.parse(deviceDateLiveAPI);
            long deviceTime_milis = deviceDate.getTime();
            RailUtil.logger("StatusActivity","PKT Time: " +deviceDateLiveAPI);
            long diffMilis = current_time_milis - deviceTime_milis;
            if (diffMilis >= RailConstant.devInActivePeriodTime) {
                RailUtil.logger("SegmentReportActivity", "******TIME DIFFERENCE= " + diffMilis);
                packet_Status = true; // on/off status of the device
                duty.setText(getString(R.string.Off));
            } else {
                RailUtil.logger("SegmentReportActivity", "******TIME DIFFERENCE= " + diffMilis);
                packet_Status = false; // on/off status of the device
                duty.setText(getString(R.string.On));
            }
            loadMap(packet_Status, latitude, longitude);
        } catch (ParseException e)
        {
            // A badly formatted time is only printed, so the duty text keeps its previous value.
            e.printStackTrace();
        }
        RailUtil.logger("SegmentReportActivity","Existing getDiff()");
    }

    /**
     * Creates the marker once and reuses it, sets its icon from the on/off and idle state, and
     * queues interpolated points from the previous fix to this one for liveTRunnable. Null
     * coordinates make the LatLng unboxing throw, which lands in the catch with nothing moved.
     */
    private void loadMap(Boolean packet_status, Double latitude, Double longitude) {
        RailUtil.logger("SegmentReportActivity","Entering loadMap()");
        try {
            if (RailUtil.isInternetConnectionAvailable(mContext)) {
                // code for MapView implementation
                markerPoint = new LatLng(latitude, longitude);
                // One marker is kept for the whole session. liveTRunnable relies on it existing,
                // and the queue is only filled after this line has run.
                if (marker == null) {
                    marker = mgoogleMap.addMarker(new MarkerOptions().position(markerPoint).visible(true));
                }

                if (packet_status){
                    fullscreen_status.setText(getString(R.string.inactive));
                    fullscreen_status.setTextColor(getResources().getColor(R.color.panic));
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.stop));
                }else{
                    if(is_idle) {
                        marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
                    } else {
                        marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                    }
                }

                // storing the latitude and longitude for the liveT
                if (latArray.size() != 0) {
                    mLatlngMidPoints.clear();
                    prevPoint = new LatLng(latArray.get(0), lngArray.get(0));
                    ArrayList<LatLng> pts = new ArrayList<LatLng>();
                    pts.add(prevPoint);
                    pts.add(markerPoint);
                    midPointsList.addAll(RailUtil.generateMidPoints(pts, speed));
                    // The step delay spreads the whole queue over about 15 or 20 seconds, close to
                    // the 20-second refresh interval. For example, 1000 queued points give
                    // 15000/1000 = 15 ms per step, and 400 give 20000/400 = 50 ms. Integer
                    // division means more than 15000 points give 0 ms.
                    if (midPointsList.size() > 700) {
                        moveMarkerTime = (15*1000)/midPointsList.size();
                    } else {
                        moveMarkerTime = (20*1000)/midPointsList.size();
                    }
                    // Clearing and then appending leaves only the newest fix stored, as the start
                    // of the next segment.
                    latArray.clear();
                    lngArray.clear();
                }
                latArray.add(latitude);
                lngArray.add(longitude);

                // Only the first placed fix gets this 2-second fly-in: zoom 20, bearing 60 and the
                // largest tilt RailUtil allows at that zoom. After that, liveTRunnable moves the
                // camera.
                if(animateCamera == 1 ) {
                    CameraPosition googlePlex = new CameraPosition.Builder()
                            .target(markerPoint)
                            .bearing(60)
                            .zoom(20)
                            .tilt(RailUtil.getMaximumTilt(20))
                            .build();
                    mgoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(googlePlex), 2000, null);
                    animateCamera++;
                }
                mgoogleMap.getUiSettings().setScrollGesturesEnabled(true);
            } else {
                // Without a connection no marker change is made, and this alert repeats on every
                // refresh that reaches here.
                RailUtil.showAlert(mContext, getString(R.string.error), getString(R.string.no_connection_maperror));
            }
        } catch(Exception e) {
            RailUtil.handleException("SegmentReportActivity",e);
        }
        RailUtil.logger("SegmentReportActivity","Existing loadMap()");
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and lets the user place the call; the
     * number is trimmed before it goes into the tel: URI.
     */
    private void call(String callNumber) {
        RailUtil.logger("SegmentReportActivity","Entering call()");
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:"+callNumber.trim()));
        startActivity(callIntent);
        RailUtil.logger("SegmentReportActivity","Existing call()");
    }

    /**
     * Moves the marker one queued point per tick, extends the trail and keeps the camera on the
     * marker. It re-posts itself after moveMarkerTime, or polls every 2 seconds while the queue is
     * empty.
     */
    private Runnable liveTRunnable = new Runnable() {
        @Override
        public void run() {
            RailUtil.logger("SegmentReportActivity","in livetRunnable" );
            RailUtil.logger("SegmentReportActivity","midPointsList size= " +midPointsList.size());
            if (midPointsList.size() > 0) {
                RailUtil.logger("SegmentReportActivity","midPointsList#Size = " +midPointsList.size());
                LatLng tmpPoint = midPointsList.get(0);
                RailUtil.logger("SegmentReportActivity","tmpPoint = " +tmpPoint);
                // An inactive device keeps the stop icon even while its marker is still being
                // animated along the queue.
                if(packet_Status) {
                    fullscreen_status.setText(getString(R.string.inactive));
                    fullscreen_status.setTextColor(getResources().getColor(R.color.panic));
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.stop));
                } else {
                    // The distance is from this step to the newest fix, not to the previous step.
                    // The marker therefore shows idle once the remaining gap drops below 0.1,
                    // which includes the last steps of every segment.
                    double livelatlng_dist = RailUtil.distance(tmpPoint, markerPoint);
                    RailUtil.logger("SegmentReportActivity","livelatlng_dist = " +livelatlng_dist);
                    if(livelatlng_dist < 0.1) {
                        is_idle = true;
                        fullscreen_status.setText(getString(R.string.idle));
                        fullscreen_status.setTextColor(getResources().getColor(R.color.idle));
                        marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
                    } else {
                        is_idle = false;
                        fullscreen_status.setText(getString(R.string.active));
                        fullscreen_status.setTextColor(getResources().getColor(R.color.lime));
                        marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                    }
                }
                // The marker is not null here, because the queue is only filled after loadMap has
                // created it.
                marker.setPosition(tmpPoint);

                // The first step creates the polyline; later steps read its points, append one and
                // write them back, so the trail keeps every visited step.
                if (polylineOptions == null) {
                    polylineOptions = new PolylineOptions();
                    polylineOptions.add(tmpPoint);
                    polylineOptions.width(8);
                    polylineOptions.color(Color.BLUE);
                    polylineOptions.geodesic(true);
                    liveTPolyline = mgoogleMap.addPolyline(polylineOptions);
                } else {
                    List<LatLng> points = liveTPolyline.getPoints();
                    points.add(tmpPoint);
                    liveTPolyline.setPoints(points);
                }
                // The head is removed only after it has been drawn, so each queued point is shown
                // exactly once.
                midPointsList.remove(0);
                // The camera follows only when the visible centre differs from the marker. It
                // keeps the current zoom and faces from prevPoint to markerPoint, so the bearing
                // changes once per segment rather than per step.
                if(!mgoogleMap.getProjection().getVisibleRegion().latLngBounds.getCenter().equals(marker.getPosition())){
                    CameraPosition.Builder cameraPosition = CameraPosition.builder();
                    cameraPosition.zoom(mgoogleMap.getCameraPosition().zoom);
                    cameraPosition.target(marker.getPosition());
                    cameraPosition.bearing(RailUtil.getBearing(prevPoint,markerPoint));
                    cameraPosition.tilt(RailUtil.getMaximumTilt(mgoogleMap.getCameraPosition().zoom));
                    mgoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition.build()));
                }
                RailUtil.logger("SegmentReportActivity","moveMarkerTime= " +moveMarkerTime);
                handler.postDelayed(this, moveMarkerTime);
            } else {
                handler.postDelayed(this, 2000);
            }
        }
    };

    /**
     * polylineOptions stays null until the first marker step; its null check decides between
     * creating the trail and extending liveTPolyline.
     */
    private PolylineOptions    polylineOptions;
    private Polyline liveTPolyline;
}
