package com.obderix.hishare.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obderix.hishare.http.HTTPServer;
import com.obderix.hishare.processor.model.PlaylistItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;

/**
 * urlMap is static and shared by every caller, and guarded by synchronizing on the map itself.
 * Entries are never removed.
 */
public class Utility {
	/** URLs already checked, and where each one led. */
	public static HashMap<String, String> urlMap = new HashMap<String, String>();

	/**
	 * Checks that the item's URL answers, following redirects; the item gets the URL it led to.
	 * 
	 * @return false when it doesn't answer, or answers with an error
	 */
	public static boolean checkItemURL(PlaylistItem item) {
		String url = item.getUrl();
		if (url == null) {
			return false;
		}
		// The lock covers only the lookup, not the request, so two threads checking the same new
		// URL both connect. Both store the same answer.
		synchronized (urlMap) {
			if (urlMap.containsKey(url)) {
				item.setUrl(urlMap.get(url));
				// A cached URL passes without being checked again, even if its server has since
				// gone.
				return true;
			}
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// HEAD fetches only the headers. Connect and read may each take up to 5 seconds.
			connection.setRequestMethod("HEAD");
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			int code = connection.getResponseCode();
			connection.disconnect();
			// Only 4xx and 5xx fail. A redirect left unfollowed, such as http to https, counts as
			// answering. Failures are not cached, so they are retried on the next call.
			if (code >= 400) {
				return false;
			}
			// After any followed redirects, getURL gives the final address.
			String checked = connection.getURL().toString();
			synchronized (urlMap) {
				urlMap.put(url, checked);
			}
			item.setUrl(checked);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Fetches an image and decodes it halved as often as its smaller side stays at least size.
	 * 
	 * @return the bitmap, or null when the data is no image
	 */
	public static Bitmap getBitmapFromURL(String url, int size) throws MalformedURLException, IOException {
		InputStream in = new URL(url).openStream();
		byte[] data;
		try {
			data = in.readAllBytes();
		} finally {
			in.close();
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int smaller = Math.min(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		// For a 1000x800 image and size 200: 800/2 = 400 and 800/4 = 200 pass, 800/8 = 100
		// doesn't, so inSampleSize is 4 and the bitmap is 250x200.
		while (smaller / (options.inSampleSize * 2) >= size) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/** @return hh:mm:ss */
	public static String getTimeString(long seconds) {
		// Hours don't wrap: 90000 gives 25:00:00.
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/**
	 * Reads h:mm:ss, with or without a fraction of a second.
	 * 
	 * @return the seconds, or 0 when time is no such time (NOT_IMPLEMENTED, say)
	 */
	public static long getTimeSeconds(String time) {
		// Minutes and seconds aren't range-checked, so "0:99:00" gives 5940.
		if (time == null || !time.matches("\\d+:\\d{1,2}:\\d{1,2}(\\.\\d+)?")) {
			return 0;
		}
		// The split also breaks at the dot, so parts[3], the fraction, is dropped: "1:02:03.500"
		// gives 3723.
		String[] parts = time.split("[:.]");
		return Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Long.parseLong(parts[2]);
	}

	/** The file's URL on this phone's server. */
	public static String createLink(File file) {
		StringBuilder path = new StringBuilder();
		try {
			for (String segment : file.getAbsolutePath().split("/")) {
				// Empty segments, such as the one before the leading slash, are skipped.
				// URLEncoder writes a space as "+", so "/sdcard/a b.mp3" becomes
				// "/sdcard/a%20b.mp3".
				if (!segment.isEmpty()) {
					path.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this isn't expected to happen.
			throw new IllegalStateException(e);
		}
		String ip = getLocalIpAddress();
		return "http://" + (ip == null ? "127.0.0.1" : ip) + ":" + HTTPServer.PORT + path;
	}

	/** The first IPv4 address that isn't loopback, or null. */
	public static String getLocalIpAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// The first match in enumeration order is returned, which need not be the
					// Wi-Fi interface.
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return null;
	}
}
