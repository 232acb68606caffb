/*
 * Constants for the background service: action and key strings, log tags, a status endpoint URL, a
 * connection timeout and the BGService class.
 */
package com.melsafen.tntrail.bgService;

/**
 * Interface fields are implicitly public static final, so each value is fixed and shared by every
 * implementer.
 */
public interface BGConstants {
	String UPDATE = "com.melsafen.trakpod.sysinfo";
	String USER = "com.melsafen.trakpod.user";
	String START_SERVICE = "startService";
	String STOP_SERVICE = "stopService";
	String SERVICE_STATUS = "serviceStatus";
	String UPDATE_URL = "https://android.fleet.example/track/servlet/androidCurrentStatus";
	String TOKEN = "registrationId";
	String GCM_TOKEN_FILE = "com.adobe.phonegap.push";
	String TAG_SERVICE = "BGService";
	String TAG_BR = "BGServiceBR";
	String TAG_PLUGIN = "BGServiceInit";
	Class  SERVICE_NAME = BGService.class;	
	int CONNECTTIMEOUT=55 * 1000;
	String START_SERVICE_RESTART = "restartService";	

}
