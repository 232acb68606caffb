/*
 * Shows a report screen for one section and date: a planned path and two geofences on a map, a
 * summary of stored report values with four exception flags, and an animated replay of a second
 * coordinate track. Setup runs as a chain that starts once the map is ready. Coordinates and
 * report values are read from two preference stores, the section's fences are fetched over HTTP,
 * and then the path and fences are drawn and the camera fits the path. When that camera animation
 * ends, the track is drawn with start and end markers, and a marker steps along it on a Handler
 * loop. The loop shares currentIdx, marker, bluepolyline, isPaused and MOVETIME with the play,
 * pause, replay and speed controls.
 */
package com.melsafen.tntrail;

import android.annotation.SuppressLint;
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreate leads to onMapReady, which starts
 * all data loading.
 */
public class PathReport extends AppCompatActivity implements RailConstant,OnMapReadyCallback {
    GoogleMap mGoogleMap;
    MapView mapView;
    Context mContext;
    /**
     * Corner latitudes of the start fence, keyed point1LAT to point4LAT. The three maps below hold
     * the start longitudes (point1LONG to point4LONG) and the end fence in the same way. readFence
     * fills them and drawFence reads them.
     */
    HashMap<String,String> start_fenceLat=new HashMap<String, String>();
    HashMap<String,String> start_fenceLng=new HashMap<String, String>();
    HashMap<String,String> end_fenceLat=new HashMap<String, String>();
    HashMap<String,String> end_fenceLng=new HashMap<String, String>();
    /**
     * Planned path read from the latlng_response preferences. drawPolyline pairs the two arrays by
     * index, so lngArray needs at least as many entries as latArray.
     */
    JSONArray latArray, lngArray;
    /**
     * Track read from the trak_response preferences, paired by index the same way;
     * drawReportPolyline draws it and moveMarker replays it.
     */
    JSONArray jsonArrayLat, jsonArrayLng;
    TextView device_nametv, segmenttv, stationtv, datetv, keyman_nametv, keyman_contacttv, actriptv,
            extriptv, acdisttv, exdisttv, acshifttv, exshifttv, acbeattv, exbeattv,textViewTrak, textViewPath;
    TextView tripException, distException, shiftException, beatException;
    LinearLayout callinglayout;
    /**
     * Blue trail that grows behind the moving marker. It is created on the first replay step and
     * removed by the replay button.
     */
    private Polyline bluepolyline;
    TextView actionButton;
    CardView cardView;
    ImageView close,pauseIcon,playIcon,replayIcon;
    SeekBar seekBar;
    /**
     * pathLength counts planned points; trackLength counts track points and is the index at which
     * the replay ends.
     */
    int pathLength=0,trackLength=0;
    /**
     * Intent extras. sectionId is sent to the fence service, and the from and to values build both
     * the segment label and the fence names to match.
     */
    String sectionId=null,selected_date=null,section_From=null,section_To=null;
    /**
     * Index of the next track point for the marker. Only moveMarker advances it, and the replay
     * button resets it to 0.
     */
    int currentIdx = 0;
    /**
     * Created with the activity on the main thread, so posted steps run on the UI thread, where
     * the map and views may be touched.
     */
    Handler handler= new Handler();
    Marker marker;
    /**
     * Delay in milliseconds between replay steps, set by the seek bar to SUBTRACT minus the
     * progress.
     */
    int MOVETIME=500;
    int SUBTRACT=1500;
    /**
     * Set by pause and at the end of the track. While it is true, moveMarker does nothing, which
     * also makes any step that is already posted a no-op.
     */
    boolean isPaused=false;

    private static final String TAG="PathReport";

