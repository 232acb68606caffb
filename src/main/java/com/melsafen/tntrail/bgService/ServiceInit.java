/*
 * Lets app code start, stop and restart BGService with a chosen interval, which is passed as the
 * START_SERVICE extra. makeStartService sends the extra only when the service is not listed as
 * running. restartService therefore stops the service first, then starts it, so that the new
 * interval is delivered.
 */
package com.melsafen.tntrail.bgService;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ServiceInit implements BGConstants {
	private Context mContext;
	private static int serviceInterval = 1000 * 60;

	// constructor

	public ServiceInit(Context context) {
		this.mContext = context;
	}

	// start service with given frequency
	public boolean makeStartService(int frequency) {
		Log.d("BGServiceInit", " Entering makeStartService()");
		// While the service is running, the frequency argument is dropped and true is returned.
		if (!(isServiceRunning(SERVICE_NAME))) {
			try {
				Intent service_intent = new Intent(mContext, SERVICE_NAME);
				service_intent.putExtra(START_SERVICE, frequency);
				mContext.startService(service_intent);
				Log.d("BGServiceInit", " Exiting makeStartService() with return true");
				return true;
			} catch (Exception e) {
				Log.d("BGServiceInit", " Exception in makeStartService() with returning false " + e);
				return false;
			}
		} else {
			return true;
		}
	}

	public boolean makeStopService() {
		Log.d("BGServiceInit", " Entering makeStopService()");
		// Returns true when nothing is listed or stopService reports success, and false when
		// stopService found nothing to stop.
		if (isServiceRunning(SERVICE_NAME)) {

			Intent service_intent = new Intent(mContext, BGService.class);

			if (mContext.stopService(service_intent)) {
				Log.d("BGServiceInit", " Exiting makeStopService() and service Stops");
				return true;
			} else {
				Log.d("BGServiceInit", " Exiting makeStopService() and service cant Stops");
				return false;
			}
		} else {
			return true;
		}

	}

	public void restartService(int frequency) {
		Log.d("BGServiceInit", " Enter restartService");
		makeStopService();
		makeStartService(frequency);
		Log.d("BGServiceInit", " Exit restartService");
	}

	public boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Matches running services by fully qualified class name, across every entry
		// Integer.MAX_VALUE allows.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				Log.d("BGServiceInit", "service running");
				return true;
			}
		}
		Log.d("BGServiceInit", "service not running");
		return false;
	}

}
