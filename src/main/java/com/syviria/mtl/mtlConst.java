/*
 * Shared log tag and the fixed modification time stamped onto copied assets.
 */
package com.syviria.mtl;

public final class mtlConst {
	public static final String LOGTAG = "libmtl";
	public static final long DATE = 1313659893000l;
}
