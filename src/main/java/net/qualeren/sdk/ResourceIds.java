/*
 * Holds fixed resource ids grouped by resource type as static, non-final ints; AttrIds has no
 * entries.
 */
package net.qualeren.sdk;

/**
 * Resource ids of the SDK package.
 */
public final class ResourceIds {

	public static final class DrawableIds {
		public static int ic_launcher = 0x7f020000;
	}

	public static final class AttrIds {
	}

	public static final class StringIds {
		public static int app_name = 0x7f030000;
	}

	public static final class StyleIds {
		public static int AppBaseTheme = 0x7f040000;
		public static int AppTheme = 0x7f040001;
	}
}
