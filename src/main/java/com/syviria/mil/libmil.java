/*
 * Exposes GPS tracking to callers as a pipe-delimited string that is overwritten by each fix
 * reported. GPSStart creates and starts a GPSLocation on the UI thread and blocks until that is
 * done, and GPSStop stops it and drops it. The callback formats latitude, longitude, accuracy,
 * time, status and provider; until the first non-null fix, the string keeps its six-zero default.
 */
package com.syviria.mil;

import android.app.Activity;
import android.location.Location;
import android.util.Log;

public class libmil {

	private Activity UnityActivity;
	private GPSLocation GPSLoc = null;
	/**
	 * Six fields separated by '|', returned as is by GPSGetLocation.
	 */
	private String GPSLocation = "0|0|0|0|0|0";
	private boolean Running = false;

	public libmil(Activity activity) {
		Log.i(milConst.LOGTAG, "libmil Constructor: " + activity);
		UnityActivity = activity;
	}

	public String GPSGetLocation() {
		return GPSLocation;
	}

	public boolean GPSIsRunning() {
		return Running;
	}

	public void GPSStart() {
		synchronized(this) {
			if(!Running) {
				// Starts the listeners on the UI thread while the calling thread waits on this
				// runnable's monitor until notify.
				Runnable myRunnable = new Runnable() {
					public void run() {
						if(GPSLoc == null) {
							GPSLoc = new GPSLocation(UnityActivity);
							GPSLoc.Start(UnityActivity, locationResult);
						}
						
						// Inside the anonymous class, this is the runnable itself, which is the
						// monitor the caller waits on.
						synchronized(this) {
							notify();
						}
					}
				};

				// Holding the monitor while posting means notify cannot run before wait has
				// released it.
				synchronized(myRunnable) {
					UnityActivity.runOnUiThread(myRunnable);

					try {
						myRunnable.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Running = true;
			}
		}
	}

	public void GPSStop() {
		synchronized(this) {
			if(Running) {
				if(GPSLoc != null) {
					GPSLoc.Stop();
					GPSLoc = null;
				}
			}
			// Running is cleared even when it was already false.
			Running = false;
		}
	}

	/**
	 * Receives the fixes that GPSLocation chooses; status and provider are stored as their enum
	 * ordinals.
	 */
	GPSLocation.LocationResult locationResult = new GPSLocation.LocationResult(){
		public void gotLocation(Location location, GPSLocation.LocStatus status, GPSLocation.LocProvider provider) {
			// No location available yet: keep the last reported value
			if (location == null) {
				return;
			}
			GPSLocation = String.valueOf(location.getLatitude())	//GPS Latitude
			+ "|" + String.valueOf(location.getLongitude())			//GPS Longitude
			+ "|" + String.valueOf((double)location.getAccuracy())	//GPS Accuracy
			+ "|" + String.valueOf((double)location.getTime())		//GPS Location Timestamp
			+ "|" + String.valueOf(status.ordinal())				//GPS Status (0-Out Of Service, 1-Temporarily Unavailable, 2-Available)
			+ "|" + String.valueOf(provider.ordinal());				//GPS Provider (0-GPS, 1-Network, 2-Unknown)
		}
	};
}
