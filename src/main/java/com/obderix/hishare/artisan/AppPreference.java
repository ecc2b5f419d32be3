package com.obderix.hishare.artisan;

import android.content.SharedPreferences;

/**
 * The user's settings, read from PREF, which the app's start sets.
 */
public class AppPreference {
	/**
	 * Null until the first BaseActivity is created. Every getter needs it set.
	 */
	public static SharedPreferences PREF;

	/** Smaller media files are left out of the scan, in bytes. */
	public static long getMinSize() {
		// The settings are stored as strings. A value that isn't a number throws
		// NumberFormatException.
		return Long.parseLong(PREF.getString("mini_file_size", "1024"));
	}

	/** How long each photo shows while auto play runs, in milliseconds. */
	public static long getImageAutoPlay() {
		return Long.parseLong(PREF.getString("auto_play_time", "5000"));
	}

	/** The largest side, in pixels, that a photo is decoded to. */
	public static int getImageDimension() {
		return Integer.parseInt(PREF.getString("image_quality", "1024"));
	}

	/** The creator that this phone's own media carries. */
	public static String getLocalServerName() {
		return PREF.getString("local_server_name", "HiShare");
	}
}
