/*
 * Holds the latest known state of one tracked vehicle: identity and organisation fields, position,
 * ignition, immobiliser and alarm flags, and several timestamps. Most fields are set through plain
 * setters. updateVehicle refreshes position, route points, ignition, location, odometer and speed
 * from a JSON object holding a "track" entry, and leaves any field whose key is absent unchanged.
 * The "since" getters rescale their stored values before returning them, and both getStatus and
 * compareTo rely on those rescaled values. The methods that take a Context turn the flags into
 * localized strings from app resources.
 */
package com.melsafen.tntrail;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Vehicle implements Comparable {
	/**
	 * Request-state codes. They are static but not final, so any code can reassign them, and
	 * nothing in this class checks immobilizeRequestStatus against them.
	 */
	public static int NONE = 0;
	public static int IMMOBILIZE_REQUEST_PENDING = 1;
	public static int UNIMMOBILIZE_REQUEST_PENDING = 2;
	public static int IMMOBILIZE_CANCEL_REQUEST_PENDING = 3;
	public static int UNIMMOBILIZE_CANCEL_REQUEST_PENDING = 4;

	private long datetimepkt;
	private String datetimepktstr;
	private String orgID;
	private String orgName;
	private String orgType;
	private String station;
	private String patrolman;
	private String driver_desig;
	private String section;
	private String vehicleID;
	private String vehicleName;
	private LatLng latLng;
	/**
	 * Starts empty and is cleared and refilled only when an update carries a "latlng" array;
	 * otherwise the points from earlier updates remain.
	 */
	private ArrayList<LatLng> latLngArrayList = new ArrayList<LatLng>();
	private String location;
	private String odometer;
	private int speed;
	private String dateTime;
	private int ignition_on_ti;
	private boolean ignitionOn;
	private boolean overspeed;
	private long ignitionOnSince;
	private long ignitionOffSince;
	private long immobilizedSince;
	private long requestTimestamp;
	private boolean panicButton;
	private boolean immobilized;
	private boolean immobilizeAvailable;
	private boolean mainPowerLow;
	private String vehicleTz;
	private String vehicleType;
	private int immobilizeRequestStatus;
	private String duty;
	private String requestAtDateTime;

	public String getStation() {
		return station;
	}

	public void setStation(String station) {
		this.station = station;
	}

	public String getPatrolman() {
		return patrolman;
	}

	public void setPatrolman(String patrolman) {
		this.patrolman = patrolman;
	}

	/**
	 * Reads and writes the driver_desig field.
	 */
	public String getDesignation() {
		return driver_desig;
	}

	public void setDesignation(String designation) {
		this.driver_desig = designation;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public String getVehicleID() {
		return vehicleID;
	}

	public void setVehicleID(String vehicleID) {
		this.vehicleID = vehicleID;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getName() {
		return vehicleName;
	}

	public void setName(String vehicleName) {
		this.vehicleName = vehicleName;
	}

	public LatLng getLatLng() {
		return latLng;
	}

	public String getDuty() {
		return duty;
	}

	public void setDuty(String duty) {
		this.duty = duty;
	}

	public void setLatLng(LatLng latLng) {
		this.latLng = latLng;
	}

	public boolean isImmobilized() {
		return immobilized;
	}

	public void setImmobilized(boolean immobilized) {
		this.immobilized = immobilized;
	}

	public boolean isPanicButton() {
		return panicButton;
	}

	public void setPanicButton(boolean panicButton) {
		this.panicButton = panicButton;
	}

	public String getOrgID() {
		return orgID;
	}

	public void setOrgID(String orgID) {
		this.orgID = orgID;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public boolean isIgnitionOn() {
		return ignitionOn;
	}

	public void setIgnitionOn(boolean ignitionOn) {
		this.ignitionOn = ignitionOn;
	}

	public boolean isOverspeed() {
		return overspeed;
	}

	public void setOverspeed(boolean overspeed) {
		this.overspeed = overspeed;
	}

	public String getOdometer() {
		return odometer;
	}

	public void setOdometer(String odometer) {
		this.odometer = odometer;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public boolean isMainPowerLow() {
		return mainPowerLow;
	}

	public void setMainPowerLow(boolean mainPowerLow) {
		this.mainPowerLow = mainPowerLow;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public String getVehicleTz() {
		return vehicleTz;
	}

	public void setVehicleTz(String vehicleTz) {
		this.vehicleTz = vehicleTz;
	}

	@Override
	public String toString() {
		// Yields the name, a space, then the ID; a null field prints as "null".
		StringBuffer sb = new StringBuffer();
		sb.append(vehicleName).append(" ").append(vehicleID);
		return sb.toString();
	}

	public String getVehicleType() {
		return vehicleType;
	}

	public void setVehicleType(String vehicleType) {
		this.vehicleType = vehicleType;
	}

	public int getImmobilizeRequestStatus() {
		return immobilizeRequestStatus;
	}

	public void setImmobilizeRequestStatus(int immobilizeRequestStatus) {
		this.immobilizeRequestStatus = immobilizeRequestStatus;
	}

	public String getRequestAtDateTime() {
		return requestAtDateTime;
	}

	public void setRequestAtDateTime(String requestAtDateTime) {
		this.requestAtDateTime = requestAtDateTime;
	}

	public long getRequestTimestamp() {
		return requestTimestamp;
	}

	public void setRequestTimestamp(long requestTimestamp) {
		this.requestTimestamp = requestTimestamp;
	}

	public String getDatetimepktstr() {
		return datetimepktstr;
	}

	public void setDatetimepktstr(String datetime_pkt_str) {
		this.datetimepktstr = datetime_pkt_str;
	}

	public long getDatetimepkt() {
		return datetimepkt;
	}

	public void setDatetimepkt(long datetime_pkt) {
		this.datetimepkt = datetime_pkt;
	}

	public int getIgnitionOnti() {
		return ignition_on_ti;
	}

	public void setIgnitionOnti(int ignition_on_ti) {
		this.ignition_on_ti = ignition_on_ti;
	}

	public long getIgnitionOnSince() {
		// Subtracts 45,000 and then multiplies by 1,000, so a stored 1,000,000 returns (1,000,000
		// - 45,000) * 1000 = 955,000,000.
		return (ignitionOnSince - (1000 * 45)) * 1000;
	}

	public void setIgnitionOnSince(long ignitionOnSince) {
		this.ignitionOnSince = ignitionOnSince;
	}

	public long getIgnitionOffSince() {
		// Zero is returned as is, so an unset value stays 0 rather than becoming (0 - 45,000) *
		// 1000 = -45,000,000.
		if (ignitionOffSince != 0) {
			return (ignitionOffSince - (1000 * 45)) * 1000;
		}
		return ignitionOffSince;
	}

	public void setIgnitionOffSince(long ignitionOffSince) {
		this.ignitionOffSince = ignitionOffSince;
	}

	public long getImmobilizedSince() {
		// Same rescaling as getIgnitionOnSince but with no zero check, so an unset field returns
		// -45,000,000.
		return ((immobilizedSince - (1000 * 45)) * 1000);
	}

	public void setImmobilizedSince(long immobilizedSince) {
		this.immobilizedSince = immobilizedSince;
	}

	public boolean isImmobilizeAvailable() {
		return immobilizeAvailable;
	}

	public void setImmobilizeAvailable(boolean immobilizeAvailable) {
		this.immobilizeAvailable = immobilizeAvailable;
	}

	/**
	 * returns the ignition status string on or off
	 */
	public String getIgnitionStatusStr(Context context) {
		return (isIgnitionOn() ? context.getString(R.string.on) : context
				.getString(R.string.off));
	}

	/**
	 * Reuses the same on/off strings as the ignition status, keyed on the immobilized flag
	 * instead.
	 */
	public String getImmobilizerStatusStr(Context context) {
		return (isImmobilized() ? context.getString(R.string.on) : context
				.getString(R.string.off));
	}

	public String getPanicButtonStatus(Context context) {
		return (isPanicButton() ? context.getString(R.string.panic_true)
				: context.getString(R.string.no_panic));
	}

	public String getOrgType() {
		return orgType;
	}

	public void setOrgType(String orgType) {
		this.orgType = orgType;
	}

	public boolean isTrakPod() {
		return true;
	}

	public boolean isSchoolOrg() {
		// The constant comes first so a null orgType gives false instead of throwing.
		return RailConstant.ORG_TYPE_SCHOOL.equals(getOrgType());
	}

	public boolean isCustomerOrg() {
		return RailConstant.ORG_TYPE_CUSTOMER.equals(getOrgType());
	}

	/**
	 * Ignition-off vehicles sort before ignition-on ones. Among on vehicles, the smaller
	 * ignitionOnSince comes first. Two off vehicles compare equal.
	 */
	public int compareTo(Object another) {
		// Throws ClassCastException when given anything that is not a Vehicle.
		Vehicle anotherVehicle = (Vehicle) another;
		if (this.isIgnitionOn() && anotherVehicle.isIgnitionOn()) {
			// Both sides receive the same shift and scale, so the order follows the stored
			// ignitionOnSince values.
			if (this.getIgnitionOnSince() == anotherVehicle
					.getIgnitionOnSince()) {
				return 0;
			} else if (this.getIgnitionOnSince() > anotherVehicle
					.getIgnitionOnSince()) {
				return 1;
			} else {
				return -1;
			}
		} else if (this.isIgnitionOn() && !anotherVehicle.isIgnitionOn()) {
			return 1;
		} else if (!this.isIgnitionOn() && !anotherVehicle.isIgnitionOn()) {
			return 0;
		}
		// Reached only when this vehicle is off and the other is on, so an off vehicle compared
		// against a running one gives -1.
		return -1;
	}

	public String getStatus(Context context) {
		String status;
		// Immobilized takes priority over ignition: an immobilized vehicle with ignition on still
		// gets the immobilized template with getImmobilizedSince. Otherwise the running or stopped
		// template is filled with the rescaled ignition-on or ignition-off time.
		if (this.isImmobilized()) {
			status = String.format(
					context.getString(R.string.vehicle_status_immobilized),
					RailUtil.getDateString(context,
							this.getImmobilizedSince()));
		} else if (this.isIgnitionOn()) {
			status = String.format(
					context.getString(R.string.vehicle_status_running),
					RailUtil.getDateString(context, this.getIgnitionOnSince()));
		} else {
			status = String.format(
					context.getString(R.string.vehicle_status_stopped),
					RailUtil.getDateString(context, this.getIgnitionOffSince()));
		}
		return status;
	}

	public void updateVehicle(JSONObject userRespJSON) throws Exception {
		// getJSONObject throws if "track" is missing, and getString throws for a missing latitude
		// or longitude below, so the update stops after any earlier fields were already set.
		JSONObject trackJson = userRespJSON.getJSONObject("track");
		if (trackJson.has("datetime_pkt")) {
			// The two packet timestamp fields are set only when their keys exist and otherwise
			// keep their prior values.
			this.setDatetimepkt(trackJson.getLong("datetime_pkt"));
		}
		if (trackJson.has("datetime_pkt_str")) {
			this.setDatetimepktstr(trackJson.getString("datetime_pkt_str"));
		}
		String vehicleLat = trackJson.getString("latitude");
		String vehicleLng = trackJson.getString("longitude");
		if (vehicleLat != null && vehicleLng != null) {
			// parseDouble throws NumberFormatException on non-numeric text, which leaves every
			// later field unchanged.
			this.setLatLng(new LatLng(Double.parseDouble(vehicleLat),
					Double.parseDouble(vehicleLng)));
		}

		if (trackJson.has("latlng")) {
			// Clearing first makes the list mirror this update's array exactly, so an empty array
			// leaves the list empty.
			this.latLngArrayList.clear();
			JSONArray latLngArr = trackJson.getJSONArray("latlng");
			RailUtil.logger("DD", latLngArr.toString());
			JSONObject latLngJson;
			LatLng latLng;
			for (int i = 0; i < latLngArr.length(); i++) {
				latLngJson = latLngArr.getJSONObject(i);
				latLng = new LatLng(Double.parseDouble(latLngJson
						.getString("lat")), Double.parseDouble(latLngJson
						.getString("lng")));
				this.latLngArrayList.add(latLng);
			}
		}

		if (trackJson.has("ignition_value")) {
			String ignition_on = trackJson.getString("ignition_value");
			if (ignition_on != null) {
				// The match ignores case, so "ON" or "on" sets true and any other text, such as
				// "Off", sets false.
				if ("On".equalsIgnoreCase(ignition_on)) {
					this.setIgnitionOn(true);
				} else {
					this.setIgnitionOn(false);
				}
			}
		}
		if (trackJson.has("location")) {
			String vehicleLoc = trackJson.getString("location");
			if (vehicleLoc != null) {
				this.setLocation(vehicleLoc);
			}
		}
		if (trackJson.has("odometer")) {
			// get accepts any JSON type, so a numeric 12345 becomes the string "12345".
			String odometer = String.valueOf(trackJson.get("odometer"));
			if (odometer != null) {
				this.setOdometer(odometer);
			}
		}
		if (trackJson.has("speed")) {
			// getInt accepts a number or numeric text; anything else throws.
			this.setSpeed(trackJson.getInt("speed"));
		}

	}

	@Override
	public boolean equals(Object o) {
		// Uses Object identity, so two Vehicle instances with the same vehicleID are not equal,
		// and compareTo returning 0 does not imply equality.
		return super.equals(o);
	}

}
