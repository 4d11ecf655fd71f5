/*
 * Keeps the CustomMarker of each card in a list sorted by card page index, with lookup by list
 * position, removal and clearing.
 */
package com.syviria.dreambook.model;

import java.util.ArrayList;

public class CustomMarkers {
	private ArrayList<CustomMarker> mCustomMarkers;

	public CustomMarkers() {
		mCustomMarkers = new ArrayList<CustomMarker>();
	}

	/**
	 * 通过pageIndex的顺序获得CustomMarker的添加
	 */
	public void addCustomMarkerByOrder(CustomMarker customMarker) {
		if (customMarker == null)
			return;
		if (mCustomMarkers == null) {
			mCustomMarkers = new ArrayList<CustomMarker>();
		}

		int i = 0;
		// Inserts before the first marker with a larger page index and after any equal ones. For
		// example, page indexes [2,5] plus 4 give [2,4,5].
		for (i = 0; i < mCustomMarkers.size(); i++) {
			CustomMarker tempCustomMarker = mCustomMarkers.get(i);
			if (tempCustomMarker != null && tempCustomMarker.getPageIndex() > customMarker.getPageIndex()) {
				break;
			}
		}

		mCustomMarkers.add(i, customMarker);
	}

	public void clear() {
		if (mCustomMarkers != null)
			mCustomMarkers.clear();
	}

	/**
	 * 获得某一非模板卡片的CustomMarker数据
	 */
	public CustomMarker getCustomMarkerByIndex(int markerIndex) {
		// markerIndex is a position in the list, not a card page index.
		if (mCustomMarkers == null
				|| mCustomMarkers.size() <= markerIndex
				|| markerIndex < 0) {
			return null;
		}

		return mCustomMarkers.get(markerIndex);
	}

	/**
	 * 获得所有非模板卡片的CustomMarker数据
	 */
	public ArrayList<CustomMarker> getCustomMarkers() {
		// Returns the internal list itself, so changes made through it alter this holder and can
		// break the page ordering.
		return mCustomMarkers;
	}

	/**
	 * 移除某一张非模板卡片的CustomMarker数据
	 */
	public void remove(CustomMarker customMarker) {
		if (mCustomMarkers == null)
			return;
		if (customMarker != null) {
			mCustomMarkers.remove(customMarker);
		}
	}

	public int size() {
		return (mCustomMarkers != null ? mCustomMarkers.size() : 0);
	}
}
