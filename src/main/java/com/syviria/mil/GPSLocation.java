/*
 * Tracks the device location with both the GPS and the network providers, and hands each chosen
 * fix to a caller-supplied LocationResult. Start registers both listeners, opens the location
 * settings screen for each disabled provider, and arms a 20-second timer. Stop unregisters both
 * listeners and cancels the timer. When a listener gets a fix, it cancels the timer. If the other
 * provider is enabled, it pairs its fix with that provider's last known one and lets
 * getBestLocation choose; otherwise it reports its own fix. If no fix arrives in time,
 * GetLastLocation reports the newer last known fix, or null, and the shared fields are read and
 * written under the instance monitor.
 */
package com.syviria.mil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class GPSLocation {
	LocationManager lm;
	/**
	 * Latest fix from each provider, compared by getBestLocation and GetLastLocation; null means
	 * no fix is known for that provider.
	 */
	Location GPS_Loc = null;
	Location Net_Loc = null;
	Timer timer;
	boolean Started = false;
	/**
	 * Provider on/off flags, set in Start and updated by the enable and disable callbacks; they
	 * decide whether a new fix is paired with the other provider's last known fix.
	 */
	boolean GPS_Enabled = false;
	boolean Network_Enabled = false;
	Activity UnityActivity;
	/**
	 * A single Status and Provider are shared by both providers and sent with every reported fix;
	 * Provider is rewritten each time a fix is chosen.
	 */
	LocStatus Status = LocStatus.AVAILABLE;
	LocProvider Provider = LocProvider.UNKNOWN;
	LocationResult locationResult;

	public static enum LocStatus { OUT_OF_SERVICE, TMP_UNAVAILABLE, AVAILABLE };
	public static enum LocProvider { GPS, NETWORK, UNKNOWN };

	/**
	 * Receives each chosen fix; location is null when the timeout finds no known fix from either
	 * provider.
	 */
	public static abstract class LocationResult {
		public abstract void gotLocation(Location location, LocStatus status, LocProvider provider);
	}

	public GPSLocation(Activity activity) {
		UnityActivity = activity;
		Started = false;
	}

	/**
	 * Later calls do nothing until Stop clears Started, so the callback, listeners and timer are
	 * set up only once per start.
	 */
	public void Start(Context context, LocationResult result) {
		synchronized(this) {
			if(!Started) {
				locationResult = result;
				lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
				//exceptions will be thrown if provider is not permitted.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
				// If the check throws, the flag stays false and the settings screen below is
				// opened.
				try { GPS_Enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch(Exception ex) {}
				try { Network_Enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch(Exception ex) {}

				// Each disabled provider sends the user to the same location settings screen.
				if (!GPS_Enabled) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					UnityActivity.startActivity(intent);
				}
				if (!Network_Enabled) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					UnityActivity.startActivity(intent);
				}

				timer = new Timer();
				// One-shot timer: a fix from either listener before 20000 ms cancels it, so
				// GetLastLocation runs only when no fix has come in by then.
				timer.schedule(new GetLastLocation(), 20000); //In case location services have problems, return location after 20 seconds
				Started = true;
			}
		}
	}

	public void Stop() {
		synchronized(this) {
			if(Started) {
				lm.removeUpdates(locationListenerGps);
				lm.removeUpdates(locationListenerNetwork);
				timer.cancel();
				Started = false;
			}
		}
	}

	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			synchronized(GPSLocation.this) {
			timer.cancel();
			// The network provider is on, so its last known fix is paired with this GPS fix, and
			// getBestLocation chooses between them and sets Provider.
			if(Network_Enabled) {
				GPS_Loc = location;
				Net_Loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				locationResult.gotLocation(getBestLocation(), Status, Provider);
			}
			else {
				// Only GPS is enabled, so this fix is passed on unchanged.
				Provider = LocProvider.GPS;
				locationResult.gotLocation(location, Status, Provider);
			}
			}
		}
		public void onProviderDisabled(String provider) {
			Log.v(milConst.LOGTAG, "GPS is currently disabled");
			GPS_Enabled = false;
		}
		public void onProviderEnabled(String provider) {
			Log.v(milConst.LOGTAG, "GPS is currently enabled");
			GPS_Enabled = true;
		}
		@Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
			onStatusChangedForBoth(provider, status, extras);
		}
	};

	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			synchronized(GPSLocation.this) {
			timer.cancel();
			// The GPS provider is on, so its last known fix is paired with this network fix before
			// getBestLocation chooses.
			if(GPS_Enabled) {
				GPS_Loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				Net_Loc = location;
				locationResult.gotLocation(getBestLocation(), Status, Provider);
			}
			else {
				Provider = LocProvider.NETWORK;
				locationResult.gotLocation(location, Status, Provider);
			}
			}
		}
		public void onProviderDisabled(String provider) {
			Log.v(milConst.LOGTAG, "Network is currently disabled");
			Network_Enabled = false;
		}
		public void onProviderEnabled(String provider) {
			Log.v(milConst.LOGTAG, "Network is currently enabled");
			Network_Enabled = true;
		}
		@Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
			onStatusChangedForBoth(provider, status, extras);
		}
	};

	/**
	 * Fallback run on the timer thread once 20 seconds pass with no fix from either listener.
	 */
	class GetLastLocation extends TimerTask {
		public void run() {
			synchronized(GPSLocation.this) {
			timer.cancel();
			if(GPS_Enabled)
				GPS_Loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(Network_Enabled)
				Net_Loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			// With both fixes known, the newer timestamp wins and a tie goes to network; e.g. GPS
			// at 5000 ms and network at 3000 ms reports GPS.
			if(GPS_Loc != null && Net_Loc != null) {
				if(GPS_Loc.getTime() > Net_Loc.getTime()) {
					Provider = LocProvider.GPS;
					locationResult.gotLocation(GPS_Loc, Status, Provider);
				}
				else {
					Provider = LocProvider.NETWORK;
					locationResult.gotLocation(Net_Loc, Status, Provider);
				}
			}
			else if(GPS_Loc != null) {
				Provider = LocProvider.GPS;
				locationResult.gotLocation(GPS_Loc, Status, Provider);
			}
			else if(Net_Loc != null) {
				Provider = LocProvider.NETWORK;
				locationResult.gotLocation(Net_Loc, Status, Provider);
			}
			else
				locationResult.gotLocation(null, Status, Provider);
			}
		}
	}

	/**
	 * Maps the platform status codes to LocStatus; any other code leaves Status unchanged.
	 */
	public void onStatusChangedForBoth(String provider, int status, Bundle extras) {
		switch(status) {
		case LocationProvider.OUT_OF_SERVICE:
			Log.v(milConst.LOGTAG, "Status Changed: Out Of Service");
			Status = LocStatus.OUT_OF_SERVICE;
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			Log.v(milConst.LOGTAG, "Status Changed: Temporarily Unavailable");
			Status = LocStatus.TMP_UNAVAILABLE;
			break;
		case LocationProvider.AVAILABLE:
			Log.v(milConst.LOGTAG, "Status Changed: Available");
			Status = LocStatus.AVAILABLE;
			break;
		}
	}

	/**
	 * Chooses between GPS_Loc and Net_Loc and sets Provider to match; if both are null it returns
	 * null with Provider set to NETWORK.
	 */
	public Location getBestLocation() {
		Location loc = null;
		if(GPS_Loc == null) {
			loc = Net_Loc;
			Provider = LocProvider.NETWORK;
		}
		else if(Net_Loc == null) {
			loc = GPS_Loc;
			Provider = LocProvider.GPS;
		}
		else {
			// The older fix still wins if it is at least as accurate and less than 10000 ms older.
			// E.g. GPS at t=15000 with accuracy 20 and network at t=8000 with accuracy 15 gives
			// network, since 7000 < 10000.
			if(GPS_Loc.getTime() > Net_Loc.getTime()) {
				if (Net_Loc.getAccuracy() <= GPS_Loc.getAccuracy() && (GPS_Loc.getTime()-Net_Loc.getTime())<10000) {
					loc = Net_Loc;
					Provider = LocProvider.NETWORK;
				}
				else {
					loc = GPS_Loc;
					Provider = LocProvider.GPS;
				}
			}
			else {
				if (GPS_Loc.getAccuracy() <= Net_Loc.getAccuracy() && (Net_Loc.getTime()-GPS_Loc.getTime())<10000 ) {
					loc = GPS_Loc;
					Provider = LocProvider.GPS;
				}
				else {
					loc = Net_Loc;
					Provider = LocProvider.NETWORK;
				}
			}
		}
		return loc;
	}
}
