package com.melsafen.tntrail;

import java.text.SimpleDateFormat;

public interface RailConstant {

    /**
     * Both bounds are in milliseconds: 120000 for the lower and 3600000 for the upper.
     */
    int minDataFetchSvcFreq = 2 * 60 * 1000; // 2 min
    int maxDataFetchSvcFreq = 60 * 60 * 1000; // 1hour

    String TAG_SS = "Splash Screen";
    String TAG_LA = "LoginActivity";
    String TAG_MA = "MainActivity";
    String TAG_RAIL_CONST = "RailConstant";
    String TAG_RAIL_UTIL = "RailUtil";
    String TAG_HA = "HomeActivity";
    String TAG_FPA = "ForgotPassword";
    String TAG_STATUS = "StatusActivity";
    String TAG_PRA = "Path Report Activity";
    String TAG_SEGMENT_REPORT = "SegmentReportActivity";
    public static final String TAG_REPORT_ACTIVITY = "ReportActivity";
    String TAG_SYSINFO = "SysInfo";



    // Device phone IN-ACTIVE time period. If there are no update from device for this much time, we display
    // the device is INACTIVE and update the device data, like device time, last update time, device last
    // updated location, etc.
    int devInActivePeriodTime = 15 * 60 * 1000; // 15 Minutes
    public static final int notifyActivity = 101;


    // Splash screen timer
    int SPLASH_TIME_OUT = 1000;

    /**
     * App version
     */
    String APP_VERSION = "1.0";
    /**
     * Sent as the "vc" parameter, next to APP_VERSION as "vn", by
     * RailUtil.getExtraIdentitiesHashMap.
     */
    String APP_VERSION_CODE = "100";

    /**
     * Common URL
     */
    String loginUrl = "https://railways.melsafen.com/tnt/servlet/tntAndroidLogin";
    String RESET_PASSWORD_URL = "https://railways.melsafen.com/tnt/servlet/tntAndroidForgotPassword";
    String SERVICE_URL = "https://railways.melsafen.com/tnt/servlet/tntServiceRail";
    String PANIC_URL = "https://railways.melsafen.com/tnt/servlet/tntRailEmergencyEvents";
    String GEOFENCE_URL = "https://railways.melsafen.com/tnt/servlet/tntGeoFenceList";
    String PATROL_CHART = "https://railways.melsafen.com/tnt/servlet/tntRailPatrolChartMain";
    String GET_REPORT = "https://railways.melsafen.com/tnt/servlet/tntServiceGetReport";
    String URL_CURRENT_STATUS = "https://railways.melsafen.com/tnt/servlet/tntServiceGetCurrentStatus";

    String ORG_TYPE_SCHOOL = "school";
    String ORG_TYPE_CUSTOMER = "customer";



    /**
     * Date and time format
     */
    long DEFAULT_TIMESTAMP = 315532800;
    /**
     * SimpleDateFormat keeps internal state and is not thread-safe, so these shared instances
     * should be used from one thread at a time. "hh" is the 12-hour clock and needs "aa" to tell
     * AM from PM.
     */
    SimpleDateFormat HOUR_MIN_FORMAT = new SimpleDateFormat("hh:mm aa");
    SimpleDateFormat DATE_FORMAT_SHORT = new SimpleDateFormat("MMM dd hh:mm aa");
    SimpleDateFormat DATE_FORMAT_SHORTEST = new SimpleDateFormat("MMM dd");


    int MAX_POLYLINE_LENGTH = 1000;
}
