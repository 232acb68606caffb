/*
 * Dashboard that turns a current-status JSON response into four duty counts (on duty, off duty,
 * absent, panic) and one card per segment or station. Data arrives from a POST request whose raw
 * reply is cached in shared preferences. The screen can also render straight from that cache when
 * opened from the splash screen, or when the bound BGService sends a notifyActivity message.
 * onCreate starts the background service and routes on the "Activity" extra. onResume reloads and
 * binds to the service, and onPause unbinds. Tapping a count card or a segment card opens
 * StatusActivity, and the menu offers refresh, report and logout.
 */
package com.melsafen.tntrail;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.melsafen.tntrail.bgService.BGService;
import com.melsafen.tntrail.bgService.ServiceInit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements RailConstant {

    TextView duty_on_countTV;
    TextView duty_off_countTV;
    TextView no_panic_countTV;
    TextView no_absent_countTV;
    LinearLayout duty_on_card_view;
    LinearLayout duty_off_card_view;
    LinearLayout panic_card_view;
    LinearLayout absent_card_view;
    Context mContext;
    LinearLayout linearLayout;
    /**
     * Source screen taken from the "Activity" extra. onResume replaces "SplashScreen" with
     * "NotSplashScreen" after its first load, so only that first resume shows a progress dialog.
     */
    String activity;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected, so it is still null if
     * the activity pauses before the connection arrives.
     */
    private BGService mBGService;
    private boolean mIsBound = false;

    /**
     * Shared by the four count cards, which it tells apart by view identity. A card whose count
     * reads "0" shows the no-report alert instead of opening StatusActivity with that status
     * label.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == duty_on_card_view) {
                if (duty_on_countTV.getText().equals("0")) {
                    RailUtil.showAlert(mContext, getString(R.string.app_fullname), getString(R.string.noReportMessage));
                } else {
                    goToStatusActivity(getString(R.string.duty_on_label));
                }
            } else if (v == duty_off_card_view) {
                if (duty_off_countTV.getText().equals("0")) {
                    RailUtil.showAlert(mContext, getString(R.string.app_fullname), getString(R.string.noReportMessage));
                } else {
                    goToStatusActivity(getString(R.string.duty_off_label));
                }
            } else if (v == absent_card_view) {
                if (no_absent_countTV.getText().equals("0")) {
                    RailUtil.showAlert(mContext, getString(R.string.app_fullname), getString(R.string.noReportMessage));
                } else {
                    goToStatusActivity(getString(R.string.absent_label));
                }
            } else if (v == panic_card_view) {
                if (no_panic_countTV.getText().equals("0")) {
                    RailUtil.showAlert(mContext, getString(R.string.app_fullname), getString(R.string.noReportMessage));
                } else {
                    goToStatusActivity(getString(R.string.panic_label));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        RailUtil.logger("MainActivity", "Entering onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_main_activity);
        mContext = this;

        //Start background service
        ServiceInit serviceInit = new ServiceInit(mContext);
        // The service is started before any routing below, so it runs even when this screen closes
        // at once.
        serviceInit.makeStartService(minDataFetchSvcFreq);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        try {
            // The title is cleared so the toolbar shows only the menu; with no support action bar
            // the exception is logged and setup continues.
            getSupportActionBar().setTitle(null);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } catch (Exception e) {
            RailUtil.handleException("MainActivity", e);
        }

        duty_on_countTV = (TextView) findViewById(R.id.active_count);
        duty_off_countTV = (TextView) findViewById(R.id.inactive_count);
        no_absent_countTV = (TextView) findViewById(R.id.absent_count);
        no_panic_countTV = (TextView) findViewById(R.id.sos_count);
        duty_on_card_view = (LinearLayout) findViewById(R.id.active_layout);
        duty_off_card_view = (LinearLayout) findViewById(R.id.inactive_layout);
        absent_card_view = (LinearLayout) findViewById(R.id.absent_layout);
        panic_card_view = (LinearLayout) findViewById(R.id.sos_layout);
        duty_on_card_view.setOnClickListener(onClickListener);
        duty_off_card_view.setOnClickListener(onClickListener);
        absent_card_view.setOnClickListener(onClickListener);
        panic_card_view.setOnClickListener(onClickListener);
        // Container for the per-segment cards; getSum empties and refills it on every render.
        linearLayout = (LinearLayout) findViewById(R.id.segmentLayout);

        //Get bundle containing activity name;
        Bundle bundle = getIntent().getExtras();

        // Without extras, activity stays null: the alert is queued and the routing below falls to
        // its last branch, which closes the screen.
        if (bundle != null) {

            activity = bundle.getString("Activity");

        } else {

            RailUtil.showAlertOkCallback(mContext, getString(R.string.app_fullname), getString(R.string.bundle_error),"ok",false,null, new AlertOkResponseListner() {
                @Override
                public void onOkclick(DialogInterface dialog, int which) {
                    onBackPressed();
                }

                @Override
                public void cancelClick(DialogInterface dialog, int which) {

                }
            });

            RailUtil.logger("MainActivity", "Bundle null at MainActivity!");
        }


        if ("LoginActivity".equals(activity)) { //from LoginActivity

            // Coming from login, the fresh session needs a fresh request, shown with a progress
            // dialog.
            loadVehicleListData(getString(R.string.trak_report_progressbar), true);

        } else if ("SplashScreen".equals(activity)) { //from Splashscreen

            // Renders the last cached response at once when one exists; with no entry stored, it
            // falls back to a network load.
            SharedPreferences sharedPreferences= mContext.getSharedPreferences(getString(R.string.user_currentStatus_response),MODE_PRIVATE);
            String response=sharedPreferences.getString("currentStatus_Response",null);
            if(response!=null){
                getSum(response);
            }
            else {
                loadVehicleListData(getString(R.string.trak_report_progressbar), true);
            }
        } else {

            // Any other source value, or none, closes the screen.
            onBackPressed();
            RailUtil.logger("MainActivity", "key activity not defined at MainActivity!");
        }

        RailUtil.logger("HomeActivity", "userid : " + RailUtil.getUserID(mContext));
        RailUtil.logger("HomeActivity", "orgid : " + RailUtil.getOrgID(mContext));
        RailUtil.logger("MainActivity", "Existing onCreate()");
    } //OnCreate() : Ends


    @Override
    public void onBackPressed() {
        // Every exit path, including the OK buttons on error alerts, comes through here and
        // finishes the activity.
        finish();
    }




    private void loadVehicleListData(String progressMessage, Boolean showProgress) {
        // The same listener serves every caller: only the progress message and whether the dialog
        // shows differ between onCreate, onResume and refresh.
        RailUtil.logger("MainActivity", "Entering loadVehicleListData()");

        RailUtil.logger("MainActivity", "ORGid : " + RailUtil.getOrgID(mContext));
        RailUtil.logger("MainActivity", "USERid : " + RailUtil.getUserID(mContext));

        VolleyResponseListener mResponseListener = new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    // On "ok" the raw response is cached before it is rendered, so the splash path
                    // and the service handler can redraw from it later without a request.
                    if ("ok".equals(status)) {
                        SharedPreferences sharedPreferences= mContext.getSharedPreferences(getString(R.string.user_currentStatus_response),MODE_PRIVATE);
                        SharedPreferences.Editor editor= sharedPreferences.edit();
                        editor.putString("currentStatus_Response",response);
                        // commit() writes synchronously, so the cache is stored before getSum
                        // runs.
                        editor.commit();
                        getSum(response);

                    } else {
                        // A non-ok status shows the server's errormsg and closes the screen when
                        // OK is pressed.
                        RailUtil.showAlertOkCallback(mContext, getString(R.string.app_fullname), jsonObject.getString("errormsg"),"ok",false,null, new AlertOkResponseListner() {
                            @Override
                            public void onOkclick(DialogInterface dialog, int which) {
                                onBackPressed();
                            }

                            @Override
                            public void cancelClick(DialogInterface dialog, int which) {

                            }
                        });
                    }

                } catch (Exception e) {
                    // Malformed JSON or a missing status or errormsg key is only logged; the
                    // dashboard keeps what it showed before.
                    RailUtil.handleException("MainActivity", e);
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                RailUtil.handleVolleyError(mContext, error,true);

            }
        };

        HashMap<String, String> loadVehicleListDataMap = new HashMap<>();
        loadVehicleListDataMap.put("userid", RailUtil.getUserID(mContext));
        loadVehicleListDataMap.put("orgid", RailUtil.getOrgID(mContext));
        // israil and the empty gcmToken are fixed values; the extra identity fields merged after
        // them replace any key they share.
        loadVehicleListDataMap.put("israil", "true");
        loadVehicleListDataMap.put("gcmToken", "");
        loadVehicleListDataMap.putAll(RailUtil.getExtraIdentitiesHashMap(this));
        RailUtil.httpPostRequest(mContext, "https://tracking.example/tnt/servlet/tntServiceGetCurrentStatus", loadVehicleListDataMap, true,showProgress, null, progressMessage, mResponseListener);

        RailUtil.logger("MainActivity", "Exiting loadVehicleListData()");
    } // loadVehicleListData()


    private void onSuccess(String response) {


    } // onSuccess()

    private void onFailure(Exception e) {

    }

    /*
     * Method for creation sum of isPanicButton,isAbsent,isActive and isInactive devices
     *
     */
    private void getSum(String response) {
        // Parses one response and redraws the whole dashboard. A JSONException thrown outside the
        // per-device time check aborts before the views are touched, so the cards and counts stay
        // as they were.
        RailUtil.logger("MainActivity", "Exiting getSum()");
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");
            if ("ok".equals(status)) {
                JSONArray jsonArray = jsonObject.getJSONArray("response");

                // An empty array still runs the rest: the alert is queued, the segment container
                // is emptied and all four counts become 0.
                if (jsonArray.length() == 0) {
                    RailUtil.logger("MainActivity", "NULL JSON ARRAY LENGTH!");
                    RailUtil.showAlertOkCallback(mContext, getString(R.string.app_fullname), getString(R.string.null_Response), "Ok", false, null, new AlertOkResponseListner() {
                        @Override
                        public void onOkclick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }

                        @Override
                        public void cancelClick(DialogInterface dialog, int which) {

                        }
                    });
                } else {
                    RailUtil.logger("MainActivity", "ARRAY LENGTH : " + jsonArray.length());
                }


                // Current epoch milliseconds; the zone does not change this value. Packet times
                // are parsed as UTC, so both sides share the same base.
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                long timestamp = c.getTimeInMillis();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
               // Each device lands in at most one of these counts, tested in order: panic, then
               // absent, then packet age.
               int isActive=0,isInactive=0,isAbsent=0,isPanicButton=0;

                // Insertion order is kept, so cards appear in the order their segments first occur
                // in the response.
                LinkedHashMap<String, Integer> seg_count = new LinkedHashMap<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);

                    //isPanicButton
                    if (object.has("isPanicButton") && object.getString("isPanicButton").equals("true")) {
                        isPanicButton++;
                    }//isAbsent
                    else if (object.has("isAbsent") && object.getString("isAbsent").equals("true")) {
                        isAbsent++;
                    } //isActiveOrInactive
                    else if (object.has("datetime_pkt_str")) {
                        try {
                            // Age in milliseconds: a packet 10 minutes old gives 600000, which
                            // counts as inactive when devInActivePeriodTime is at most 600000 and
                            // as active otherwise. A time in the future gives a negative age and
                            // counts as active.
                            if ((timestamp - sdf.parse(object.getString("datetime_pkt_str")).getTime()) >= devInActivePeriodTime) {
                                isInactive++;
                            } else {
                                isActive++;
                            }
                        } catch (ParseException e) {
                            // An unparseable time leaves the device out of both the active and
                            // inactive counts without stopping the loop.
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Segment grouping runs for every device, apart from the duty counts. pw is
                    // preferred, and station is used only when pw is missing or the literal string
                    // "null". Example: pw A, pw A, then pw "null" with station X gives A=2 and
                    // X=1.
                    if (object.has("pw") && !object.getString("pw").equals("null")) {
                        String segment = object.getString("pw");
                        if (seg_count.containsKey(segment)) {
                            seg_count.put(segment, seg_count.get(segment) + 1);
                        } else {
                            seg_count.put(segment, 1);
                        }
                    } else if (object.has("station") && !object.getString("station").equals("null")) {
                        String station = object.getString("station");
                        if (seg_count.containsKey(station)) {
                            seg_count.put(station, seg_count.get(station) + 1);
                        } else {
                            seg_count.put(station, 1);
                        }
                    }
                }

                // Old cards are removed first, so repeated renders (refresh, resume, service
                // messages) do not stack duplicates.
                linearLayout.removeAllViews();
                for (String station_or_segment : seg_count.keySet()) {

                    CardView card_view = new CardView(mContext);
                    card_view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    card_view.setRadius(15);
                    card_view.setContentPadding(15, 15, 15, 15);
                    card_view.setCardBackgroundColor(Color.parseColor("#ff464646"));
                    card_view.setCardElevation(10);
                    card_view.setUseCompatPadding(true);
                    LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(45,45);
                    ImageView iconiv = new ImageView(mContext);
                    iconiv.setLayoutParams(param);
                    iconiv.setImageDrawable(getResources().getDrawable(R.drawable.station));
                    // Declared final so the click listener below can read the name this card was
                    // built with.
                    final TextView segment_Name = new TextView(mContext);
                    segment_Name.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    segment_Name.setText(station_or_segment);
                    segment_Name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    segment_Name.setTextColor(getResources().getColor(R.color.aqua));
                    segment_Name.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    TextView segment_deviceCount = new TextView(mContext);
                    segment_deviceCount.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    RailUtil.logger("MainActivity"," "+station_or_segment);
                    // Shows the number of devices grouped under this segment or station.
                    segment_deviceCount.setText(String.valueOf(seg_count.get(station_or_segment)));
                    segment_deviceCount.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                    segment_deviceCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    segment_deviceCount.setTextColor(Color.WHITE);
                    card_view.addView(iconiv);
                    card_view.addView(segment_Name);
                    card_view.addView(segment_deviceCount);
                    linearLayout.addView(card_view);
                    card_view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {



                            // The card's segment or station name goes to StatusActivity as
                            // SegmentName, but only while a connection is available.
                            if(RailUtil.isInternetConnectionAvailable(mContext)) {
                                Intent intent = new Intent(MainActivity.this, StatusActivity.class);
                                intent.putExtra("SegmentName", segment_Name.getText());
                                startActivity(intent);
                            }else{
                                RailUtil.showAlert(MainActivity.this,getString(R.string.error),getString(R.string.no_connection_error));
                            }
                        }
                    });

                }

                RailUtil.logger("MainActivity", "isPanicButtonSum : " + isPanicButton);
                RailUtil.logger("MainActivity", "isAbsentSum : " + isAbsent);
                RailUtil.logger("MainActivity", "device activeSum : " + isActive);
                RailUtil.logger("MainActivity", "device inactiveSum : " + isInactive);

                //Set counts of each duty
                duty_on_countTV.setText(String.valueOf(isActive));
                duty_off_countTV.setText(String.valueOf(isInactive));
                no_absent_countTV.setText(String.valueOf(isAbsent));
                no_panic_countTV.setText(String.valueOf(isPanicButton));
            } else {

                // Same handling as a non-ok reply in loadVehicleListData: show errormsg, close on
                // OK.
                RailUtil.showAlertOkCallback(mContext, getString(R.string.app_fullname), jsonObject.getString("errormsg"), "ok", false, null, new AlertOkResponseListner() {
                    @Override
                    public void onOkclick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }

                    @Override
                    public void cancelClick(DialogInterface dialog, int which) {

                    }
                });
            }

        } catch (JSONException e) {
            RailUtil.handleException("MainActivity", e);
        }

        RailUtil.logger("MainActivity", "Exiting getSum()");

    } // getSum()


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        RailUtil.logger("MainActivity", "Entering onCreateOptionsMenu()");
        getMenuInflater().inflate(R.menu.user_menu, menu);

        // Returning true makes the inflated menu visible.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        RailUtil.logger("MainActivity", "Entering onOptionsItemSelected()");
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            // Refresh fetches again with the refresh progress message.
            refresh();
        } else if (id == R.id.action_logout) {
            // Logout asks for confirmation with OK and Cancel; only OK clears the session.
            RailUtil.showAlertOkCallback(mContext, getString(R.string.app_fullname), getString(R.string.logout_confirmation), getString(R.string.ok), true, getString(R.string.cancel), new AlertOkResponseListner() {
                @Override
                public void onOkclick(DialogInterface dialog, int which) {
                    logout();
                }

                @Override
                public void cancelClick(DialogInterface dialog, int which) {

                }
            });
        } else if (id == R.id.action_report) {
            if (RailUtil.isInternetConnectionAvailable(mContext)) {
                Intent intent = new Intent(this, ReportActivity.class);
                startActivity(intent);
            }
            else {
                RailUtil.showAlert(mContext,getString(R.string.error),getString(R.string.no_connection_error));
            }

        }

        // The selected item is also passed to the superclass after it has been handled here.
        return super.onOptionsItemSelected(item);
    }

    private void logout() {
        // Clears the login flag and the user id from the login preferences, along with the four
        // per-status entries in the selected-status preferences. It then opens LoginActivity and
        // finishes this screen so Back does not return to it.
        RailUtil.logger("MainActivity", "Logout");

        SharedPreferences logStatusSharedPref = mContext.getSharedPreferences(getString(R.string.user_login_status), MODE_PRIVATE);
        SharedPreferences.Editor logStatusEditor = logStatusSharedPref.edit();

        logStatusEditor.putBoolean("isLoggedIn",false);
        logStatusEditor.remove("isLoggedIn");
        logStatusEditor.remove("userid");
        logStatusEditor.commit();

        SharedPreferences selectedStatusSharedPref = mContext.getSharedPreferences(getString(R.string.user_selectedStatus_response), MODE_PRIVATE);
        SharedPreferences.Editor selectedStatusEditor = selectedStatusSharedPref.edit();
        selectedStatusEditor.remove(getString(R.string.duty_on_label));
        selectedStatusEditor.remove(getString(R.string.duty_off_label));
        selectedStatusEditor.remove(getString(R.string.panic_label));
        selectedStatusEditor.remove(getString(R.string.absent_label));
        selectedStatusEditor.commit();

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        this.finish();

    } // logout()

    private void goToStatusActivity(String selectedStatus) {
        // The status label goes to StatusActivity as card_view_selected; these labels are the same
        // keys that logout removes from the selected-status preferences.
        if (RailUtil.isInternetConnectionAvailable(mContext)) {
            Intent intent = new Intent(this, StatusActivity.class);
            intent.putExtra("card_view_selected", selectedStatus);
            startActivity(intent);
        } else {
            RailUtil.showAlert(mContext, getString(R.string.error), getString(R.string.no_connection_error));
        }
    } // goToStatusActivity


    private void refresh() {
        RailUtil.logger("MainActivity", "Entering refresh()");
        // Reuses the normal load with a progress dialog; the new response replaces the cache and
        // the dashboard.
        loadVehicleListData(getString(R.string.refresh), true);
        RailUtil.logger("MainActivity", "Existing refresh()");
    } // refresh()

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume reloads; only the first resume after a splash start shows the progress
        // dialog, and later ones load silently.
        if (RailUtil.isInternetConnectionAvailable(mContext)) {
            if("SplashScreen".equals(activity)) {
                loadVehicleListData(getString(R.string.trak_report_progressbar), true);
                activity="NotSplashScreen";
            } else {
                loadVehicleListData(getString(R.string.trak_report_progressbar), false);
            }
        } else {
            RailUtil.showAlert(mContext,getString(R.string.error),getString(R.string.no_connection_error));
        }
        // Binding on every resume pairs with the unbind in onPause, which mIsBound guards. It is
        // set as soon as the bind is asked for, so a pause before the connection still unbinds.
        mIsBound = bindService(new Intent(this, BGService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mIsBound) {
            // The handler is detached before unbinding, so the service no longer delivers to a
            // paused activity. There is no service to detach from until the connection arrives.
            if (mBGService != null) mBGService.setClientHandler(null);
            unbindService(mServiceConnection);
            mIsBound = false;
        }
    }


    /* Handler of incoming refresh on screen  bg service messages. */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Created on the main thread, so messages are handled there and views can be updated
            // directly.
            RailUtil.logger("MainActivity","in handleMessage, what = " + msg.what);
            if (msg.what == notifyActivity) {
                // Redraws from the cached response rather than fetching again.
                SharedPreferences sharedPreferences= mContext.getSharedPreferences(getString(R.string.user_currentStatus_response),MODE_PRIVATE);
                String response=sharedPreferences.getString("currentStatus_Response",null);
                getSum(response);
            }
        }
    };

    ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            mBGService = ((BGService.BGServiceBinder)iBinder).getService();
            // From here on the service can deliver messages to mHandler until onPause detaches it.
            mBGService.setClientHandler(mHandler);
            mIsBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            // The binding itself stays until unbound, so onPause still unbinds and only the detach
            // is skipped.
            mBGService = null;
        }
    };

}
