/*
 * Keeps scan progress: the index last scanned, a scan date stored as an int, and an alive flag.
 * toString writes all three as a JSON object.
 */
package com.syviria.dreambook.model;

import org.json.JSONException;
import org.json.JSONStringer;

public class Curriculum {
	/**
	 * This field is public and not final, so reassigning it changes the starting scanIndex of any
	 * instance created afterwards.
	 */
	public static int DEFAULT_SCAN_INDEX = -1;
	private int scanIndex = DEFAULT_SCAN_INDEX;
	private int lastScanDate;
	private boolean isAlive = true;


	public int getLastScanDate() {
		return lastScanDate;
	}


	public int getScanIndex() {
		return scanIndex;
	}

	public boolean isAlive() {
		return isAlive;
	}

	public void setIsAlive(boolean isAlive) {
		this.isAlive = isAlive;
	}

	public void setLastScanDate(int scanDate) {
		this.lastScanDate = scanDate;
	}


	public void setScanIndex(int scanIndex) {
		this.scanIndex = scanIndex;
	}

	@Override
	public String toString() {
		JSONStringer jStringer = new JSONStringer();
		try {
			jStringer.object();
			jStringer.key("scanIndex");
			jStringer.value(scanIndex);
			jStringer.key("lastScanDate");
			jStringer.value(lastScanDate);
			jStringer.key("isAlive");
			jStringer.value(isAlive);
			jStringer.endObject();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jStringer.toString();
	}
}
