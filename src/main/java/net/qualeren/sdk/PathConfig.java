/*
 * Builds relative paths under fixed folder names by plain string concatenation, with the suffix
 * appended unchanged. All the shareplus constants hold the same folder name, so addonPath(".apk"),
 * shareplusAddonPath(".apk") and busPath(".apk") all return "shareplus/addon.apk", while
 * recnowAddonPath(".apk") returns "recnow/addon.apk".
 */
package net.qualeren.sdk;

public class PathConfig {

    public static final String SHAREPLUS_ROOT = "shareplus";
    public static final String SHAREPLUS_ADDON_DIR = "shareplus";
    public static final String SHAREPLUS_DIR = "shareplus";
    public static final String RECNOW_ROOT = "recnow";
	
	/*
	 * shareplus/dex
	 */
	public static String dexDirPath() {
		// Takes no suffix and always yields "shareplus/dex".
		return SHAREPLUS_DIR + "/dex";
	}

    /*
     * recnow/addon + suffix
     */
    public static String recnowAddonPath(String suffix) {
    	return RECNOW_ROOT + "/addon" + suffix;
    }

    /*
     * shareplus/addon + suffix
     */
    public static String shareplusAddonPath(String suffix) {
        return SHAREPLUS_ADDON_DIR + "/addon" + suffix;
    }

    /*
     * shareplus/addon + suffix, as bundled in the host's assets
     */
    public static String busPath(String suffix) {
        return SHAREPLUS_ADDON_DIR + "/addon" + suffix;
    }

    public static String addonPath(String suffix) {
        return SHAREPLUS_ADDON_DIR + "/addon" + suffix;
    }

	public static String whitelistPath(String suffix) {
		return SHAREPLUS_DIR + "/whitelist" + suffix;
	}

	public static String cpuMarkPath(String suffix) {
		return SHAREPLUS_DIR + "/cpumark" + suffix;
	}

	public static String bottomLogoPath(String suffix) {
		return SHAREPLUS_DIR + "/bottom_logo" + suffix;
	}

	/**
	 * Returns the same string as bottomLogoPath for the same suffix.
	 */
	public static String bottomLogoFilePath(String suffix) {
		return SHAREPLUS_DIR + "/bottom_logo" + suffix;
	}
}
