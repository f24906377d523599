/*
 * String constants grouped in two nested interfaces, Conf and Prefs. Any code that stores or reads
 * values under these names depends on the exact strings, so changing one loses data saved under
 * the old name.
 */
package com.priletra.silktv.remote.helper;

public interface Keys {
	public interface Conf {
		public static final String IP = "ip";
		public static final String PORT = "port";
		public static final String PIX_URL = "pix_url";
		public static final String SEARCH_URL = "search_url";
		public static final String SHARE_IDS = "shared_channel_ids";
		public static final String PROXY = "proxy";
	}
	
	public interface Prefs {
		public static final String STBCODE = "stbcode";
		public static final String STBPIN = "stbpin";
		public static final String VIBRATE = "vibrate";
		public static final String KEEPSCREENON = "keepScreenOn";
		public static final String APP_LANGUAGE = "language";
	}
}