    /**
     * Binds the views and controls, reads the extras and starts the map; nothing is loaded until
     * onMapReady.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        RailUtil.logger("Path Report Activity","Entering onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_path_report);
        mContext = PathReport.this;
        textViewTrak = (TextView) findViewById(R.id.trak);
        textViewPath = (TextView) findViewById(R.id.patrol);
        device_nametv=(TextView)findViewById(R.id.device_value);
        datetv=(TextView)findViewById(R.id.trip_date);
        segmenttv=(TextView)findViewById(R.id.segment_value);
        keyman_nametv=(TextView)findViewById(R.id.keyman_name);
        keyman_contacttv=(TextView)findViewById(R.id.keyman_mobile);
        actriptv=(TextView)findViewById(R.id.actual_tripCount);
        extriptv=(TextView)findViewById(R.id.expected_tripCount);
        acdisttv=(TextView)findViewById(R.id.actual_distance);
        exdisttv=(TextView)findViewById(R.id.expected_distance);
        acshifttv=(TextView)findViewById(R.id.actual_totalshift);
        exshifttv=(TextView)findViewById(R.id.expected_totalshift);
        acbeattv=(TextView)findViewById(R.id.actual_totalbeat);
        exbeattv=(TextView)findViewById(R.id.expected_totalbeat);
        tripException = (TextView) findViewById(R.id.tripException);
        distException = (TextView) findViewById(R.id.distException);
        shiftException = (TextView) findViewById(R.id.shiftException);
        beatException = (TextView) findViewById(R.id.beatException);
        stationtv=(TextView)findViewById(R.id.station_value);
        actionButton=(TextView)findViewById(R.id.playbutton);
        callinglayout = (LinearLayout) findViewById(R.id.callingLayout);
        cardView=(CardView)findViewById(R.id.exceptionCardview);
        seekBar=(SeekBar)findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Higher progress gives a shorter delay and a faster replay: progress 1000 gives
                // 1500 - 1000 = 500 ms per step. moveMarker reads MOVETIME when it posts, so the
                // change applies from the next step.
                MOVETIME=SUBTRACT-i;
                RailUtil.logger("Path Report Activity","MOVETIME= "+MOVETIME);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        playIcon=(ImageView)findViewById(R.id.play_icon);
        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isPaused=false;
                pauseIcon.setVisibility(View.VISIBLE);
                playIcon.setVisibility(View.GONE);
                // Resumes from the unchanged currentIdx. Pause removed the pending step, so this
                // call is the only loop running.
                moveMarker();
            }
        });
        pauseIcon=(ImageView)findViewById(R.id.pause_icon);
        pauseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isPaused=true;
                // Dropping the pending step stops the marker at once rather than after one more
                // move.
                handler.removeCallbacks(runnable);
                pauseIcon.setVisibility(View.GONE);
                playIcon.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.play);
            }
        });
        replayIcon=(ImageView)findViewById(R.id.replay_icon);
        replayIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the old trail before restarting. The marker was removed at the end of the
                // run, so moveMarker builds a new marker and trail at index 0.
                bluepolyline.remove();
                bluepolyline=null;
                isPaused=false;
                currentIdx = 0;
                moveMarker();
            }
        });
        close=(ImageView)findViewById(R.id.closebutton);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cardView.setVisibility(View.GONE);
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        try{
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch(Exception e){
            RailUtil.handleException("Path Report Activity",e);
        }
        // The four extras come from the launching screen; without any extras the screen closes.
        Bundle mBundle= getIntent().getExtras();
        if (mBundle != null) {
            sectionId = mBundle.getString("section_id");
            selected_date =mBundle.getString("Date");
            section_From=mBundle.getString("section_from");
            section_To=mBundle.getString("section_to");
        }else{
            // finish() only schedules the close, so the rest of onCreate still runs with the
            // section fields left null.
            onBackPressed();
        }

        mapView = (MapView) findViewById(R.id.mapview);
        // MapView must receive the activity lifecycle, here and in onResume, onPause, onDestroy
        // and onLowMemory; the saved bundle lets it restore its state.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        ((ViewGroup) textViewTrak.getParent()).removeView(textViewTrak);
        // A view can have only one parent, so each label is detached from its layout before
        // addView places it over the map.
        mapView.addView(textViewTrak);
        ((ViewGroup) textViewPath.getParent()).removeView(textViewPath);
        mapView.addView(textViewPath);
        RailUtil.logger("Path Report Activity", "Existing onCreate()");
    }

    @Override
    public void onBackPressed() {
        RailUtil.logger("Path Report Activity", "Entering onBackPressed()");
        finish();
        RailUtil.logger("Path Report Activity", "Existing onBackPressed()");
    }

    /**
     * Keeps the map and starts the chain loadlatlng, loadData, loadFence. Scroll gestures stay off
     * until drawPolyline's camera fit ends.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        RailUtil.logger("Path Report Activity","Entering onMapReady()");
        mGoogleMap =googleMap;
        try{
            MapsInitializer.initialize(mContext);
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mGoogleMap.getUiSettings().setScrollGesturesEnabled(false);
            RailUtil.logger("Path Report Activity","map is null? = "+String.valueOf(googleMap==null));
            // Each stage catches its own exceptions, so a failure stops the chain at that stage
            // but leaves the screen open.
            loadlatlng();
        }catch (Exception e){
            RailUtil.logger("Path Report Activity",""+e);
        }
        RailUtil.logger("Path Report Activity","Existing onMapReady()");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        RailUtil.logger("SegmentReportActivity", "Entering onCreateOptionsMenu()");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_pathreport, menu);
        return true;
    }


    /**
     * Home goes back, and the three map type items switch the layer and mark themselves checked.
     * Every case still passes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == android.R.id.home){
            onBackPressed();
        }else if (itemId == R.id.maptype_normal) {
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            item.setChecked(true);
        }else if (itemId == R.id.maptype_hybrid) {
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            item.setChecked(true);
        }else if(itemId==R.id.maptype_terrain){
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            item.setChecked(true);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the planned path and continues to loadData only if both arrays parse. A missing key
     * yields a null string, which makes the JSONArray constructor throw, so the chain ends in the
     * catch.
     */
    private void loadlatlng() {
        RailUtil.logger("Path Report Activity", "Entering loadlatlng()");
        SharedPreferences sharedpreferences = mContext.getSharedPreferences(getString(R.string.latlng_response), Context.MODE_PRIVATE);
        try {

            latArray=new JSONArray(sharedpreferences.getString("LatitudeArray",null));
            lngArray=new JSONArray(sharedpreferences.getString("LongitudeArray",null));
            loadData();
        }catch(Exception e){
            RailUtil.handleException("Path Report Activity",e);
        }
        RailUtil.logger("Path Report Activity", "Existing loadlatlng()");
    }

