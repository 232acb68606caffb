/*
 * Static helpers used across the app's screens: debug logging, a connectivity check, two form-POST
 * paths, error and confirm dialogs, device identity parameters, stored login values, time
 * formatting and map geometry. The Volley path keeps one lazily built request queue in a static
 * field and reports to a listener. The OkHttp path takes the client held by RailApplication and
 * reports through Handler messages 201 and 202. A failed Volley request can be routed to
 * handleVolleyError, which maps the error class to a string resource and shows it with showAlert
 * or showAlertOkCallback. generateMidPoints uses distance and midpoint to fill in a segment for
 * drawing, with a step chosen from the camera zoom.
 */
package com.melsafen.tntrail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class RailUtil implements RailConstant {
    /**
     * Compile-time switch for logger; while it is true, every logger call writes to Logcat.
     * handleException calls Log.e directly and does not check it.
     */
    static final boolean debug = true;
    /**
     * Shared Volley queue, built on first use by getRequestQueue from whatever context arrives
     * first, then reused by every later httpPostRequest.
     */
    private static RequestQueue requestQueue;
    /**
     * Set from RailApplication on each httpPostRequestOkHttp call and read only inside that
     * method.
     */
    private static OkHttpClient okHttpClient;
    static final int inActiveDelayPeriod = 15 * 60 * 1000; // 15 Mins

    /**
     * Debug-level shorthand for the three-argument logger.
     */
    public static void logger(String TAG, String msg) {
        logger(TAG,msg,false);

    }

    /**
     * Writes msg under TAG at error level when error is true, else at debug level. Nothing is
     * written when debug is false, and any exception thrown by Log is swallowed so logging cannot
     * break the caller.
     */
    public static void logger(String TAG, String msg, boolean error) {
        if(debug){
            try {
                if(error){
                    Log.e(TAG, msg);
                } else {
                    Log.d(TAG, msg);
                }
            } catch(Exception ex){
            }

        }
    }

    /**
     * Logs the entry under RailUtil's own tag, then logs the exception text and its stack trace
     * under the caller's TAG.
     */
    public static void handleException(String TAG, Exception ex){
        logger(TAG_RAIL_UTIL, "Enter handleException, TAG = " + TAG);
        Log.e(TAG, "handleException: " + ex.toString());
        Log.e(TAG,"Exception",ex);
    }

    /* This static method checks internet connection */
    public static boolean isInternetConnectionAvailable (Context con)
    {
        ConnectivityManager cm = (ConnectivityManager)con.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, which gives false. A
        // network that is still connecting already counts as available.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null) {
            if (netInfo.isConnectedOrConnecting()) {
                return true;
            }
        }
        return false;
    }

    public static void httpPostRequest(final Context context, String url, final HashMap<String,String> params,
                                       final VolleyResponseListener responseListener) {
        // Plain form with no progress dialog and no error alert, so success and every error go to
        // responseListener.
        httpPostRequest(context, url, params, false, false, null, null,
                responseListener);
    }

    /**
     * Queues a form-encoded POST on the shared Volley queue and returns at once; Volley later
     * delivers the result to responseListener. When showErrorAlert is true, a failure is shown
     * through handleVolleyError and onErrorResponse is not called. If an exception is thrown while
     * the request is built, it is logged and no callback follows.
     */
    public static void httpPostRequest(final Context context,
                                       String url,
                                       final HashMap<String,String> params,
                                       boolean showErrorAlert, boolean showProgDialog,
                                       String progDialogTitle, String progMsg,
                                       final VolleyResponseListener responseListener) {
        logger(TAG_RAIL_CONST, "Enter httpPostRequest, URL = " + url + ", progressMsg = " + progMsg);

        try {
            // The dialog is created even when it stays hidden, so the callbacks can refer to it.
            // They dismiss it only when showProgDialog is true.
            final ProgressDialog progDialog = new ProgressDialog(context);
            if(showProgDialog){
                progDialog.setTitle(progDialogTitle);
                progDialog.setMessage(progMsg);
                progDialog.setCancelable(true);
                progDialog.setCanceledOnTouchOutside(false);
                progDialog.show();
            }
            requestQueue = getRequestQueue(context);

            StringRequest sr = new StringRequest(com.android.volley.Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if(showProgDialog) progDialog.dismiss();
                    responseListener.onResponse(response);
                }
            },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            logger(TAG_RAIL_CONST, "httpPostRequest onErrorResposne");
                            if(showProgDialog) progDialog.dismiss();
                            if(showErrorAlert){
                                handleVolleyError(context, error, showErrorAlert);
                            } else {
                                responseListener.onErrorResponse(error);
                            }
                        }
                    }) {
                // Volley calls getParams and encodes the returned map as the form body.
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    return params;

                }
            };

            int socketTimeout = 60000;
            // Uses a 60 s first timeout, at most 2 retries and a backoff multiplier of 1.0. Volley
            // adds timeout × multiplier before each retry, so the attempts wait 60 s, 120 s and
            // 240 s.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 1.0f);

            sr.setRetryPolicy(policy);
            // No cached response is stored or reused for this request.
            sr.setShouldCache(false);

            requestQueue.add(sr);


        } catch (Exception ex){
            handleException(TAG_RAIL_CONST, ex);
        }
        logger(TAG_RAIL_CONST, "Exit httpPostRequest");
    }

    /**
     * Results arrive as Messages on handler: what 201 with obj holding the body text, or what 202
     * with obj holding the exception. arg1 carries tag so one handler can tell several requests
     * apart.
     */
    public static void httpPostRequestOkHttp(final Context context, String url, final HashMap<String,String> params,
                                             boolean responseHandledByDev, boolean showProgDialog,
                                             String progDialogTitle, String progMsg,
                                             final Handler handler,final int tag) {
        logger(TAG_RAIL_CONST, "Enter httpPostRequest, URL = " + url + ", progressMsg = " + progMsg);

        // Made before the try, so the catch can still dismiss it.
        final ProgressDialog progDialog = new ProgressDialog(context);
        try {
            if(showProgDialog){
                progDialog.setTitle(progDialogTitle);
                progDialog.setMessage(progMsg);
                progDialog.setCancelable(true);
                progDialog.setCanceledOnTouchOutside(false);
                progDialog.show();
            }
            // The application must be a RailApplication. Otherwise the cast throws, and the catch
            // below logs it and sends 202.
            okHttpClient=((RailApplication)context.getApplicationContext()).getOkHttpClient();
            FormBody.Builder builder=new FormBody.Builder();
            // A null params map throws here, and the call ends in the catch with message 202.
            Set<String> keys=params.keySet();
            for(String key:keys){
                // OkHttp rejects a null name or value here. The outer catch then logs the error
                // and sends 202.
                builder.add(key,params.get(key));
            }
            FormBody body=builder.build();
            Request request=new Request.Builder().url(url).post(body).build();
            // enqueue runs the call on OkHttp's own threads, so both callbacks below run off the
            // main thread. The Handler carries the result back to its own looper.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    logger(TAG_RAIL_UTIL,"onFailure"+" "+e.getMessage());
                    if(showProgDialog) progDialog.dismiss();
                    // 202: request failed
                    sendToHandler(handler, 202, e, tag);

                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull okhttp3.Response response) throws IOException {
                    logger(TAG_RAIL_UTIL,"onResponse");
                    if(showProgDialog)
                    progDialog.dismiss();
                    try {
                        // string() reads the whole body and closes it, so the body can be read
                        // only this once.
                        String result=response.body().string();
                        // 201: response received
                        sendToHandler(handler, 201, result, tag);
                    } catch (Exception e){
                        // If the body cannot be read, 202 reports the exception.
                        logger(TAG_RAIL_UTIL,"Exception " + e.getMessage());
                        sendToHandler(handler, 202, e, tag);
                    }
                }
            });
        } catch (Exception ex){
            handleException(TAG_RAIL_CONST, ex);
            // A failure before enqueue still reaches the handler as 202, so the caller hears of it
            // as well as the log.
            if(showProgDialog) progDialog.dismiss();
            sendToHandler(handler, 202, ex, tag);
        }
        logger(TAG_RAIL_CONST, "Exit httpPostRequest");
    }


    /**
     * Sends what to handler with obj and arg1 = tag: 201 with the body text, 202 with the
     * exception.
     */
    private static void sendToHandler(Handler handler, int what, Object obj, int tag) {
        // obtainMessage takes a Message from the pool and sets handler as its target, and
        // sendToTarget then delivers to that target.
        Message message=handler.obtainMessage(what);
        message.obj=obj;
        message.arg1=tag;
        message.sendToTarget();
    }

    /**
     * Builds the queue once, from the first context passed in. Later calls return that same queue,
     * whatever context they pass.
     */
    public static RequestQueue getRequestQueue(Context context) {
        logger(TAG_RAIL_CONST, "getRequestQueue Enter");
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);

        }
        logger(TAG_RAIL_CONST, "getRequestQueue Exit");
        return requestQueue;
    }

    /**
     * Only the error's class picks the text; the status code is only logged. With showErrorAlert
     * true, a lost connection gets a plain OK alert. Every other error gets an alert whose OK
     * button calls onBackPressed on the context, which must therefore be an Activity.
     */
    public static void handleVolleyError(Context context, VolleyError error, boolean showErrorAlert) {
        logger(TAG_RAIL_CONST, "Enter handleVolleyError() " + error.getMessage());
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null) {
            logger(TAG_RAIL_CONST, "NetworkRespone not null");
            logger(TAG_RAIL_CONST, "Status Code " + networkResponse.statusCode);
        } else {
            logger(TAG_RAIL_CONST, "NetworkResponse is null");

        }
        String errStr;
        // In Volley, NoConnectionError extends NetworkError, so it is tested first; otherwise it
        // would get the generic network text.
        if (error instanceof NoConnectionError) {
            errStr = context.getString(R.string.no_connection_error);
        } else if (error instanceof TimeoutError) {
            errStr = context.getString(R.string.request_timeout);
        } else if (error instanceof NetworkError) {
            errStr = context.getString(R.string.network_error);
        } else if (error instanceof AuthFailureError) {
            errStr = context.getString(R.string.authentication_error);
        } else if (error instanceof ServerError) {
            errStr = context.getString(R.string.server_error);
        } else if (error instanceof ParseError) {
            errStr = context.getString(R.string.parse_error);
        }  else {
            errStr = context.getString(R.string.unknown_error);
        }

        if(showErrorAlert) {
            // Compares the chosen text with the no_connection_error string to find out which
            // branch above was taken.
            if(errStr.equals(context.getString(R.string.no_connection_error))){
                RailUtil.showAlert(context,  context.getString(R.string.error), errStr);
            } else {
                RailUtil.showAlertOkCallback(context, context.getString(R.string.error), errStr,
                        "ok", false, null, new AlertOkResponseListner() {
                            @Override
                            public void onOkclick(DialogInterface dialogInterface, int i) {
                                ((Activity)context).onBackPressed();
                            }

                            @Override
                            public void cancelClick(DialogInterface dialogInterface, int i) {

                            }
                        });
            }
        }
        logger(TAG_RAIL_CONST, "Exit handleVolleyError()");
    }

    /*
    Function to only display alert box with ok
     */
    public static void showAlert(Context con, String title, String msg) {
        logger(TAG_RAIL_CONST, "Enter showAlert without callback, title = " + title + " msg = " + msg);
        // Nothing is shown when title or msg is null. The null listener on the OK button only
        // closes the dialog, and setCancelable(false) stops Back from closing it.
        if(title != null && msg != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(con);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(con.getString(R.string.ok), null);
            builder.setCancelable(false);
            builder.show();
        }
        logger(TAG_RAIL_CONST, "Exit showAlert without callback");
    }

        /**
         * Works like showAlert, but OK forwards to alertOkResponseListner.onOkclick. A second
         * button that forwards to cancelClick is added only when showCancelButton is true. Back
         * and outside touches cannot close the dialog, so a button is the only way out.
         */
        public static void showAlertOkCallback(Context con, String title, String msg, String okBtnName,
                                               boolean showCancelButton, String cancelbtnName,
                                               final AlertOkResponseListner alertOkResponseListner){
        logger(TAG_RAIL_UTIL, "Enter showAlertOkCallback, title = " + title + " msg = " + msg);
        if(title != null && msg != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(con);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(okBtnName, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    alertOkResponseListner.onOkclick(dialogInterface, i);
                }
            });
            if(showCancelButton) {
                builder.setNegativeButton(cancelbtnName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        alertOkResponseListner.cancelClick(dialogInterface, i);
                    }
                });
            }
            builder.setCancelable(false);
            builder.show();
        }
        logger(TAG_RAIL_UTIL, "Exit showAlertOkCallback ");
    }



    /**
     * getExtraIdentitiesHashMap() returns a map with the device and app identities.
     */
    public static HashMap<String, String> getExtraIdentitiesHashMap(Context con) {
        String osVersion = Build.VERSION.RELEASE;
        String osName = "Android";
        String deviceModel = Build.MODEL;
        String phoneId = RailUtil.getUUID(con);
        String manufacturer = Build.MANUFACTURER;
        // os, vn and vc are always present. model, osversion, manufacturer and phoneid are added
        // only when their value is non-null.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("os", osName);
        if (deviceModel != null) {
            params.put("model", deviceModel);
        }
        if (osVersion != null) {
            params.put("osversion", osVersion);
        }
        if (manufacturer != null) {
            params.put("manufacturer", manufacturer);
        }
        params.put("vn", APP_VERSION);
        params.put("vc", APP_VERSION_CODE);
        if (phoneId != null) {
            params.put("phoneid", phoneId);
        }
        return params;
    }


    public static String getUUID(Context con) {
        // Reads the device's Settings.Secure.ANDROID_ID value, which getExtraIdentitiesHashMap
        // sends as phoneid.
        return Settings.Secure.getString(con.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDateString(Context con, long timeInMilliSecond){
        logger(TAG_RAIL_UTIL, "Enter getDateString");
        String str = null;
        // 0 means no time was recorded and gives the unknown_time text. Today gives "hh:mm aa". A
        // date from the start of the day five days ago onwards gives month, day and time.
        // Anything else gives only month and day.
        if (timeInMilliSecond != 0) {
            Date date = new Date(timeInMilliSecond);
            Calendar c1 = Calendar.getInstance(Locale.getDefault());
            c1.setTime(date);
            Calendar c2 = Calendar.getInstance(Locale.getDefault());
            Calendar prev5days = Calendar.getInstance(Locale.getDefault());
            prev5days.add(Calendar.DATE, -5);
            // Moves prev5days to midnight, so the cut-off is the start of that day rather than the
            // current time of day five days back. If today is day 20 of the month, 08:00 on day 15
            // gets month, day and time, while any time on day 14 gets only month and day. A time
            // on a later day than today is not before the cut-off, so it also gets month, day and
            // time.
            prev5days.set(prev5days.get(Calendar.YEAR), prev5days.get(Calendar.MONTH), prev5days.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            prev5days.set(Calendar.MILLISECOND, 0);
            if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                    && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                    && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH)) {
                str = HOUR_MIN_FORMAT.format(date);
            } else if (!c1.before(prev5days)) {
                str = RailUtil.DATE_FORMAT_SHORT.format(date);
            } else {
                str = RailUtil.DATE_FORMAT_SHORTEST.format(date);
            }
        } else {
            str = con.getString(R.string.unknown_time);
        }
        logger(TAG_RAIL_UTIL, "Exit getDateString, str = " + str);
        return str;
    }

    public static String getOrgID(Context con) {
        logger(TAG_RAIL_UTIL, "Enter getOrgID()");
        // getOrgID and getUserID both read the prefs file named by R.string.user_login_status, the
        // same file SplashScreen reads isLoggedIn from. Each returns null when nothing was stored
        // under its key.
        SharedPreferences pref = con.getSharedPreferences(con.getString(R.string.user_login_status), Context.MODE_PRIVATE);

        String orgid = pref.getString("orgid", null);
        logger(TAG_RAIL_UTIL, "Exit getOrgID()");
        return orgid;
    }

    public static String getUserID(Context con) {
        logger(TAG_RAIL_UTIL, "Enter getUserID()");
        SharedPreferences pref = con.getSharedPreferences(con.getString(R.string.user_login_status), Context.MODE_PRIVATE);

        String userid = pref.getString("userid", null);
        logger(TAG_RAIL_UTIL, "Exit getUserID()");
        return userid;
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6371 km, returned in metres. Two
     * points one degree of latitude apart on the same meridian give c ≈ 0.017453 rad, about 111195
     * m.
     */
    public static double distance(LatLng StartP, LatLng EndP) {
        int Radius = 6371;// radius of earth in Km
        double lat1 = StartP.latitude;
        double lat2 = EndP.latitude;
        double lon1 = StartP.longitude;
        double lon2 = EndP.longitude;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.asin(Math.sqrt(a));
        // distance in meters
        return c * Radius * 1000;
    }

    /**
     * Linear interpolation of the degree values between the two points, not along the great
     * circle. Fraction 0 gives StartP, 1 gives EndP, and 0.5 gives the average of both
     * coordinates.
     */
    private static LatLng midpoint(LatLng StartP, LatLng EndP, double fraction) {

        logger("SegmentReportActivity", "Enter midpoint, fraction = " + fraction);
        double lat = StartP.latitude + (EndP.latitude - StartP.latitude) * fraction;
        double lng = StartP.longitude + (EndP.longitude - StartP.longitude) * fraction;
        logger("SegmentReportActivity", "lt = " + lat + ", lg =" + lng);
        LatLng midPoint = new LatLng(lat, lng);
        return midPoint;
    }

    /**
     * Fills in only the segment between the first two entries of latlngarrlist; later entries are
     * not in the result. A list of zero or one point comes back unchanged as the same object.
     */
    public static ArrayList<LatLng> generateMidPoints(ArrayList<LatLng> latlngarrlist, int camZoomLevel) {
        ArrayList<LatLng> newPoints;
        logger("SegmentReportActivity","Enter generateMidPoints, latlngarrlist.size = " + latlngarrlist.size());
        double splitDistance = 0.1;
        // The step is in metres, because distance returns metres. Zoom 11 to 14 gives 0.5 m and 16
        // or above gives 1 m; zoom 10 or below, and exactly 15, fall to 0.1 m. Example: zoom 12
        // and a 2 m segment give denomtr 4 and fraction 0.25, so points at 0.25, 0.5 and 0.75 lie
        // between the two ends.
        if (camZoomLevel > 10 && camZoomLevel < 15) {
            splitDistance = 0.5;
        } else if (camZoomLevel > 15) {
            splitDistance = 1;
        }else{
            splitDistance = 0.1;
        }

        if(latlngarrlist.size() <=1){
            return latlngarrlist;
        }
        // Number format.. max length is set
        NumberFormat formatter = new DecimalFormat(".######");
        newPoints = new ArrayList<LatLng>();
        double currdis = distance(latlngarrlist.get(0), latlngarrlist.get(1));
        logger("SegmentReportActivity","currdis = " + currdis );


        newPoints.add(latlngarrlist.get(0));
        double data_fraction = 1;
        if(currdis > splitDistance){
            double denomtr = currdis/splitDistance;
            logger("SegmentReportActivity","denomtr = " + denomtr );
            // A 10 m segment with a 0.5 m step gives a fraction of 0.05, about 20 interpolated
            // points. The fraction is added up as a double, so the last step near 1 may or may not
            // pass the < 1 test.
            data_fraction = 1/denomtr;
        } else {
           logger("SegmentReportActivity","dist < " + splitDistance);
        }
        logger("SegmentReportActivity", "data_fraction = " + data_fraction  );
        // The loop stops short of 1, so the end point is added only once, below. When the segment
        // is no longer than splitDistance, the fraction stays 1 and no point lies between.
        for (double idxMidp = data_fraction; idxMidp < 1 ; idxMidp = idxMidp + data_fraction) {
            logger("SegmentReportActivity", "idxMidp = " + idxMidp );
            newPoints.add(midpoint(latlngarrlist.get(0), latlngarrlist.get(1), idxMidp));

        }
        newPoints.add(latlngarrlist.get(1));


        return newPoints;
    }

    // Rhumb line bearing from center to dest, in degrees
    public static float getBearing(LatLng center, LatLng dest)
    {
        double lat1 = deg2rad(center.latitude);
        double lng1 = deg2rad(center.longitude);
        double lat2 = deg2rad(dest.latitude);
        double lng2 = deg2rad(dest.longitude);

        double dLon = lng2-lng1;

        // dPhi is the difference in Mercator-projected latitude, ln(tan(lat/2 + π/4)). In that
        // projection a rhumb line is straight, so atan2 of the two differences gives its constant
        // heading.
        double dPhi = Math.log(Math.tan(lat2 / 2.0 + Math.PI / 4.0) / Math.tan(lat1 / 2.0 + Math.PI / 4.0));

        // take the shorter way around the globe
        if (Math.abs(dLon) > Math.PI) {
            // Going from longitude 170° to -170° makes dLon -340° in radians. Adding 2π turns it
            // into +20°, heading east across the antimeridian.
            if (dLon > 0.0) {
                dLon = -(2.0 * Math.PI - dLon);
            } else {
                dLon = 2.0 * Math.PI + dLon;
            }
        }

        // atan2(dLon, dPhi) measures from north towards east: a destination due east on the
        // equator gives π/2, which is 90°.
        double brng = Math.atan2(dLon, dPhi);

        // Adding 360 before % 360 maps atan2's range of -180 to 180 onto 0 up to but not including
        // 360, so due west comes out as 270.
        float bearing = (float) ((rad2deg(brng)+360) % 360);
        return bearing;
    }

    private static double deg2rad(double deg) {
        return (deg * (Math.PI / 180.0));
    }

    private static double rad2deg(double rad) {
        return (rad * (180.0 / Math.PI));
    }

    /**
     * Converts a given dp (density-independent pixels) to pixels.
     * @param context
     *      the context to get the display metrics
     * @param dp
     *      the dp value to be converted
     * @return
     *      the converted pixels
     */
    public static float dpToPx(Context context, float dp) {
        // Multiplies dp by the display density and returns the result unrounded.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int convertDpToPx(Context context,int dp){
        // Scales by the screen's horizontal physical dpi over 160, the baseline density, rather
        // than by the density bucket, so the result can differ from dpToPx. It is rounded to the
        // nearest int.
        return Math.round(dp*(context.getResources().getDisplayMetrics().xdpi/DisplayMetrics.DENSITY_DEFAULT));
    }

    public static int convertDipToPixels(Context context, float dips)
    {
        // Multiplies dips by density and adds 0.5 before the int cast, which rounds positive
        // values to the nearest whole pixel. At density 1.5, 15 dips gives 22.5 + 0.5 = 23 px.
        return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Tilt limit in degrees from the camera zoom: 30 below zoom 10, rising linearly to 45 at 14
     * and reaching 67.5 from 15.5 up. Each segment meets the next, so the limit never jumps. Zoom
     * 12 gives 30 + (2/4)·15 = 37.5, and zoom 15 gives (1/1.5)·22.5 + 45 = 60.
     */
    public static float getMaximumTilt(float CamZoom)
    {
        float maxTilt = 30;        //the default max tilt
        if(CamZoom > 15.5)
        {
            maxTilt = (float) 67.5;
        }
        else if(CamZoom >= 14)
        {
            maxTilt = (  ((CamZoom - 14) / 1.5f)  )*(22.5f) + 45;
        }
        else if(CamZoom >= 10)
        {
            maxTilt = 30 + ((CamZoom - 10f) / 4f) * (15f);
        }
        return maxTilt;
    }


}
