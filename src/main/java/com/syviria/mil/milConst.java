package com.syviria.mil;

/**
 * Holds the log tag that GPSLocation and libmil use for their messages.
 */
public final class milConst {
	public static final String LOGTAG = "libmil";
}
