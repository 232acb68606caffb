/*
 * Keeps a background polling loop alive that, while a user is known and the network is up, posts
 * the user's identifiers to a current-status endpoint and caches any "ok" response in shared
 * preferences. onCreate starts a background HandlerThread. Each onStartCommand stores the interval
 * in the static frequency and posts a message, and handleMessage runs the loop on that message
 * until onDestroy clears isRunning and interrupts the thread. Each pass calls doWork, then picks
 * the next wait from its result, its duration and whether the app is in the foreground. A bound
 * client that registers a handler with setClientHandler is messaged after each cached response,
 * and onDestroy and onTaskRemoved both arrange for the service to start again.
 */
package com.melsafen.tntrail.bgService;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.melsafen.tntrail.R;
import com.melsafen.tntrail.RailConstant;
import com.melsafen.tntrail.RailUtil;
import com.melsafen.tntrail.VolleyResponseListener;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class BGService extends Service implements BGConstants, ConnectionCallbacks, OnConnectionFailedListener {

	public JSONObject jsonObject;
	GoogleApiClient mGoogleApiClient;
	private ServiceHandler mServiceHandler;
	private Looper mServiceLooper;
	private Context mContext;
	private HandlerThread thread;
	private String userid = "";
	private String orgid = "";
	private String uuid = "";
	/**
	 * Cleared only by onDestroy; the worker loop checks it before each pass.
	 */
	private boolean isRunning = true;
	private long fetch_interval;
	/**
	 * Last start message; its arg1 holds the newest start id, which onDestroy hands to stopSelf.
	 */
	private Message msg;

	private Handler clientHandler;
	/**
	 * 2000 * 60 = 120000 ms, two minutes: the shortest wait, and the fallback when the network is
	 * down or slow or the start interval is missing.
	 */
	private static final int minFreqFetch = 2000 * 60;
	/**
	 * 120000 * 15 = 1800000 ms, thirty minutes: used when no user is known or the app is not in
	 * the foreground.
	 */
	private static final int maxFreqFetch = 2000 * 60 * 15;
	/**
	 * Static reference interval in ms, set by onStartCommand and changeFrequency and read on every
	 * loop pass, so a change applies from the next pass of the running loop.
	 */
	private static long frequency = minFreqFetch;

	/**
	 * Returned by onBind so a client can reach this instance through getService and register its
	 * handler.
	 */
	private IBinder mBinder = new BGServiceBinder();

	public class BGServiceBinder extends Binder {

		public BGService getService() {

			return BGService.this; // return the service class

		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		RailUtil.logger("BGService", " Entered onBind()");
		return mBinder;
	}

	public Handler getClientHandler() {
		return clientHandler;
	}

	/**
	 * Handler that notifyActivity messages after each cached status response; while it is null
	 * nobody is notified.
	 */
	public void setClientHandler(Handler clientHandler) {
		this.clientHandler = clientHandler;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {

		RailUtil.logger("BGService", " Entering onTaskRemoved()");
		Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
		restartServiceIntent.setPackage(getPackageName());
		// With FLAG_ONE_SHOT this pending start can fire only once.
		PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1,
				restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
		// The alarm starts the service again one second after the task is removed, measured on the
		// elapsed-realtime clock; this alarm type does not wake a sleeping device.
		alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
		RailUtil.logger("BGService", " Exiting onTaskRemoved()");
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onConnected(Bundle bundle) {
		RailUtil.logger("BGService", "Entering onConnected");
	}

	@Override
	public void onConnectionSuspended(int i) {
		RailUtil.logger("BGService", "Entering onConnectionSuspended");
		// Reconnects straight away whenever the connection is suspended.
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Refer to the javadoc for ConnectionResult to see what error codes might be returned in
		// onConnectionFailed.
		Log.i("BGService", "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
	}

	/**
	 * Runs on the background looper from onCreate. Its first message enters a loop that holds that
	 * thread, so later start messages sit in the queue while the loop runs.
	 */
	private final class ServiceHandler extends Handler {
		private long tic = 0, toc = 0;
		private String result = "";
		private long turnaround;
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			RailUtil.logger("BGService", " Entering handleMessage()");
			RailUtil.logger("BGService", "------------------------------------------------------------");
			RailUtil.logger("BGService", " Thread id " + thread.getId() + " my process id " + Process.myPid());
			RailUtil.logger("BGService", " Thread getThreadId() " + thread.getThreadId());
			RailUtil.logger("BGService", " Entering infinite while loop");
			while (isRunning) {
				RailUtil.logger("BGService", "Frequency " + frequency);
				// Holding the handler's monitor is what allows wait(); the wait releases it and
				// ends on timeout or when onDestroy interrupts the thread.
				synchronized (this) {
					RailUtil.logger("BGService", " Entering Synchronised code block");
					try {
						tic = System.currentTimeMillis();

						result = doWork();

						toc = System.currentTimeMillis();

						// In the background the wait is the thirty-minute maximum, whatever doWork
						// returned.
						if (appIsInForeground() == false) {
							fetch_interval = maxFreqFetch;
						} else {
							calculateFrequency(tic, toc, result);

						}

						RailUtil.logger("BGService", " Service start sleeping for " + fetch_interval);
						try {
							// wait(0) would block until notified, so a zero interval skips the
							// wait instead; a turnaround exactly equal to frequency gives 0 and
							// starts the next pass at once.
							if (fetch_interval > 0) {
								RailUtil.logger("BGService", "Fetch Interval " + fetch_interval);
								wait(fetch_interval);
								RailUtil.logger("BGService", " Service Wait completed");
							} else {
								RailUtil.logger("BGService", " No wait");
							}

						} catch (InterruptedException e) {
							// An interrupt from onDestroy lands here; the loop then finds
							// isRunning false and exits.
							RailUtil.logger("BGService", " Exception in wait(" + fetch_interval + ")");
							RailUtil.logger("BGService", " Interrupted Exception in wait() " + e);
							RailUtil.logger("BGService", " Thread.currentThread().isInterrupted() - " + Thread.currentThread().isInterrupted());

						}
					} catch (Exception e) {
						// A failure in doWork or calculateFrequency skips the wait, so the next
						// pass starts immediately.
						RailUtil.logger("BGService", " Exception in result or calculateFrequency");
						RailUtil.logger("BGService", " Interrupted Exception" + e);
						RailUtil.logger("BGService", " Thread.currentThread().isInterrupted() - " + Thread.currentThread().isInterrupted());
					}
				}
			}

		}// handleMessage

		/**
		 * Sets fetch_interval for the foreground case. NO_USER waits 1800000 ms; NO_NETWORK and
		 * the timeout result wait 120000 ms. Otherwise the wait is what is left of frequency after
		 * the time doWork took: frequency 120000 with turnaround 1500 gives 118500, while
		 * turnaround 130000 exceeds frequency and falls back to 120000.
		 */
		public void calculateFrequency(long tic, long toc, String result) {

			turnaround = toc - tic;
			fetch_interval = frequency;

			if ("NO_USER".equals(result)) {
				RailUtil.logger("BGService", " NO_USER Setting frequency to default");
				fetch_interval = maxFreqFetch;
			} else if ("NO_NETWORK".equals(result)) {
				RailUtil.logger("BGService", " NO_NETWORK Setting frequency to default");
				fetch_interval = minFreqFetch;
			} else if ("CONNECT_TIMEOUT_NO_DATA_FETCHED".equals(result)) {
				RailUtil.logger("BGService", " CONNECT_TIMEOUT_NO_DATA_FETCHED Setting frequency to 0");
				fetch_interval = minFreqFetch;
			} else {
				if (turnaround <= frequency) {
					RailUtil.logger("BGService", " Fast Network");
					fetch_interval = frequency - turnaround;
				} else {
					RailUtil.logger("BGService", " Slow Network");
					fetch_interval = minFreqFetch;
				}

			}
		}

	}// ServiceHandler

	@Override
	public void onCreate() {
		// To avoid cpu-blocking, we create a background handler to run our service
		RailUtil.logger("BGService", " Entering onCreate()");
		// Background priority keeps the polling loop from competing with the UI thread.
		thread = new HandlerThread("BGServiceThread", Process.THREAD_PRIORITY_BACKGROUND);

		// start the new handler thread
		thread.start();

		// getLooper blocks until the thread's looper exists, so the handler built next is bound to
		// that thread.
		mServiceLooper = thread.getLooper();
		// start the service using the background handler
		mServiceHandler = new ServiceHandler(mServiceLooper);
		mContext = getApplicationContext();
		RailUtil.logger("BGService", " Exiting onCreate()");
	}

	@Override
	public void onDestroy() {
		RailUtil.logger("BGService", " Entered onDestroy()");
		RailUtil.logger("BGService", " Thread id " + thread.getId());
		RailUtil.logger("BGService", " Thread getThreadId() " + thread.getThreadId());
		RailUtil.logger("BGService", " Thread activeCount() " + Thread.activeCount());
		RailUtil.logger("BGService", " Thread interuptted ");
		// Clearing the flag before interrupting makes the interrupted wait end the loop rather
		// than start another pass.
		isRunning = false;
		try {
			thread.interrupt();
		} catch (Exception e) {
			RailUtil.logger("BGService", "Exception in thread.interrupt() " + e);
		}
		// We stop the service
		stopSelf(msg.arg1);
		RailUtil.logger("BGService", "onDestroy: sending broadcast to restart service");

		// BGServiceBroadcastReceiver answers this action by starting the service again if it is
		// not listed as running.
		sendBroadcast(new Intent("RestartMe"));
		RailUtil.logger("BGService", " Exiting onDestroy()");
	}

	// Reads the fetch frequency from the intent and queues the worker loop
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		RailUtil.logger("BGService", " Entering onStartCommand()");
		try {

			// A null intent, as the system passes when it recreates a sticky service, throws here
			// and is caught below, which gives the default interval.
			if (intent.hasExtra(START_SERVICE)) {
				RailUtil.logger("BGService", " Intent has some extra values");

				// A missing or non-int extra yields minFreqFetch.
				frequency = intent.getIntExtra(START_SERVICE, minFreqFetch);

			} else {
				RailUtil.logger("BGService", " Intent was empty setting frequency to default");
				frequency = minFreqFetch;

			}
		} catch (Exception e) {
			RailUtil.logger("BGService", " Exception in receiving intent so setting frequency to default " + e);
			frequency = minFreqFetch;

		}
		RailUtil.logger("BGService", " Service frequency " + frequency);
		// Each start posts a new message. While a loop is already running the message only queues,
		// but the new frequency already applies through the static field.
		msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;

		mServiceHandler.sendMessage(msg);

		RailUtil.logger("BGService", " Exiting onStartCommand()");

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;

	}

	/**
	 * Returns "NO_USER" when checkUser fails and "NO_NETWORK" without connectivity. Otherwise it
	 * returns "" after handing off to getData, and calculateFrequency treats "" as a normal pass.
	 */
	public String doWork() {

		RailUtil.logger("BGService", " Entering doWork()");
		String value = "";

		if (checkUser()) {
			boolean network = RailUtil.isInternetConnectionAvailable(mContext);

			RailUtil.logger("BGService", " User Logged In");

			if (network) {
				RailUtil.logger("BGService", " Internet Connected");
				getData();

			} else {
				RailUtil.logger("BGService", " No network access");
				value = "NO_NETWORK";
			}
		} else {
			RailUtil.logger("BGService", "User not logged in");
			value = "NO_USER";
		}

		RailUtil.logger("BGService", " Exiting doWork()");
		return value;
	}

	private boolean isLoggedIn() {
		RailUtil.logger("Splash Screen", "Entering isLoggedIn()");
		// The login flag lives in a private preferences file named by a string resource; if it is
		// absent the user counts as logged out.
		SharedPreferences pref = BGService.this.getSharedPreferences(getString(R.string.user_login_status), Context.MODE_PRIVATE);
		boolean islogged = pref.getBoolean("isLoggedIn", false);
		RailUtil.logger("Splash Screen", "return " + islogged);
		return islogged;
	}

	private void getData() {

		RailUtil.logger("BGService", " In getData()");
		// A second gate after checkUser: identifiers can exist while the login flag is false, and
		// then nothing is sent.
		if (isLoggedIn()) {
			RailUtil.logger("BGService", "*******CALLING CURRENT STATUS SERVICE*******");	
			getCurrentStatus();
		}
		else{
			RailUtil.logger("BGService", "*******USER IS LOGGEDOUT*******");
		}

	}



	public void getCurrentStatus() {
		RailUtil.logger("BGService", "Entering getCurrentStatus()");
		RailUtil.logger("BGService", "ORGid : " + RailUtil.getOrgID(mContext));
		RailUtil.logger("BGService", "USERid : " + RailUtil.getUserID(mContext));
		HashMap<String, String> paramsHashMap = new HashMap<String, String>();
		paramsHashMap.put("userid", RailUtil.getUserID(mContext));
		paramsHashMap.put("orgid", RailUtil.getOrgID(mContext));
		paramsHashMap.put("israil", "true");
		paramsHashMap.put("gcmToken", "" );
		// Entries from getExtraIdentitiesHashMap replace any earlier keys of the same name in the
		// POST parameters.
		paramsHashMap.putAll(RailUtil.getExtraIdentitiesHashMap(BGService.this));

		RailUtil.httpPostRequest(mContext, "https://railways.example/servlet/serviceGetCurrentStatus", paramsHashMap,false,false,null,null,new VolleyResponseListener() {

			@Override
			public void onResponse(String resp) {
				
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(resp);
					String status = jsonObject.getString("status");
					// Only an "ok" status is cached. Malformed JSON or a missing status key throws
					// and is logged, and like any other status it leaves the previous cached
					// response in place.
					if (status.equals("ok")) {
						SharedPreferences sharedPref = mContext.getSharedPreferences(getString(R.string.user_currentStatus_response), Context.MODE_PRIVATE);
						
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString("currentStatus_Response", resp);
						// commit writes synchronously, so the response is stored before the client
						// is notified.
						editor.commit();
						notifyActivity();
					}
				} catch (Exception e) {
					RailUtil.logger("BGService", " Exception in fetching current status response " + e);
		
				}
				
			}
			@Override
			public void onErrorResponse(VolleyError error) {
				RailUtil.logger("BGService", "VolleyError= " + error);
				
			}
		});
	
	}

	/**
	 * The message carries no payload, so the client reads currentStatus_Response from preferences
	 * itself.
	 */
	private void notifyActivity( ){
		if(clientHandler != null){
			Message msg = clientHandler.obtainMessage();
			msg.what = RailConstant.notifyActivity;
			msg.sendToTarget();
		}

	}

	// Check WIFI or 3G connectivity
	// true : Connected
	// false: Not Connected
	private boolean checkNetwork() {
		RailUtil.logger("BGService", " Entering checkNetwork()");
		// True only when an active network exists and reports connected or connecting.
		ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo active_network = connMgr.getActiveNetworkInfo();
		if (active_network != null) {
			RailUtil.logger("BGService", " Network Extra Info " + active_network.getExtraInfo());
			if (active_network.isConnectedOrConnecting()) {

				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	// check if any user has logged_in or not
	private boolean checkUser() {
		// Also stores the identifiers in the fields. A user counts as absent only when both userid
		// and orgid are null; either one alone passes.
		RailUtil.logger("BGService", " Entering checkUser()");
		orgid = RailUtil.getOrgID(mContext);
		userid = RailUtil.getUserID(mContext) ;
		uuid = RailUtil.getUUID(mContext);
		RailUtil.logger("BGService", "userid " + userid + " orgid " + orgid + " uuid " + uuid);
		if (userid == null && orgid == null) {
			RailUtil.logger("BGService", " User does not Exist");
			return false;
		} else {
			RailUtil.logger("BGService", " User Exist");
			return true;
		}
	}

	// check if any activity belonging to this service is running or not
	private boolean appIsInForeground() {

		// Foreground means a process named after this package with IMPORTANCE_FOREGROUND; a null
		// process list counts as background.
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		boolean processfound = false;
		if (processes != null) {
			for (int i = 0; i < processes.size(); i++) {

				// The app's process counts only while it is in the foreground.
				if (processes.get(i).processName.equals(mContext.getPackageName())
						&& processes.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND

				) {
					RailUtil.logger("BGService", " App is in Foreground");
					processfound = true;

				}
			}
		}

		if (!processfound)
			RailUtil.logger("BGService", " App is in Background");

		return processfound;

	}

	/**
	 * Changes only the reference interval. A wait already under way keeps its length, and the new
	 * value shapes the interval computed after the next pass.
	 */
	public static void changeFrequency(int freq) {
		RailUtil.logger("BGService", "Enter BGService, ChangeFrequeny, newFrequency " + freq);
		// change reference interval only
		frequency = freq;
		RailUtil.logger("BGService", "Exit BGService, ChangeFrequeny");
	}

	public static long getFrequency() {
		return frequency;
	}
}