    /**
     * Reads the track and report values from the trak_response preferences, fills the summary,
     * colours the four exception labels and then calls loadFence. Any exception, such as a
     * non-numeric minute value in getTime, skips the remaining steps, the fence request included.
     */
    private void loadData() {
        RailUtil.logger("Path Report Activity","Entering loadData()");
        SharedPreferences sharedpreferences = mContext.getSharedPreferences(getString(R.string.trak_response), Context.MODE_PRIVATE);
        try {

            jsonArrayLat =new JSONArray(sharedpreferences.getString("jsonlatArray",null));
            jsonArrayLng=new JSONArray(sharedpreferences.getString("jsonlngArray",null));
            device_nametv.setText(sharedpreferences.getString("deviceName",null));
            RailUtil.logger("Path Report Activity","deviceName1= "+sharedpreferences.getString("deviceName",null));
            // The segment label is built from the intent extras; the stored segment value is only
            // logged.
            String segment=section_From+" -- "+section_To;
            segmenttv.setText(segment);
            RailUtil.logger("Path Report Activity","segment= "+sharedpreferences.getString("segment",null));
            stationtv.setText(sharedpreferences.getString("station",null));
            RailUtil.logger("Path Report Activity","station= "+sharedpreferences.getString("station",null));
            datetv.setText(sharedpreferences.getString("date",null));
            RailUtil.logger("Path Report Activity","date= "+sharedpreferences.getString("date",null));
            keyman_nametv.setText(sharedpreferences.getString("keymanName",null));
            RailUtil.logger("Path Report Activity","keymanName= "+sharedpreferences.getString("keymanName",null));
            keyman_contacttv.setText(sharedpreferences.getString("keymanContact",null));
            RailUtil.logger("Path Report Activity","keymanContact= "+sharedpreferences.getString("keymanContact",null));
            actriptv.setText(sharedpreferences.getString("actualTrip",null));
            RailUtil.logger("Path Report Activity","actualTrip= "+sharedpreferences.getString("actualTrip",null));
            extriptv.setText(sharedpreferences.getString("exTrip",null));
            RailUtil.logger("Path Report Activity","exTrip= "+sharedpreferences.getString("exTrip",null));
            acdisttv.setText(sharedpreferences.getString("actualDist",null));
            RailUtil.logger("Path Report Activity","actualDist= "+sharedpreferences.getString("actualDist",null));
            exdisttv.setText(sharedpreferences.getString("exDist",null));
            RailUtil.logger("Path Report Activity","exDist= "+sharedpreferences.getString("exDist",null));
            RailUtil.logger("Path Report Activity","actualShift= "+sharedpreferences.getString("actualShift",null));
            // The shift and beat values are stored as minute counts and shown through getTime.
            acshifttv.setText(getTime(sharedpreferences.getString("actualShift",null)));
            RailUtil.logger("Path Report Activity","actualShift2= "+getTime(sharedpreferences.getString("actualShift",null)));
            RailUtil.logger("Path Report Activity","exShift= "+sharedpreferences.getString("exShift",null));
            exshifttv.setText(getTime(sharedpreferences.getString("exShift",null)));
            RailUtil.logger("Path Report Activity","exShift2= "+getTime(sharedpreferences.getString("exShift",null)));
            RailUtil.logger("Path Report Activity","actualBeat= "+sharedpreferences.getString("actualBeat",null));
            acbeattv.setText(getTime(sharedpreferences.getString("actualBeat",null)));
            RailUtil.logger("Path Report Activity","actualBeat2= "+getTime(sharedpreferences.getString("actualBeat",null)));
            RailUtil.logger("Path Report Activity","exBeat= "+sharedpreferences.getString("exBeat",null));
            exbeattv.setText(getTime(sharedpreferences.getString("exBeat",null)));
            RailUtil.logger("Path Report Activity","exBeat2= "+getTime(sharedpreferences.getString("exBeat",null)));
            // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call
            // to the user. The number is read from the view when it is clicked.
            callinglayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:"+keyman_contacttv.getText().toString().trim()));

                    startActivity(callIntent);
                }
            });


            RailUtil.logger("Path Report Activity","tripsException= "+sharedpreferences.getString("tripsException",null));
            RailUtil.logger("Path Report Activity","distanceException= "+sharedpreferences.getString("distanceException",null));
            RailUtil.logger("Path Report Activity","timeException= "+sharedpreferences.getString("timeException",null));
            RailUtil.logger("Path Report Activity","haltException= "+sharedpreferences.getString("haltException",null));

            // Only the exact string true selects the Off colour, and any other value selects On;
            // the same rule holds for all four flags.
            if (sharedpreferences.getString("tripsException",null).equals("true")) {
            tripException.setBackgroundColor(getResources().getColor(R.color.Off));
              } else {
            tripException.setBackgroundColor(getResources().getColor(R.color.On));
            }

       if (sharedpreferences.getString("distanceException",null).equals("true")) {
            distException.setBackgroundColor(getResources().getColor(R.color.Off));
              } else {
            distException.setBackgroundColor(getResources().getColor(R.color.On));

        }
       if (sharedpreferences.getString("timeException",null).equals("true")) {
            shiftException.setBackgroundColor(getResources().getColor(R.color.Off));
            } else {
            shiftException.setBackgroundColor(getResources().getColor(R.color.On));
        }
       if (sharedpreferences.getString("haltException",null).equals("true")) {
            beatException.setBackgroundColor(getResources().getColor(R.color.Off));
              } else {
            beatException.setBackgroundColor(getResources().getColor(R.color.On));
        }
            loadFence();
        }catch(Exception e){
            RailUtil.handleException("Path Report Activity",e);
        }
        RailUtil.logger("Path Report Activity","Existing loadData()");
    }

    // Formats a minute count as hours and minutes
    private String getTime(String mins){
        // Returns null when mins is null. Example: 135 gives 135 / 60 = 2 and 135 % 60 = 15, so it
        // returns 2 hr 15 min using the hr and min resource strings; 120 gives only the hours and
        // 45 only the minutes.
        String finalTime=null;

        if(mins != null){

            // parseInt throws NumberFormatException on text that is not a whole number, and it
            // reaches loadData's catch.
            int min=Integer.parseInt(mins);
            int hrs=min/60;
            int mnt=min%60;
            RailUtil.logger("Path Report Activity","Calculated hours= "+hrs);
            RailUtil.logger("Path Report Activity","Calculated mins= "+mnt);

            // Zero falls in this branch and reads as 0 followed by the min string.
            if((hrs==0&&mnt==0)){
                finalTime= String.valueOf(mnt)+" "+getString(R.string.min);
            }else if(hrs==0&&mnt!=0){
                finalTime= String.valueOf(mnt)+" "+getString(R.string.min);
            }else if(hrs!=0&&mnt==0){
                finalTime=String.valueOf(hrs)+" "+getString(R.string.hr);
            }else{
                finalTime=String.valueOf(hrs)+" "+getString(R.string.hr)+" "+String.valueOf(mnt)+" "+getString(R.string.min);
            }
        }

        return finalTime;
    }
    /**
     * Posts the user, organisation and section ids to the fence service. The reply arrives later
     * in processFenceData, so all drawing waits for it.
     */
    private void loadFence() {
        RailUtil.logger("Path Report Activity","Entering loadFence()");

        HashMap<String, String> fenceParams = new HashMap<>();
        fenceParams.put("json", "y");
        fenceParams.put("userid", RailUtil.getUserID(mContext));
        fenceParams.put("orgid", RailUtil.getOrgID(mContext));
        // The section id is sent under the vehicleid key.
        fenceParams.put("vehicleid", sectionId);
        // The extra identity fields are added last, so a key they share with the entries above
        // replaces that entry.
        fenceParams.putAll(RailUtil.getExtraIdentitiesHashMap(PathReport.this));
        String progressbar_message = getString(R.string.trak_report_progressbar);
        String URL = "https://tracker.example/tnt/servlet/tntGeoFenceList";

        RailUtil.httpPostRequest(mContext, URL, fenceParams, true, true, null, progressbar_message, new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                processFenceData(response);
            }

            @Override
            public void onErrorResponse(VolleyError errorresponse) {
                RailUtil.logger("Path Report Activity", "VolleyError" + errorresponse);
                // On a network error nothing is drawn; RailUtil.handleVolleyError deals with the
                // error.
                RailUtil.handleVolleyError(mContext, errorresponse, true);
            }

        });
        RailUtil.logger("Path Report Activity","Existing loadFence()");
    }

    /**
     * Expects a JSON object whose status is ok and scans its response array for two locations:
     * Start followed by the from station, and End followed by the to station. For example, a from
     * value of X matches the location StartX. drawPolyline runs once after the loop, whether or
     * not a fence matched. Any other status shows errormsg in an alert, and its OK button closes
     * the screen.
     */
    private void processFenceData(String response) {
        RailUtil.logger("Path Report Activity","Entering processFenceData()");
        JSONObject fenceResponse ;
        JSONArray fenceArray=null;
        JSONObject fence=null;
        String station_selection="Start"+section_From;
        String station_selection_end="End"+section_To;

        try{
            fenceResponse = new JSONObject(response);
            if("ok".equals(fenceResponse.getString("status"))){
                fenceArray = fenceResponse.getJSONArray("response");
                if(fenceArray!=null) {
                    int fenceCount = fenceArray.length();
                    for (int i = 0; i < fenceCount; i++) {
                        fence = fenceArray.getJSONObject(i);
                        String location = fence.getString("location");
                        Log.d(TAG,"FENCE_LOCATION: "+location);
                        Log.d(TAG,"START_VAL: "+station_selection);
                        Log.d(TAG,"END_VAL: "+station_selection_end);

                        // A later entry with the same location overwrites the earlier values. If
                        // a name does not match, its map stays empty and drawPolyline leaves that
                        // fence out.
                        if (location.equals(station_selection)) {
                            // The start name is tested first, so if both names are equal an entry
                            // fills only the start maps.
                            readFence(fence, start_fenceLat, start_fenceLng);
                            RailUtil.logger("Path Report Activity","Start Location matched");
                        } else if (location.equals(station_selection_end)) {
                            readFence(fence, end_fenceLat, end_fenceLng);
                            RailUtil.logger("Path Report Activity","End Location Matched");
                        } else {
                            RailUtil.logger("Path Report Activity","No Match for any Location");
                        }
                    }
                    drawPolyline();
                }else{
                    RailUtil.showAlertOkCallback(mContext, getString(R.string.error), getString(R.string.fence_error), "ok", false, null, new AlertOkResponseListner() {
                        @Override
                        public void onOkclick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }

                        @Override
                        public void cancelClick(DialogInterface dialog, int which) {

                        }
                    });

                }
            }else{
                RailUtil.showAlertOkCallback(mContext, getString(R.string.error), fenceResponse.getString("errormsg"), "ok", false, null, new AlertOkResponseListner() {
                    @Override
                    public void onOkclick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }

                    @Override
                    public void cancelClick(DialogInterface dialog, int which) {

                    }
                });
            }
        }catch(Exception e){
            // JSON errors end up here, including a fence missing one of its eight corner keys, and
            // drawPolyline is then skipped.
            RailUtil.handleException("Path Report Activity",e);
        }
        RailUtil.logger("Path Report Activity","Existing processFenceData()");
    }
    /**
     * Draws the planned path in red at width 8, adds the fences, and fits the camera to the path's
     * points with 130 px of padding over 2000 ms. Fence corners are not in the bounds, so a fence
     * away from the path can lie outside the fitted view.
     */
    private void drawPolyline() {
        RailUtil.logger("Path Report Activity","Entering drawPolyline()");
        PolylineOptions options = new PolylineOptions();
        // Array of points for creating LatLngBounds object.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // With an empty path the builder has no points, build() throws IllegalStateException and
        // the catch below ends here, so the track and replay never start.
        pathLength=latArray.length();
        try {
            for (int i = 0; i < pathLength; i++) {
                // Add this location to the polyline.
                LatLng latLng=new LatLng(latArray.getDouble(i),lngArray.getDouble(i));
                options.add(latLng);
                // Include this location in bounds for moving camera.
                builder.include(latLng);
            }
            options.width(8);
            options.color(Color.RED);
            options.geodesic(true);
            Polyline linedrawn=mGoogleMap.addPolyline(options);
            linedrawn.setClickable(true);

            // Corners are joined in point1 to point4 order, so that order sets the outline. A fence
            // with no matching entry in the list is left out.
            drawFence(start_fenceLat, start_fenceLng, Color.GREEN);
            // end location fence draw
            drawFence(end_fenceLat, end_fenceLng, Color.RED);
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(),130);
            // The track is drawn and scrolling turned back on once the animation ends, whether it
            // finishes or is cut short.
            mGoogleMap.animateCamera(cu, 2000, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    mGoogleMap.getUiSettings().setScrollGesturesEnabled(true);
                    // The track and the replay start only from this callback, so the replay's
                    // camera moves never overlap the fit animation.
                    drawReportPolyline();
                }

                @Override
                public void onCancel() {
                    onFinish();
                }
            });

        }catch(Exception e){
            RailUtil.handleException("Path Report Activity",e);
        }
        RailUtil.logger("Path Report Activity","Existing drawPolyline()");
    }

    /**
     * Copies the four corner latitudes and longitudes as strings. getString throws JSONException
     * for a missing key, which leaves the maps filled only with the keys read before it.
     */
    private void readFence(JSONObject fence, HashMap<String,String> fenceLat, HashMap<String,String> fenceLng) throws JSONException {
        fenceLat.put("point1LAT", fence.getString("point1LAT"));
        fenceLat.put("point2LAT", fence.getString("point2LAT"));
        fenceLat.put("point3LAT", fence.getString("point3LAT"));
        fenceLat.put("point4LAT", fence.getString("point4LAT"));
        fenceLng.put("point1LONG", fence.getString("point1LONG"));
        fenceLng.put("point2LONG", fence.getString("point2LONG"));
        fenceLng.put("point3LONG", fence.getString("point3LONG"));
        fenceLng.put("point4LONG", fence.getString("point4LONG"));
    }

    /**
     * Turns the stored strings into four corners. Double.parseDouble throws on text that is not a
     * number, and the error lands in drawPolyline's catch before the camera moves.
     */
    private void drawFence(HashMap<String,String> fenceLat, HashMap<String,String> fenceLng, int strokeColor) {
        if (!fenceLat.isEmpty()) {
            PolygonOptions polygonOpts = new PolygonOptions()
                    .add(new LatLng(Double.parseDouble(fenceLat.get("point1LAT")), Double.parseDouble(fenceLng.get("point1LONG"))),
                            new LatLng(Double.parseDouble(fenceLat.get("point2LAT")), Double.parseDouble(fenceLng.get("point2LONG"))),
                            new LatLng(Double.parseDouble(fenceLat.get("point3LAT")), Double.parseDouble(fenceLng.get("point3LONG"))),
                            new LatLng(Double.parseDouble(fenceLat.get("point4LAT")), Double.parseDouble(fenceLng.get("point4LONG"))))
                    .strokeColor(strokeColor)
                    .fillColor(Color.parseColor("#51000000"))
                    .strokeWidth(2);
            mGoogleMap.addPolygon(polygonOpts);
        }
    }

    /**
     * Runs one replay step and, while isPaused is false, posts itself again through runnable after
     * MOVETIME ms. Trace for three points: the first call adds the marker and trail at index 0
     * without advancing; the next three calls move to indices 0, 1 and 2 and leave currentIdx at
     * 3; the fifth call sees 3 == trackLength, removes the marker and shows replay.
     */
    private void moveMarker() {

        // The track's length: the step that moves the marker onto the last point leaves
        // currentIdx equal to it, and the run ends on the next step.
        trackLength= jsonArrayLat.length();
        try {
            if( (!isPaused)){
                if(currentIdx == trackLength){
                    RailUtil.logger("Path Report Activity","****currentIdx == trackLength");
                    playIcon.setVisibility(View.GONE);
                    replayIcon.setVisibility(View.VISIBLE);
                    actionButton.setText(R.string.replay);
                    pauseIcon.setVisibility(View.GONE);
                    // Setting isPaused makes the step posted below return without acting. If no
                    // marker exists, isPaused stays false and this end branch repeats every
                    // MOVETIME.
                    if(marker != null) {
                        marker.remove();
                        marker = null;
                        isPaused=true;
                    }
                    handler.removeCallbacks(runnable);
                }else if(currentIdx < trackLength) {

                    playIcon.setVisibility(View.GONE);
                    replayIcon.setVisibility(View.GONE);
                    pauseIcon.setVisibility(View.VISIBLE);
                    actionButton.setText(R.string.pause);
                    LatLng latlng=new LatLng(jsonArrayLat.getDouble(currentIdx),jsonArrayLng.getDouble(currentIdx));
                    if(marker!=null){
                        marker.setPosition(latlng);
                        // The list with the new point is written back with setPoints, which is
                        // what extends the drawn trail.
                        List<LatLng> points = bluepolyline.getPoints();
                        points.add(latlng);
                        bluepolyline.setPoints(points);
                        // The index advances only on this branch, so the creation step at index 0
                        // is followed by a move to that same index.
                        currentIdx++;
                        LatLngBounds bounds = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
                        // When the visible centre is not the marker, the camera re-centres on it
                        // at the current zoom, using the tilt that RailUtil.getMaximumTilt returns
                        // for that zoom.
                        if (!bounds.getCenter().equals(marker.getPosition())) {
                            CameraPosition.Builder builder = CameraPosition.builder();
                            builder.zoom(mGoogleMap.getCameraPosition().zoom);
                            builder.target(marker.getPosition());
                            builder.tilt(RailUtil.getMaximumTilt(mGoogleMap.getCameraPosition().zoom));
                            mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                        }

                    }else{
                        // First step: the marker and the blue trail start at the current index,
                        // and currentIdx is left as it is.
                        marker=mGoogleMap.addMarker(new MarkerOptions()
                                .position(latlng).icon(BitmapDescriptorFactory
                                        .fromResource(R.drawable.patrolman)).visible(true));
                        PolylineOptions bluelines= new PolylineOptions();
                        bluelines.add(latlng);
                        bluelines.width(8);
                        bluelines.color(Color.BLUE);
                        bluelines.geodesic(true);
                        bluepolyline=mGoogleMap.addPolyline(bluelines);
                        bluepolyline.setClickable(false);
                    }
                }
                // Posted after every unpaused step, the end step included; MOVETIME is read at
                // this point.
                handler.postDelayed(runnable, MOVETIME);
            }
        }catch(Exception e){
            RailUtil.handleException("Path Report Activity",e);
        }

    }
    /**
     * A single shared instance, so removeCallbacks in pause, at the track's end and in onDestroy
     * cancels exactly the steps that moveMarker posts.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            moveMarker();
        }
    };
    /**
     * Draws the whole track in the deepsky colour, puts a green marker on its first point and a
     * red one on its last, then starts the replay. An empty track makes getDouble(0) throw, so no
     * markers appear and the replay does not start.
     */
    private void drawReportPolyline() {
        RailUtil.logger("Path Report Activity", "Entering drawReportPolyline()");
        PolylineOptions options = new PolylineOptions();
        trackLength=jsonArrayLat.length();
        try {
            for (int i = 0; i < trackLength; i++) {
                // Add this location to the polyline.
                LatLng latLng=new LatLng(jsonArrayLat.getDouble(i),jsonArrayLng.getDouble(i));
                options.add(latLng);
            }
            options.width(8);
            options.color(getResources().getColor(R.color.deepsky));
            options.geodesic(true);
            Polyline linedrawn = mGoogleMap.addPolyline(options);
            linedrawn.setClickable(false);

           LatLng  startMarker=new LatLng(jsonArrayLat.getDouble(0),jsonArrayLng.getDouble(0));
           LatLng endMarker=new LatLng(jsonArrayLat.getDouble(jsonArrayLat.length()-1),
                   jsonArrayLng.getDouble(jsonArrayLng.length()-1));
           MarkerOptions startMarkerOptions = new MarkerOptions().position(startMarker);
           startMarkerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
           mGoogleMap.addMarker(startMarkerOptions);
            MarkerOptions endMarkerOptions = new MarkerOptions().position(endMarker);
            endMarkerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
           mGoogleMap.addMarker(endMarkerOptions);
            moveMarker();
        }catch(Exception e){
            RailUtil.handleException("Path Report Activity",e);
        }
        RailUtil.logger("Path Report Activity","Existing drawReportPolyline()");
    }

    @Override
    protected void onResume() {
        RailUtil.logger("Path Report Activity","Entering onResume()");
        mapView.onResume();
        super.onResume();
        RailUtil.logger("Path Report Activity","Existing onResume()");
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    /**
     * Stops the replay loop before the map view is destroyed.
     */
    @Override
    protected void onDestroy() {
        // A replay still running stops with the screen.
        handler.removeCallbacks(runnable);
        mapView.onDestroy();
        super.onDestroy();
    }

    /**
     * Forwards low-memory notices to the map view as MapView requires.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
}
