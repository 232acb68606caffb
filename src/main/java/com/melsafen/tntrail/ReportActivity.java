/*
 * Lets a user pick a rail section or a device nickname plus a day, then fetches that day's track
 * data and path report and opens PathReport. On creation it requests the section list, and
 * trakReportResponse fills the lookup maps and both spinners, each headed by a placeholder row
 * when parsing succeeds. The two spinner listeners set the shared sectionid and vehicleid fields
 * and reset the other spinner to its placeholder. The button runs getReport, which validates the
 * choices and starts a chain of requests. loadTrakData feeds processTrakData, which stores
 * coordinates in SharedPreferences and calls loadTrakPath; its response goes to processTrakPath,
 * which stores the report summary and calls callActivity to start PathReport.
 */
package com.melsafen.tntrail;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportActivity extends AppCompatActivity  {

    Spinner spinner, spinner_nickname;
    Button button;
    /**
     * Shows the chosen day as d/m/yyyy with no zero padding; getReport copies its text into
     * selected_date, and loadTrakPath splits that text on '/'.
     */
    TextView textView;
    Context mContext;

    /**
     * sectionid and vehicleid are written only by the two spinner listeners and are null after a
     * placeholder row is selected; selected_date is written only in getReport, so it stays empty
     * until the button is first pressed.
     */
    String sectionid = "", selected_date = "", vehicleid = "";

    /**
     * Maps a section label ("from - to") to its sectionid; when a label repeats in the response,
     * the later entry's sectionid replaces the earlier one.
     */
    HashMap<String,String> hashMap_section = new HashMap<String, String>();
    /**
     * Maps a device nickname to its sectionid for the device spinner; a repeated nickname also
     * keeps only the later sectionid.
     */
    HashMap<String,String> hashMap_nickname = new HashMap<String, String>();
    /**
     * hashMap_from, hashMap_to and hashMap_vehicleId are keyed by sectionid, so both spinners can
     * reach the same section data whichever one made the choice.
     */
    HashMap<String,String> hashMap_from     = new HashMap<String, String>();
    HashMap<String,String> hashMap_to       = new HashMap<String, String>();
    HashMap<String,String> hashMap_vehicleId = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        RailUtil.logger("ReportActivity", "Entering onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_report);

        // mContext is this activity; the anonymous listeners and callbacks use it for alerts,
        // preferences and requests.
        mContext = this;

        //--------------------Initializing Toolar and Setting Display------------//
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar can return null when no action bar is set up, so the call is
        // wrapped; the Up arrow then arrives in onOptionsItemSelected as android.R.id.home.
        try{
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch (Exception e){
            RailUtil.handleException("ReportActivity",e);
        }

        spinner = (Spinner) findViewById(R.id.spinner);
        // Listeners are attached before the spinners have adapters; trakReportResponse sets the
        // adapters once the section list has arrived.
        spinner.setOnItemSelectedListener(sectionSelectionListener);

        spinner_nickname = (Spinner) findViewById(R.id.spinner_nickname);
        spinner_nickname.setOnItemSelectedListener(nickNameSelectionListener);

        button  = (Button) findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked here and again inside getReport; without a connection
                // this alert's OK finishes the activity, whereas getReport's own check only shows
                // a plain alert.
                if(RailUtil.isInternetConnectionAvailable(mContext)) {
                    getReport();
                } else {
                    RailUtil.showAlertOkCallback(mContext, getString(R.string.app_fullname),
                            getString(R.string.no_connection_error), "ok", false, null, new AlertOkResponseListner() {
                        @Override
                        public void onOkclick(DialogInterface dialog, int id) {
                            onBackPressed();
                        }

                        @Override
                        public void cancelClick(DialogInterface dialog, int id) {
                        }
                    });
                }
            }
        });

        textView = (TextView) findViewById(R.id.dateFrom);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens on today, and setMaxDate rules out later days, so only today or
                // a past day can be chosen.
                final Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dialog = new DatePickerDialog(ReportActivity.this,new DatePickerDialog.OnDateSetListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // DatePicker months are zero-based, hence month + 1; for day 5 and month
                        // index 3 the text starts "5/4/" followed by the year.
                        textView.setText(day + "/" + (month + 1) + "/" + year);
                    }
                }, year, month, day);
                dialog.getDatePicker().setMaxDate(cal.getTimeInMillis());
                dialog.show();
            }
        });
        // At this point selected_date is still empty and the section spinner has no adapter, so
        // both logged values are blank or null.
        RailUtil.logger("ReportActivity", "SELECTED DATE= "+selected_date);
        RailUtil.logger("ReportActivity", "SELECTED SEGMENT= "+spinner.getSelectedItem());

        // Starts the asynchronous section request; the spinners stay empty until
        // trakReportResponse runs.
        loadTrakReport();
        RailUtil.logger("ReportActivity","Existing onCreate()");
    }


    @Override
    public void onBackPressed() {
        RailUtil.logger("ReportActivity", "Entering onBackPressed()");
        finish();
        RailUtil.logger("ReportActivity", "Existing onBackPressed()");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadTrakReport(){
        RailUtil.logger("ReportActivity", "Entering loadTrakReport()");
        // Sends userId, orgid and action=getsections; unlike loadTrakData, this request passes two
        // true flags plus the app name and the trak_report_progressbar text.
        HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("userId", RailUtil.getUserID(mContext));
        postDataParams.put("orgid", RailUtil.getOrgID(mContext));
        postDataParams.put("action", "getsections");

        RailUtil.httpPostRequest(mContext, "https://rail-service.example/tnt/servlet/tntServiceRail", postDataParams, true,true,
                getString(R.string.app_fullname),getString(R.string.trak_report_progressbar), new VolleyResponseListener() {
                    @Override
                    public void onResponse(String responses) {
                        trakReportResponse(responses);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        RailUtil.logger("ReportActivity", "VolleyError= " + error);
                        RailUtil.handleVolleyError(mContext, error, true);
                    }
                });
        RailUtil.logger("ReportActivity", "Existing loadTrakReport()");
    }

    /**
     * Parses the section list: on status "ok" each value under response supplies one section and
     * fills the five maps and two label lists; otherwise the server's errormsg is shown and OK
     * finishes. The adapters are built after the try, so even after a failure both spinners get
     * adapters, possibly over empty lists with no placeholder row.
     */
    private void trakReportResponse(String responses){
        RailUtil.logger("ReportActivity","Entering trakReportResponse()");

        List<String> members  = new ArrayList<String>();
        List<String> members_nickname = new ArrayList<String>();

        String from ="",to="";
        // These locals shadow the sectionid and vehicleid fields, so parsing never changes the
        // user's current selection.
        String section ="",device_name="",sectionid="";
        String vehicleid="";

        try {
            JSONObject json     = new JSONObject(responses);
            String status       = json.getString("status");

            if("ok".equals(status)){
                JSONObject jsonResponse = json.getJSONObject("response");

                if(jsonResponse != null){
                    // The order of keys() does not matter here, because both label lists are
                    // sorted afterwards.
                    Iterator<String> categories = jsonResponse.keys();

                    while (categories.hasNext()) {
                        String keys = categories.next();
                        JSONObject jsonObj = jsonResponse.getJSONObject(keys);

                        // Initializing parameter
                        from = jsonObj.getString("kms_txt_from");
                        to = jsonObj.getString("kms_txt_to");
                        sectionid = jsonObj.getString("sectionid");
                        device_name = jsonObj.getString("nick_name");
                        vehicleid=jsonObj.getString("vehicleid");

                        // Section label shown in the section spinner
                        section = from + " - " +to;

                        // Labels and nicknames map to sectionid, and the other three maps are
                        // keyed by that sectionid, so a spinner choice reaches vehicleid, from and
                        // to in two lookups.
                        hashMap_section.put(section, sectionid);
                        hashMap_nickname.put(device_name,sectionid);

                        hashMap_vehicleId.put(sectionid, vehicleid);
                        hashMap_from.put(sectionid, from);
                        hashMap_to.put(sectionid, to);

                        //Check to avoid duplicate
                        if (!members.contains(section)) {
                            members.add(section);
                        }

                        if (!members_nickname.contains(device_name)) {
                            members_nickname.add(device_name);
                        }
                    }

                    // Sorting happens before the placeholders are inserted at index 0, so in this
                    // path the placeholder rows stay first and the listeners can treat row 0 as no
                    // choice.
                    Collections.sort(members);
                    Collections.sort(members_nickname);

                    members.add(0,getString(R.string.section));
                    members_nickname.add(0,getString(R.string.device));

                }else {
                    RailUtil.logger("ReportActivity", "trakReportResponse is null!!!");
                    RailUtil.showAlertOkCallback(mContext, getString(R.string.app_fullname),
                            getString(R.string.section_list_error), "ok", false, null, new AlertOkResponseListner() {
                        @Override
                        public void onOkclick(DialogInterface dialog, int id) {
                            onBackPressed();
                        }
                        @Override
                        public void cancelClick(DialogInterface dialog, int id) { }
                    });
                }
            }else {
                // A non-ok status shows the server's errormsg; if errormsg itself is missing,
                // getString throws and only the catch below runs.
                RailUtil.showAlertOkCallback(mContext, getString(R.string.app_fullname),
                        json.getString("errormsg"), "ok", false, null, new AlertOkResponseListner() {
                    @Override
                    public void onOkclick(DialogInterface dialog, int id) {
                        onBackPressed();
                    }
                    @Override
                    public void cancelClick(DialogInterface dialog, int id) {}
                });
            }
        } catch(Exception e){  RailUtil.handleException("ReportActivity",e); }

        // Row 0 is the placeholder: drawn gray in the dropdown and disabled through isEnabled, so
        // it cannot be tapped in the list, though setSelection(0) from the listeners still selects
        // it.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_spinner_item, members) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view        = super.getDropDownView(position, convertView, parent);
                TextView tv      = (TextView) view;
                if (position == 0) {
                    tv.setTextColor(Color.GRAY);
                } else { tv.setTextColor(Color.BLACK); }
                return view;
            }

            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    return false;
                } else {
                    return true;
                }
            }
        };
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        // Same placeholder handling as the section adapter, over the nickname list.
        ArrayAdapter<String> nicknameDataAdapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_spinner_item, members_nickname) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view        = super.getDropDownView(position, convertView, parent);
                TextView tv      = (TextView) view;
                if (position == 0) {
                    tv.setTextColor(Color.GRAY);
                } else { tv.setTextColor(Color.BLACK); }
                return view;
            }

            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    return false;
                } else {
                    return true;
                }
            }
        };
        nicknameDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_nickname.setAdapter(nicknameDataAdapter);

        RailUtil.logger("ReportActivity","Existing trakReportResponse()");
    }


    /**
     * Validates the date text and the two spinners, then either shows an alert or starts
     * loadTrakData. The checks run in order and the first match wins: for example an empty date
     * with a section chosen and the device on its placeholder gives date_Select, while both
     * spinners on placeholders with a date set gives sec_device_Select.
     */
    private void getReport(){

        RailUtil.logger("ReportActivity","Entering getReport()");
        // The date is re-read from the TextView on each press, so loadTrakPath and callActivity
        // later use the text shown when the button was pressed.
        selected_date = textView.getText().toString();
        RailUtil.logger("ReportActivity", "SELECTED DATE= "+selected_date);
        RailUtil.logger("ReportActivity", "SELECTED SEGMENT= "+spinner.getSelectedItem());

        if(RailUtil.isInternetConnectionAvailable(mContext)) {
            // getSelectedItem returns null for a spinner with no items, as when the section list
            // failed to load; that case finishes the activity after OK.
            if(selected_date.equals("") && (spinner.getSelectedItem() == null) && (spinner_nickname.getSelectedItem() == null) ){
                RailUtil.showAlertOkCallback(mContext, getString(R.string.error),
                        getString(R.string.list_error), "ok", false, null, new AlertOkResponseListner() {
                    @Override
                    public void onOkclick(DialogInterface dialog, int id) {
                        onBackPressed();
                    }

                    @Override
                    public void cancelClick(DialogInterface dialog, int id) {}
                });
            } else if ((selected_date.equals("")) && !(spinner.getSelectedItem().equals(getString(R.string.section))) && (spinner_nickname.getSelectedItem().equals(getString(R.string.device)))) {
                RailUtil.showAlert(mContext, getString(R.string.app_fullname), getString(R.string.date_Select) );
            } else if ((selected_date.equals("")) && (spinner.getSelectedItem().equals(getString(R.string.section))) &&  !(spinner_nickname.getSelectedItem().equals(getString(R.string.device)))) {
                RailUtil.showAlert(mContext, getString(R.string.app_fullname), getString(R.string.date_Select) );
            } else if(((spinner_nickname.getSelectedItem().equals(getString(R.string.device))) && (spinner.getSelectedItem().equals(getString(R.string.section))) && !(selected_date.equals("")))) {
                RailUtil.showAlert(mContext, getString(R.string.app_fullname), getString(R.string.sec_device_Select) );
            } else if(((spinner_nickname.getSelectedItem().equals(getString(R.string.device))) && (spinner.getSelectedItem().equals(getString(R.string.section))) && (selected_date.equals("")))) {
                RailUtil.showAlert(mContext, getString(R.string.app_fullname), getString(R.string.km_Date_Select) );
            } else {
                // Reached, for example, when a date is set and one spinner holds a real choice;
                // sectionid and vehicleid then come from that spinner's listener.
                loadTrakData();
            }
        } else {
            RailUtil.showAlert(mContext, getString(R.string.app_fullname), getString(R.string.no_connection_error) );
        }
        RailUtil.logger("ReportActivity","Existing getReport()");
    }

    private void loadTrakData(){

        RailUtil.logger("ReportActivity","Entering loadTrakData()");
        // A LinkedHashMap keeps userId, sectionid and then the extra identity entries in insertion
        // order; because putAll runs last, an identity entry with the same key replaces an earlier
        // value.
        HashMap<String, String> postDataParams = new LinkedHashMap<String, String>();
        postDataParams.put("userId",    RailUtil.getUserID(mContext));
        postDataParams.put("sectionid",    sectionid);
        RailUtil.logger("ReportActivity","userId : "+RailUtil.getUserID(mContext));
        RailUtil.logger("ReportActivity","sectionId : "+sectionid);
        postDataParams.putAll( RailUtil.getExtraIdentitiesHashMap( this ) );

        // This request passes false flags and a null title and message; its response goes to
        // processTrakData, which in turn starts loadTrakPath.
        RailUtil.httpPostRequest(mContext, "https://rail-service.example/tnt/servlet/tntServiceRail", postDataParams, false,false,
                null,null, new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                processTrakData(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                RailUtil.logger("ReportActivity", "VolleyError= " + error);
                RailUtil.handleVolleyError(mContext, error, true);
            }
        });
        RailUtil.logger("ReportActivity","Existing loadTrakData()");
    }

    /**
     * Stores track coordinates: each latLng record's lat and long go into two parallel JSONArrays,
     * so index i of both arrays is one point, saved as strings in the latlng_response preferences.
     * loadTrakPath is then called to request the path report.
     */
    private void processTrakData(String responses){

        RailUtil.logger("ReportActivity", "Entering processTrakData()");

        try {
            JSONObject json     = new JSONObject(responses);
            String status       = json.getString("status");

            if("ok".equals(status)){
                JSONObject jsonResponse = json.getJSONObject("response");

                if(jsonResponse != null){

                    // A missing latLng key throws, so the catch runs and loadTrakPath is not
                    // called for this response.
                    JSONArray jsonArray = jsonResponse.getJSONArray("latLng");

                    if(jsonArray != null) {
                        JSONArray latArray = new JSONArray();
                        JSONArray lngArray = new JSONArray();

                        for (int i = 0; i < jsonArray.length(); ++i) {
                            JSONObject rec = jsonArray.getJSONObject(i);
                            double lat = rec.getDouble("lat");
                            double lng = rec.getDouble("long");
                            latArray.put(lat);
                            lngArray.put(lng);
                        }
                        // commit writes synchronously, so the arrays are stored before
                        // loadTrakPath sends its request.
                        SharedPreferences.Editor editor = mContext.getSharedPreferences(getString(R.string.latlng_response), Context.MODE_PRIVATE).edit();
                        editor.putString("LatitudeArray", latArray.toString());
                        editor.putString("LongitudeArray", lngArray.toString());
                        editor.commit();
                    } else {
                        RailUtil.showAlertOkCallback(mContext, getString(R.string.app_fullname),
                                getString(R.string.track_latlng_error), "ok", false, null, new AlertOkResponseListner() {
                            @Override
                            public void onOkclick(DialogInterface dialog, int id) {
                                onBackPressed();
                            }

                            @Override
                            public void cancelClick(DialogInterface dialog, int id) { }
                        });
                    }

                    // loadTrakPath runs after either branch above, including right after the
                    // track_latlng_error alert has been shown.
                    loadTrakPath();
                } else {
                    RailUtil.showAlertOkCallback(mContext, getString(R.string.app_fullname),
                            getString(R.string.response_error), "ok", false, null, new AlertOkResponseListner() {
                        @Override
                        public void onOkclick(DialogInterface dialog, int id) { onBackPressed(); }

                        @Override
                        public void cancelClick(DialogInterface dialog, int id) { }
                    });
                }
            }else{
                RailUtil.showAlertOkCallback(mContext, getString(R.string.app_fullname),
                        json.getString("errormsg"), "ok", false, null, new AlertOkResponseListner() {
                    @Override
                    public void onOkclick(DialogInterface dialog, int id) { onBackPressed(); }

                    @Override
                    public void cancelClick(DialogInterface dialog, int id) {}
                });
            }
        } catch(Exception e){  RailUtil.handleException("ReportActivity",e); }

        RailUtil.logger("ReportActivity", "Existing processTrakData()");
    }

    private void loadTrakPath(){
        RailUtil.logger("ReportActivity", "Entering loadTrakPath()");
        // Splits the d/m/yyyy text: the first '/' ends the day and the last '/' starts the year.
        // For "9/12/" followed by a year, location is 1 and last_loc is 4, giving day "9", month
        // "12" and the remainder as year.
        int location= selected_date.indexOf("/");
        String selectedDate=selected_date.substring(0,location);
        int last_loc=selected_date.lastIndexOf("/");
        String selectedMonth=selected_date.substring(location+1,last_loc);
        String selectedYear=selected_date.substring(last_loc+1);

        RailUtil.logger("ReportActivity","selectedDate : "+selectedDate);
        RailUtil.logger("ReportActivity","selectedMonth : "+selectedMonth);
        RailUtil.logger("ReportActivity","selectedYear : "+selectedYear);
        RailUtil.logger("ReportActivity", "sectionId : "+sectionid);
        RailUtil.logger("ReportActivity" , "vehicle_id : "+vehicleid);

        HashMap<String, String> postDataParams = new HashMap<String, String>();
        // routeid is sent as the literal text "null", and include_trips, israil and istext as the
        // text "true".
        postDataParams.put("json",          "y");
        postDataParams.put("userid",        RailUtil.getUserID( mContext ));
        postDataParams.put("orgid",         RailUtil.getOrgID( mContext ));
        postDataParams.put("sectionid",     sectionid);
        postDataParams.put("vehicleid",     vehicleid);
        postDataParams.put("report_type",   "path_report");
        postDataParams.put("include_trips", "true");
        postDataParams.put("israil",        "true");
        postDataParams.put("istext",        "true");
        postDataParams.put("routeid",       "null");

        // From and to use the same day, spanning 00:00 AM to 11:59 PM in the 12-hour fields, so
        // the report covers that single day.
        postDataParams.put("from_yr",       selectedYear);
        postDataParams.put("from_mo",       selectedMonth);
        postDataParams.put("from_dt",       selectedDate);
        postDataParams.put("from_hr",       "00");
        postDataParams.put("from_min",      "00");
        postDataParams.put("from_ampm",     "AM");

        postDataParams.put("to_yr",         selectedYear);
        postDataParams.put("to_mo",         selectedMonth);
        postDataParams.put("to_dt",         selectedDate);
        postDataParams.put("to_hr",         "11");
        postDataParams.put("to_min",        "59");
        postDataParams.put("to_ampm",       "PM");

        // Logged before putAll, so the extra identity entries do not appear in this log line.
        RailUtil.logger("ReportActivity" , "REPORT AVTIVITY PARAMS= "+postDataParams);

        postDataParams.putAll( RailUtil.getExtraIdentitiesHashMap( this ) );
        // Goes to the GetReport servlet rather than the rail servlet used by the two earlier
        // requests; the response is handled by processTrakPath.
        RailUtil.httpPostRequest(mContext, "https://rail-service.example/tnt/servlet/tntServiceGetReport", postDataParams, true,true,
                getString(R.string.app_fullname),getString(R.string.trak_report_progressbar), new VolleyResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        processTrakPath(response);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        RailUtil.logger("ReportActivity", "VolleyError= " + error);
                        RailUtil.handleVolleyError(mContext, error, true);
                    }
                });
        RailUtil.logger("ReportActivity","Existing loadTrakPath()");
    }

    /**
     * Turns the path report into the trak_response preferences and opens PathReport. Guards apply
     * in order: non-empty vLatitude and vLongitude, a non-zero tripsCnt, then a numbers object;
     * failing any of them shows its own alert and stops. Optional summary fields that are missing
     * are stored as the notConfigured text.
     */
    private void processTrakPath(String response){
        RailUtil.logger("ReportActivity", " Entering processTrakPath");
        try {
            JSONObject json = new JSONObject(response);
            String status   = json.getString("status");

            if ("ok".equals(status)) {
                RailUtil.logger("ReportActivity", "processTrakPath status ok");

                // A missing vLatitude or vLongitude key throws here and lands in the catch rather
                // than in the Lat_Lng_error alert.
                if ( ( json.getJSONArray("vLatitude").length() != 0) && ( json.getJSONArray("vLongitude").length() != 0 ) ) {
                    // The editor is committed only at the end of the numbers branch, so every
                    // early exit leaves these preferences unchanged.
                    SharedPreferences.Editor editor = mContext.getSharedPreferences(getString(R.string.trak_response), Context.MODE_PRIVATE).edit();

                    // tripsCnt is read as text and then parsed; a non-numeric value throws
                    // NumberFormatException, which the catch below handles.
                    int tripCount = Integer.parseInt(json.getString("tripsCnt"));
                    RailUtil.logger("ReportActivity", "Trip Count= " + tripCount);

                    if (tripCount != 0) {
                        editor.putString("jsonlatArray", json.getJSONArray("vLatitude").toString());
                        editor.putString("jsonlngArray", json.getJSONArray("vLongitude").toString());

                        // optJSONObject returns null when numbers is absent or is not an object,
                        // which leads to the noDataFound alert.
                        if (json.optJSONObject("numbers") != null) {

                            if (json.getJSONObject("numbers").has("device")) { editor.putString("deviceName", json.getJSONObject("numbers").getString("device")); }
                            else { editor.putString("deviceName", getString(R.string.notConfigured)); }

                            if (json.getJSONObject("numbers").has("report_date")) { editor.putString("date", json.getJSONObject("numbers").getString("report_date")); }
                            else { editor.putString("date", getString(R.string.notConfigured)); }

                            // station prefers pw and then station; a field holding the literal
                            // text "null" counts as absent and falls through to the next source,
                            // finally to notConfigured.
                            if ((json.getJSONObject("numbers").has("pw")) && !(json.getJSONObject("numbers").getString("pw").equals("null"))) { editor.putString("station", json.getJSONObject("numbers").getString("pw")); }
                            else if ((json.getJSONObject("numbers").has("station")) && !(json.getJSONObject("numbers").getString("station").equals("null"))) { editor.putString("station", json.getJSONObject("numbers").getString("station")); }
                            else { editor.putString("station", getString(R.string.notConfigured)); }

                            if (json.getJSONObject("numbers").has("keyman_name")) { editor.putString("keymanName", json.getJSONObject("numbers").getString("keyman_name")); }
                            else { editor.putString("keymanName", getString(R.string.notConfigured)); }

                            if (json.getJSONObject("numbers").has("keyman_mobile_no")) { editor.putString("keymanContact", json.getJSONObject("numbers").getString("keyman_mobile_no")); }
                            else { editor.putString("keymanContact", getString(R.string.notConfigured)); }

                            if (json.getJSONObject("numbers").has("acNumTrips")) { editor.putString("actualTrip", json.getJSONObject("numbers").getString("acNumTrips")); }
                            else { editor.putString("actualTrip", getString(R.string.notConfigured)); }

                            if (json.getJSONObject("numbers").has("exNumTrips")) { editor.putString("exTrip", json.getJSONObject("numbers").getString("exNumTrips")); }
                            else { editor.putString("exTrip", getString(R.string.notConfigured)); }

                            if (json.getJSONObject("numbers").has("acDistanceTotal")) {
                                // For example an acDistanceTotal of "12.345" is stored as "12.3"
                                // followed by a space and the km text.
                                editor.putString("actualDist", oneDecimal(json.getJSONObject("numbers").getString("acDistanceTotal")) + " " + getString(R.string.km));
                            } else { editor.putString("actualDist", getString(R.string.notConfigured)); }

                            if (json.getJSONObject("numbers").has("exDistanceTotal")) {
                                editor.putString("exDist", oneDecimal(json.getJSONObject("numbers").getString("exDistanceTotal")) + " " + getString(R.string.km));
                            } else { editor.putString("exDist", getString(R.string.notConfigured)); }

                            if (json.getJSONObject("numbers").has("acShiftMinTotal")) { editor.putString("actualShift", json.getJSONObject("numbers").getString("acShiftMinTotal")); }
                            else { editor.putString("actualShift", getString(R.string.notConfigured)); }

                            if (json.getJSONObject("numbers").has("exShiftMinTotal")) { editor.putString("exShift", json.getJSONObject("numbers").getString("exShiftMinTotal")); }
                            else { editor.putString("exShift", getString(R.string.notConfigured)); }

                            if (json.getJSONObject("numbers").has("acBeatMinTotal")) { editor.putString("actualBeat", json.getJSONObject("numbers").getString("acBeatMinTotal")); }
                            else { editor.putString("actualBeat", getString(R.string.notConfigured)); }

                            if (json.getJSONObject("numbers").has("exBeatMinTotal")) { editor.putString("exBeat", json.getJSONObject("numbers").getString("exBeatMinTotal")); }
                            else { editor.putString("exBeat", getString(R.string.notConfigured)); }

                            // The four exception totals are read without a has() check; if one is
                            // missing, the JSONException reaches the catch before commit, so
                            // nothing from this response is saved and PathReport is not opened.
                            editor.putString("tripsException", json.getJSONObject("numbers").getString("num_trips_exception_total"));
                            editor.putString("distanceException", json.getJSONObject("numbers").getString("trip_distance_exception_total"));
                            editor.putString("timeException", json.getJSONObject("numbers").getString("trip_time_exception_total"));
                            editor.putString("haltException", json.getJSONObject("numbers").getString("beat_halt_exception_total"));
                            editor.commit();
                            // PathReport is started only after commit, so the stored values are
                            // already written when it launches.
                            callActivity();
                        } else { RailUtil.showAlert(mContext, getString(R.string.app_fullname), getString(R.string.noDataFound)); }
                    } else { RailUtil.showAlert(mContext, getString(R.string.app_fullname), getString(R.string.no_Trip)); }
                } else { RailUtil.showAlert(mContext, getString(R.string.app_fullname), getString(R.string.Lat_Lng_error)); }
            } else {
                RailUtil.showAlertOkCallback(mContext, getString(R.string.app_fullname),
                        json.getString("errormsg"), "ok", false, null, new AlertOkResponseListner() {
                    @Override
                    public void onOkclick(DialogInterface dialog, int id) { onBackPressed(); }

                    @Override
                    public void cancelClick(DialogInterface dialog, int id) {}
                });
            }
        } catch (Exception e) { RailUtil.handleException("ReportActivity",e); }
        RailUtil.logger("ReportActivity", " Existing processTrakPath");
    }


    // Keeps one digit after the decimal point, e.g. "12.345" becomes "12.3". A value without a '.'
    // is kept whole.
    private String oneDecimal(String distance) {
        // Truncates rather than rounds: "12.39" also becomes "12.3".
        int location = distance.indexOf(".");
        return location < 0 ? distance : distance.substring(0, location + 2);
    }

    /**
     * The Intent carries only section_id, the raw date text and the section's end labels; the
     * coordinates and summary figures are not passed here but were written to SharedPreferences
     * earlier.
     */
    private void callActivity(){
        RailUtil.logger("ReportActivity", " Entering callActivity");
        RailUtil.logger("ReportActivity", " Selected_value= "+spinner.getSelectedItem().toString());
        RailUtil.logger("ReportActivity", " Sectionid= "+sectionid);

        Intent intent = new Intent(this, PathReport.class);
        intent.putExtra("section_id", sectionid);
        intent.putExtra("Date", selected_date);
        // Both maps are keyed by sectionid, so a section chosen through its device nickname still
        // gets its from and to text.
        intent.putExtra("section_from", hashMap_from.get(sectionid));
        intent.putExtra("section_to", hashMap_to.get(sectionid));
        startActivity(intent);
        RailUtil.logger("ReportActivity", " Existing callActivity");
    }

    /**
     * Handles a device choice: the nickname maps to a sectionid and from that to a vehicleid. The
     * placeholder in row 0 has no map entry, so choosing it, including the initial selection, sets
     * both fields to null.
     */
    AdapterView.OnItemSelectedListener nickNameSelectionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            RailUtil.logger("ReportActivity", "In ItemSelected, device spinner changed");
            String sec_name = parent.getItemAtPosition(position).toString();
            sectionid = hashMap_nickname.get(sec_name);
            vehicleid=hashMap_vehicleId.get(sectionid);
            ((TextView) parent.getChildAt(0)).setTextColor(Color.BLUE);
            // Detaches the section listener around the reset to row 0; if the section listener
            // handled that row, it would set sectionid to null and reset this spinner in turn.
            spinner.setOnItemSelectedListener(null);
            spinner.setSelection(0, false);
            spinner.setOnItemSelectedListener(sectionSelectionListener);

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Mirror of the device listener: a section choice sets sectionid and vehicleid, then puts the
     * device spinner back on its placeholder so both spinners do not show a choice at once.
     */
    AdapterView.OnItemSelectedListener sectionSelectionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            RailUtil.logger("ReportActivity", "In ItemSelected, section spinner changed");
            String sec_name = parent.getItemAtPosition(position).toString();
            // The placeholder label has no entry in hashMap_section, so landing on row 0 (including
            // the initial selection) sets sectionid to null.
            sectionid = hashMap_section.get(sec_name);
            // HashMap.get(null) returns null here, so vehicleid is null whenever sectionid is.
            vehicleid=hashMap_vehicleId.get(sectionid);

            ((TextView) parent.getChildAt(0)).setTextColor(Color.BLUE);
            // Same detach, reset and reattach sequence as the device listener, with the roles of
            // the two spinners swapped.
            spinner_nickname.setOnItemSelectedListener(null);
            spinner_nickname.setSelection(0, false);
            spinner_nickname.setOnItemSelectedListener(nickNameSelectionListener);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

}
