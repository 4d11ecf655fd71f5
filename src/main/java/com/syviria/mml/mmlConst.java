/*
 * Holds the log tag that AudioThread and libmml use for their messages.
 */
package com.syviria.mml;

public final class mmlConst {
  public static final String LOGTAG = "libmml";
}
