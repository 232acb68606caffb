/*
 * Starts BGService after boot or after the service's own "RestartMe" broadcast, checking the
 * running-services list first so that it starts the service only when no instance is listed. Both
 * paths start it without an interval extra, so onStartCommand falls back to the two-minute
 * default.
 */
package com.melsafen.tntrail.bgService;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BGServiceBroadcastReceiver extends BroadcastReceiver implements BGConstants {

	Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("BGServiceBR", " Entered");
		Log.d("BGServiceBR", " Action = " + intent.getAction());
		// Stored because makeStartService and makeStopService read the context from this field, so
		// they work only after onReceive has run.
		this.mContext = context;

		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.d("BGServiceBR", " ACTION_BOOT_COMPLETED");
			makeStartService();
		}

		if ("RestartMe".equals(intent.getAction())) {
			Log.d("DDESTROY", "onReceive: In broadcast receiver. Trying to restart service");
			makeStartService();
		}
	}

	// Start the service if not running
	public boolean makeStartService() {
		Log.d("BGServiceBR", " Entering makeStartService()");
		// Returns true when the service is already listed or startService did not throw, and false
		// only if startService threw.
		if (!(isServiceRunning(SERVICE_NAME))) {
			try {
				Intent service_intent = new Intent(mContext, SERVICE_NAME);
				mContext.startService(service_intent);
				Log.d("BGServiceBR", " Exiting makeStartService() with return true");
				return true;
			} catch (Exception e) {
				Log.d("BGServiceBR", " Exception in makeStartService() with returning false " + e);
				return false;
			}
		} else {
			Log.d("BGServiceBR", " Service alredy running");
			return true;
		}
	}

	// Stop the service if running
	public boolean makeStopService() {
		Log.d("BGServiceBR", " Entering makeStopService()");
		// Returns true when no instance is listed or stopService reports a stop.
		if (isServiceRunning(SERVICE_NAME)) {

			Intent service_intent = new Intent(mContext, SERVICE_NAME);

			if (mContext.stopService(service_intent)) {
				Log.d("BGServiceBR", " Exiting makeStopService() and service Stops");
				return true;
			} else {
				Log.d("BGServiceBR", " Exiting makeStopService() and service cant Stops");
				return false;
			}
		} else {
			Log.d("BGServiceBR", " Service alredy stopped");
			return true;
		}

	}

	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, and matching is by the fully qualified
		// class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				Log.d("BGServiceBR", " isServiceRunning true");
				return true;
			}
		}
		Log.d("BGServiceBR", " isServiceRunning false");
		return false;
	}
}
