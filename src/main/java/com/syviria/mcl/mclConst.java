/*
 * Holds the shared log tag used by libmcl and mclCamera messages.
 */
package com.syviria.mcl;

public final class mclConst {
    // Log Tag
    public static final String LOGTAG = "libmcl";
}
