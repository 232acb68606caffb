/*
 * Shows a searchable list of tracked vehicles, built from a JSON status response kept in
 * SharedPreferences, in one of two modes picked by the launching intent's extras. When
 * "SegmentName" is set, getSectionResponse keeps only rows whose pw or station value equals that
 * name. Otherwise getStatusResponse sorts every row into panic, absent, on-duty and off-duty
 * buckets and saves them to a second preferences file, and check and getResponse then show the
 * bucket whose label matches "card_view_selected". Both paths fill two lists: vehicleList holds
 * every parsed vehicle, and arrayList, which backs CustomAdapter, holds what the search box lets
 * through. While resumed, the activity binds to BGService, hands it mHandler, and rebuilds the
 * list from the stored response each time the handler receives the notify message.
 */
package com.melsafen.tntrail;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melsafen.tntrail.bgService.BGService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs a connection at creation to build its views. Without one, only an alert is shown and the
 * list fields stay null.
 */
public class StatusActivity extends AppCompatActivity {
    EditText inputSearch;
    /**
     * Rows currently displayed. CustomAdapter is built on this same list, so clearing or adding
     * here changes the ListView once notifyDataSetChanged runs.
     */
    private ArrayList<Vehicle> arrayList = new ArrayList<>();
    ListView listView;
    Context mContext;
    CustomAdapter mCustomAdapter;
    ConstraintLayout constraintLayout;
    CardView cardView;
    ImageView closeButton;
    /**
     * selected_item names the status bucket to show and station_name the station to filter by. A
     * non-null station_name decides the mode in getSelectedCard, even if selected_item is also
     * set.
     */
    String selected_item = null, station_name = null;
    private BGService mBGService;
    /**
     * Set from the result of bindService and cleared after unbindService, so onPause unbinds at
     * most once per bind.
     */
    private boolean mIsBound;
    /**
     * Unfiltered copy of every vehicle parsed from the last response. filter() rebuilds arrayList
     * from it, so the two must be filled together.
     */
    private List<Vehicle> vehicleList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        RailUtil.logger("StatusActivity", "Entering onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_bar_status);
        mContext = this;
        // Keeps the soft keyboard hidden on entry even though the layout contains the search
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            // setSupportActionBar has just installed the toolbar; the catch only guards the
            // up-arrow setup and lets creation continue if it fails.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            RailUtil.handleException("StatusActivity", e);
        }
        // Without a connection, initializeViews and the extras handling are skipped, so
        // inputSearch, listView and mCustomAdapter stay null and the alert's OK closes the screen.
        if (RailUtil.isInternetConnectionAvailable(mContext))
        {
            initializeViews();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            station_name = extras.getString("SegmentName");
            selected_item = extras.getString("card_view_selected");
            // The extras must be stored first, because getSelectedCard picks its mode from
            // station_name.
            getSelectedCard();
        } else {
            // With no extras, neither mode can be chosen, so the screen closes at once.
            onBackPressed();
        }
        }
        else
        {
            // Only OK does anything; cancelClick is left empty.
            RailUtil.showAlertOkCallback(mContext, getString(R.string.error), getString(R.string.no_connection_error), "ok", false, null, new AlertOkResponseListner() {
                @Override
                public void onOkclick(DialogInterface dialog, int which) {
                    onBackPressed();
                }

                @Override
                public void cancelClick(DialogInterface dialog, int which) {

                }
            });
        }
        RailUtil.logger("StatusActivity", "Existing onCreate()");
    }
    /**
     * Both modes read the raw response saved under currentStatus_Response; if none is stored, an
     * alert shows and the list keeps its old rows. mHandler calls this again on every refresh, so
     * each parsing path clears both lists before refilling them.
     */
    private void getSelectedCard() {
        RailUtil.logger("StatusActivity", "Entering getSelectedCard()");
        SharedPreferences preferences = mContext.getSharedPreferences(getString(R.string.user_currentStatus_response), MODE_PRIVATE);
        String Response = preferences.getString("currentStatus_Response", null);
        RailUtil.logger("StatusActivity", "Entering getStatusResponse()");
        if (station_name != null) {
            // The title is the station name in station mode and the bucket label in bucket mode.
            setTitle(station_name);
            if (Response != null) {
                getSectionResponse(Response);
            } else
                RailUtil.showAlert(mContext, getString(R.string.app_fullname), getString(R.string.null_Response));
        } else {
            setTitle(selected_item);
            if (Response != null) {
                getStatusResponse(Response);
            } else
                RailUtil.showAlert(mContext, getString(R.string.app_fullname), getString(R.string.null_Response));
        }
        RailUtil.logger("StatusActivity", "Existing getSelectedCard()");
    }
    /**
     * Each row lands in at most one bucket, tested in order: panic, then absent, then on or off
     * duty by packet age. Rows that are neither panic nor absent and have no datetime_pkt_str, or
     * a timestamp that fails to parse, are dropped. A status other than "ok" only logs errormsg
     * and writes nothing, so buckets from an earlier run stay in preferences and check() is not
     * called.
     */
    private void getStatusResponse(String response) {
        RailUtil.logger("StatusActivity", "Entering getStatusResponse()");
        JSONArray absentJSONArray = new JSONArray();
        JSONArray panicJSONArray = new JSONArray();
        JSONArray dutyonJSONArray = new JSONArray();
        JSONArray dutyoffJSONArray = new JSONArray();
        JSONObject responseObject = null;
        try {
            responseObject = new JSONObject(response);
            // A missing "status" key throws here into the outer catch, skipping all bucketing.
            if ("ok".equals(responseObject.getString("status"))) {
                JSONArray array = responseObject.getJSONArray("response");

                if (array.length() == 0) {
                    RailUtil.logger("StatusActivity", "NULL JSON ARRAY LENGTH!");
                } else {
                    RailUtil.logger("StatusActivity", "ARRAY LENGTH : " + array.length());
                }

                // getTimeInMillis returns epoch milliseconds whatever the calendar's zone, so
                // currenttime is comparable with the UTC-parsed packet times.
                Calendar mCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                long currenttime = mCalendar.getTimeInMillis();

                // Packet timestamps are parsed as UTC
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);

                        // Only the text "true" counts. A JSON boolean true also reads back as
                        // "true" through getString, but values such as "1" or "True" do not.
                        if (jsonObject.has("isPanicButton") && jsonObject.getString("isPanicButton").equals("true")) {
                            panicJSONArray.put(jsonObject);
                        }
                        else {
                            // Absent is tested only for rows not already in the panic bucket, so a
                            // row flagged both ways counts as panic.
                            if (jsonObject.has("isAbsent") && jsonObject.getString("isAbsent").equals("true"))
                                absentJSONArray.put(jsonObject);
                            else
                            {
                                if (jsonObject.has("datetime_pkt_str")) {
                                    try {
                                        // Example: a packet stamped 20 minutes before now gives
                                        // val = 1200000 ms, which is then compared with
                                        // RailConstant.devInActivePeriodTime. A timestamp in the
                                        // future gives a negative val and counts as on duty.
                                        long date = formatter.parse(jsonObject.getString("datetime_pkt_str")).getTime();
                                        long val = currenttime - date;
                                        // Vehicles silent for 15 minutes or more count as off duty
                                        if (val >= RailConstant.devInActivePeriodTime) {
                                            dutyoffJSONArray.put(jsonObject);
                                        } else {
                                            dutyonJSONArray.put(jsonObject);
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                }
                // The keys are the resource label strings, so check() finds a bucket only when
                // selected_item equals one of these four labels exactly.
                SharedPreferences pref = getSharedPreferences(getString(R.string.user_selectedStatus_response), MODE_PRIVATE);
                SharedPreferences.Editor selectedStatusEditor = pref.edit();
                selectedStatusEditor.putString(getString(R.string.duty_on_label), dutyonJSONArray.toString());
                selectedStatusEditor.putString(getString(R.string.duty_off_label), dutyoffJSONArray.toString());
                selectedStatusEditor.putString(getString(R.string.panic_label), panicJSONArray.toString());
                selectedStatusEditor.putString(getString(R.string.absent_label), absentJSONArray.toString());
                // commit() writes synchronously, so the read in check() straight after sees these
                // values.
                selectedStatusEditor.commit();
                check();
            } else {
                // errormsg must be present, or getString throws into the catch below.
                RailUtil.logger("StatusActivity", responseObject.getString("errormsg"));
            }

        } catch (JSONException e) {
            RailUtil.handleException("StatusActivity", e);
        }
        RailUtil.logger("StatusActivity", "Existing getStatusResponse()");
    }

    /**
     * Looks up the bucket named by selected_item in the selected-status preferences. A label with
     * no stored entry shows an alert whose OK closes the screen instead of parsing anything.
     */
    private void check() {
        RailUtil.logger("StatusActivity", "Entering check()");
        SharedPreferences preferences = mContext.getSharedPreferences(getString(R.string.user_selectedStatus_response), MODE_PRIVATE);
        String Response = preferences.getString(selected_item, null);
        if (Response != null) {
            getResponse(Response);
        } else {
            RailUtil.showAlertOkCallback(mContext, getString(R.string.app_fullname) , getString(R.string.data_null), "ok", false, null, new AlertOkResponseListner() {
                @Override
                public void onOkclick(DialogInterface dialog, int which) {
                    onBackPressed();
                }

                @Override
                public void cancelClick(DialogInterface dialog, int which) {

                }
            });
        }
        RailUtil.logger("StatusActivity", "Existing check()");
    }
    /**
     * Finishes directly, without the default back handling. It is also the exit path for alerts,
     * missing extras and lost connectivity.
     */
    @Override
    public void onBackPressed() {
        // Views are only set up when a connection was available in onCreate
        if (inputSearch != null) {
            inputSearch.setCursorVisible(false);
        }
        finish();
    }
    /**
     * Links the adapter to arrayList and attaches the listeners. Parsing calls
     * mCustomAdapter.notifyDataSetChanged, so this has to run before any response is parsed.
     */
    private void initializeViews() {
        RailUtil.logger("StatusActivity", "Enter initializeViews()");

        inputSearch = (EditText) findViewById(R.id.inputSearch);
        listView = (ListView) findViewById(R.id.statusList);
        // The adapter and arrayList are the same list object, so later clear/add calls on
        // arrayList are what the ListView shows.
        mCustomAdapter = new CustomAdapter(StatusActivity.this, R.id.statusList, arrayList);
        listView.setAdapter(mCustomAdapter);
        listView.setTextFilterEnabled(true);
        constraintLayout = (ConstraintLayout)findViewById(R.id.status_layout);
        cardView=(CardView)findViewById(R.id.statusCardview);
closeButton=(ImageView)findViewById(R.id.statusClosebutton);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the card; nothing in this activity shows it again.
                cardView.setVisibility(View.GONE);

            }
        });

        inputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit refilters from the full vehicleList. Clearing the box passes "", which
                // restores every row.
                String text = inputSearch.getText().toString().toLowerCase(Locale.getDefault());
                mCustomAdapter.filter(text);
            }
        });
        inputSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cursor is hidden in onResume and onBackPressed and shown again only when the
                // field is tapped.
                inputSearch.setCursorVisible(true);
            }
        });
        RailUtil.logger("StatusActivity", "Exit initializeViews()");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow behaves like back, and the default handling still runs afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates a vehicle_list_new row for a position in arrayList, reusing convertView when one is
     * given. The superclass was handed arrayList, so the row count follows that list.
     */
    public class CustomAdapter extends ArrayAdapter<String> {

        public CustomAdapter(Context context, int resource, ArrayList users) {
            super(context, resource, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                // Recycled views are reused as they are. Every field is set below, so stale values
                // from an earlier vehicle are overwritten.
                if (convertView == null) {
                    final LayoutInflater mInflater = getLayoutInflater();
                    convertView = mInflater.inflate(R.layout.vehicle_list_new, parent, false);
                }
                final TextView tv_name = (TextView) convertView.findViewById(R.id.vehiclelist_name);

                final TextView tv_duty = (TextView) convertView.findViewById(R.id.vehiclelist_duty);
                final TextView tv_lastupdated = (TextView) convertView.findViewById(R.id.vehcilelist_lastupdated);
                final TextView tv_location = (TextView) convertView.findViewById(R.id.vehiclelist_location);
                final TextView tv_colorStatus = (TextView) convertView.findViewById(R.id.vehiclelist_colorstatus);
                final TextView speed = (TextView) convertView.findViewById(R.id.c_value);
                final TextView segment = (TextView) convertView.findViewById(R.id.segment_value);
                final TextView patroller=(TextView)convertView.findViewById(R.id.driver_name);
                final TextView designation=(TextView)convertView.findViewById(R.id.driver_desig);
                final TextView station=(TextView)convertView.findViewById(R.id.stationName);

                final LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.vehiclelist_card_innerwrapper);

                // position indexes arrayList, the filtered list, which is the same list the
                // adapter counts.
                final Vehicle vehicle = arrayList.get(position);

                station.setText(vehicle.getStation());
                designation.setText(vehicle.getDesignation());
                segment.setText(vehicle.getSection());

                patroller.setText(vehicle.getPatrolman());

                tv_name.setText(vehicle.getName());
                tv_location.setText(vehicle.getLocation());
                // last_update_on is a format string filled with the row's data_received_str value.
                tv_lastupdated.setText(String.format(getString(R.string.last_update_on), vehicle.getDateTime()));
                tv_duty.setText(vehicle.getDuty());
                speed.setText(String.valueOf(vehicle.getSpeed())+" "+getString(R.string.kmph));

                // The colour strip shows panic state, not duty; duty appears as text in tv_duty.
                if (vehicle.isPanicButton()) {
                    tv_colorStatus.setBackgroundColor(getResources().getColor(R.color.Off));

                } else
                    tv_colorStatus.setBackgroundColor(getResources().getColor(R.color.On));

                // A new listener is set on every bind, so a recycled row opens the vehicle it
                // currently shows.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The name passed on is the displayed text; the id comes from the Vehicle
                        // object.
                        String nickName = (String) tv_name.getText();
                        String vehicleID = vehicle.getVehicleID();
                        Intent mIntent = new Intent(StatusActivity.this, SegmentReportActivity.class);
                        mIntent.putExtra("nick_Name", nickName);
                        mIntent.putExtra("vehicle_Id", vehicleID);
                        startActivity(mIntent);

                    }
                });
            } catch (Exception e) {
                // Any failure while binding is logged, and the row is returned partly filled.
                RailUtil.handleException("StatusActivity", e);
            }
            return convertView;
        }
        //Filter functionality in Search box
        public void filter(String charText) {
            // Case-insensitive substring match on the vehicle name. Example: "ab" keeps "Cab 7"
            // and drops "Van 2"; an empty string restores every vehicle in parse order.
            charText = charText.toLowerCase(Locale.getDefault());
            arrayList.clear();
            if (charText.length() == 0) {
                arrayList.addAll(vehicleList);
            } else {
                for (Vehicle vehicles : vehicleList) {
                    if (vehicles.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
                        arrayList.add(vehicles);
                        mCustomAdapter.notifyDataSetChanged();
                    }
                }
            }
            mCustomAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Parses one saved bucket, a bare JSON array, into Vehicle objects and fills both lists. Duty
     * is recomputed against the current time here rather than taken from the bucket, so the shown
     * duty can differ from the card it was opened from if time has passed.
     */
    private void getResponse(String response) {
        RailUtil.logger("StatusActivity", "Enter getResponse()");

        // Both lists are cleared, so a re-run from mHandler replaces the rows instead of appending
        // to them.
        arrayList.clear();
        vehicleList.clear();
        // One try covers the whole loop. A missing required key (nick_name, location,
        // data_received_str, speed, isPanicButton, vehicleid) or a non-integer speed throws and
        // stops the loop. Rows added before that point stay on screen.
        try {
            JSONArray array = new JSONArray(response);
            Calendar mCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            long currenttime = mCalendar.getTimeInMillis();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                Vehicle vehicle = new Vehicle();

                // Panic and absent rows may lack this key; their duty is then left unset on the
                // Vehicle.
                if (jsonObject.has("datetime_pkt_str")) {
                    try {
                        // Packet timestamps are parsed as UTC
                        String dateTime = jsonObject.getString("datetime_pkt_str");
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                        long date = formatter.parse(dateTime).getTime();
                        long val = currenttime - date;
                        if (val >= RailConstant.devInActivePeriodTime) {
                            vehicle.setDuty(getString(R.string.Off));
                        } else {
                            vehicle.setDuty(getString(R.string.On));
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    RailUtil.logger("StatusActivity", "Key datetime_pkt not found!");
                }
                vehicle.setName(jsonObject.getString("nick_name"));

                vehicle.setLocation(jsonObject.getString("location"));
                vehicle.setDateTime(jsonObject.getString("data_received_str"));
                vehicle.setSpeed(Integer.parseInt(jsonObject.getString("speed")));
                vehicle.setPanicButton(jsonObject.getBoolean("isPanicButton"));
                vehicle.setVehicleID(jsonObject.getString("vehicleid"));
                // pw is preferred over station, and the text "null" counts as absent. Example: pw
                // "null" with station "X" gives X; neither usable gives the notConfigured label.
                if (jsonObject.has("pw") && !jsonObject.getString("pw").equals("null"))
                    vehicle.setStation(jsonObject.getString("pw"));
                else if (jsonObject.has("station") && !jsonObject.getString("station").equals("null"))
                    vehicle.setStation(jsonObject.getString("station"));
                else {
                    vehicle.setStation(getString(R.string.notConfigured));
                }
                // driver is used even when it holds the text "null", unlike pw and station.
                if (jsonObject.has("driver"))
                    vehicle.setPatrolman(jsonObject.getString("driver"));
                else
                    vehicle.setPatrolman(getString(R.string.notConfigured));
                if (jsonObject.has("section_name"))
                    vehicle.setSection(jsonObject.getString("section_name"));
                else
                    vehicle.setSection(getString(R.string.notConfigured));
                // A present designation keeps its first character and lowercases the rest, so
                // "ABC" shows as "Abc". A missing, empty or "null" value falls back to the driver
                // label.
                if (jsonObject.has("driver_desig")) {
                    if (jsonObject.getString("driver_desig").equals("null") || jsonObject.getString("driver_desig").isEmpty())
                        vehicle.setDesignation(getString(R.string.driver));
                    else
                        vehicle.setDesignation(jsonObject.getString("driver_desig").substring(0,1)+jsonObject.getString("driver_desig").substring(1).toLowerCase());
                }
                else
                    vehicle.setDesignation(getString(R.string.driver));

                // Each vehicle goes into both lists so a later filter can bring it back. Notifying
                // per row refreshes the view as the list grows.
                arrayList.add(vehicle);
                vehicleList.add(vehicle);
                mCustomAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            RailUtil.handleException("StatusActivity", e);
        }

        RailUtil.logger("StatusActivity", "Existing getResponse()");
    }
    /**
     * Station mode. It keeps rows whose pw, or failing that station, equals station_name, and
     * builds the same Vehicle fields as getResponse. A non-"ok" status shows errormsg in an alert.
     */
    private void getSectionResponse(String response) {
        RailUtil.logger("StatusActivity", "Enter getSectionResponse()");

        arrayList.clear();
        vehicleList.clear();
        try {
            // Reads the full stored response object, not a saved bucket, so no panic or absent
            // sorting applies here.
            JSONObject responseobj = new JSONObject(response);
            if ("ok".equals(responseobj.getString("status"))) {
                JSONArray array = responseobj.getJSONArray("response");
                Calendar mCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                long currenttime = mCalendar.getTimeInMillis();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    Vehicle vehicle = new Vehicle();

                    // Duty is computed for every row, including rows the station match below
                    // drops.
                    if (jsonObject.has("datetime_pkt_str")) {
                        try {
                            // Packet timestamps are parsed as UTC
                            String dateTime = jsonObject.getString("datetime_pkt_str");
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                            long date = formatter.parse(dateTime).getTime();
                            long val = currenttime - date;
                            if (val >= RailConstant.devInActivePeriodTime) {
                                vehicle.setDuty(getString(R.string.Off));
                            } else {
                                vehicle.setDuty(getString(R.string.On));
                            }

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else {
                        RailUtil.logger("StatusActivity", "Key datetime_pkt not found!");
                    }

                    // station_name is non-null here because getSelectedCard enters this mode only
                    // when it is set. The match is exact and case-sensitive; the "null" test only
                    // matters if station_name itself is "null".
                    if (jsonObject.has("pw") && station_name.equals(jsonObject.getString("pw")) && !jsonObject.getString("pw").equals("null")) {
                        vehicle.setName(jsonObject.getString("nick_name"));
                        vehicle.setVehicleID(jsonObject.getString("vehicleid"));

                        vehicle.setLocation(jsonObject.getString("location"));
                        vehicle.setDateTime(jsonObject.getString("data_received_str"));
                        vehicle.setSpeed(Integer.parseInt(jsonObject.getString("speed")));
                        vehicle.setPanicButton(jsonObject.getBoolean("isPanicButton"));
                        // The station shown is the pw value that matched.
                        vehicle.setStation(jsonObject.getString("pw"));
                        if (jsonObject.has("driver"))
                            vehicle.setPatrolman(jsonObject.getString("driver"));
                        else
                            vehicle.setPatrolman(getString(R.string.notConfigured));
                        if (jsonObject.has("section_name"))
                            vehicle.setSection(jsonObject.getString("section_name"));
                        else
                            vehicle.setSection(getString(R.string.notConfigured));
                        if (jsonObject.has("driver_desig")) {
                            if (jsonObject.getString("driver_desig").equals("null") || jsonObject.getString("driver_desig").isEmpty())
                                vehicle.setDesignation(getString(R.string.driver));
                            else
                                vehicle.setDesignation(jsonObject.getString("driver_desig").substring(0, 1) + jsonObject.getString("driver_desig").substring(1).toLowerCase());
                        } else
                            vehicle.setDesignation(getString(R.string.driver));

                        arrayList.add(vehicle);
                        vehicleList.add(vehicle);
                        mCustomAdapter.notifyDataSetChanged();
                    }
                    else {
                        RailUtil.logger("StatusActivity", "Key pw not found!");
                        // Reached when pw is missing or does not equal station_name; the row can
                        // still match on station.
                        if (jsonObject.has("station") && station_name.equals(jsonObject.getString("station")) && !jsonObject.getString("station").equals("null")) {
                            vehicle.setName(jsonObject.getString("nick_name"));
                            vehicle.setVehicleID(jsonObject.getString("vehicleid"));
                            vehicle.setLocation(jsonObject.getString("location"));
                            vehicle.setDateTime(jsonObject.getString("data_received_str"));
                            vehicle.setSpeed(Integer.parseInt(jsonObject.getString("speed")));
                            vehicle.setPanicButton(jsonObject.getBoolean("isPanicButton"));
                            vehicle.setStation(jsonObject.getString("station"));
                            if (jsonObject.has("driver"))
                                vehicle.setPatrolman(jsonObject.getString("driver"));
                            else
                                vehicle.setPatrolman(getString(R.string.notConfigured));
                            if (jsonObject.has("section_name"))
                                vehicle.setSection(jsonObject.getString("section_name"));
                            else
                                vehicle.setSection(getString(R.string.notConfigured));
                            if (jsonObject.has("driver_desig")) {
                                if (jsonObject.getString("driver_desig").equals("null") || jsonObject.getString("driver_desig").isEmpty())
                                    vehicle.setDesignation(getString(R.string.driver));
                                else
                                    vehicle.setDesignation(jsonObject.getString("driver_desig").substring(0, 1) + jsonObject.getString("driver_desig").substring(1).toLowerCase());
                            } else
                                vehicle.setDesignation(getString(R.string.driver));

                            arrayList.add(vehicle);
                            vehicleList.add(vehicle);
                            mCustomAdapter.notifyDataSetChanged();
                        } else
                        RailUtil.logger("StatusActivity", "Key station not found!");
                    }
                }
            }else {
                // Unlike bucket mode, which only logs errormsg, this shows it to the user.
                RailUtil.showAlert(mContext, getString(R.string.app_fullname), responseobj.getString("errormsg"));
            }
        }
        catch (Exception e) {
            // Any JSON error or non-integer speed stops the loop; rows matched so far stay listed.
            RailUtil.handleException("StatusActivity", e);
        }

        RailUtil.logger("StatusActivity", "Existing getSectionResponse()");
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the search text fires afterTextChanged with "", which refills arrayList from
        // vehicleList.
        if (inputSearch != null) {
            inputSearch.setCursorVisible(false);
            inputSearch.getText().clear();
        }
        // Binding here pairs with the unbind in onPause(). mIsBound is set as soon as the bind is
        // asked for, so a pause before the connection arrives still unbinds.
        mIsBound = bindService(new Intent(this, BGService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        // A connection lost while away closes the screen on return; finishing still leads to
        // onPause, which unbinds.
        if (!RailUtil.isInternetConnectionAvailable(mContext))
        {
            onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mIsBound) {
            unbindService(mServiceConnection);
            mIsBound = false;
        }
    }

    ServiceConnection mServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast only works for the binder BGService hands to local clients in the same
            // process.
            mBGService = ((BGService.BGServiceBinder) service).getService();
            // The handler is handed over before status is requested, so the activity is ready to
            // receive the service's notify message.
            mBGService.setClientHandler(mHandler);
            mBGService.getCurrentStatus();
            mIsBound = true;
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The binding itself stays until onPause() unbinds it.
            mBGService = null;
        }
    };

    /**
     * Created during construction on the main thread with no explicit Looper, so handleMessage
     * runs on the UI thread, where the list may be changed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            RailUtil.logger("StatusActivity", "in handleMessage, what = " + msg.what);
            // 101: the service has refreshed the current status response
            if (msg.what == RailConstant.notifyActivity) {
                // Re-reads the stored response and rebuilds the list in the current mode; any
                // other message code is only logged.
                getSelectedCard();
            }
        }
    };
}
