/*
 * Static helpers for location and file tasks: mapping a location provider name to a numeric code,
 * formatting a millisecond time as text, checking whether GPS, network location and Wi-Fi are all
 * on, and packing files into a zip archive. The methods share no state, and zipFile only wraps its
 * single name in an array for zipFiles.
 */
package com.ixnoria.context.internal;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * General Utility
 * 
 *
 */
public class AlUtility {

	/**
	 * Returns 30 for GPS, 5 for passive, 20 for the fused provider and 0 for any other name. A
	 * null provider throws NullPointerException. Network gives 10 plus a subcode: 2 if APS is on,
	 * otherwise 4 if Skyhook is on, otherwise 0. Example: APS on with offline 1 gives 10 + 2 + 1 =
	 * 13.
	 */
	public static int getProviderCode(String provider, boolean isAPSOn,
	        boolean isSkyhookOn, int offline) {
		int code = 0;
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			code = 30;
		} else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
			int subcode = 0;
			if (isAPSOn) {
				subcode = 2;
			} else if (isSkyhookOn) {
				subcode = 4;
			}
			// Only -1 and 1 change the subcode; any other offline value leaves it as it is.
			if (offline == -1 || offline == 1) {
				subcode += offline;
			}
			code = 10 + subcode;
		} else if (provider.equals(LocationManager.PASSIVE_PROVIDER)) {
			code = 5;
		} else if (provider.equals(LocationProvider.fusedProvider)) {
			code = 20;
		}

		return code;
	}

	/**
	 * Returns a formatted string of the given time in milliseconds.
	 * 
	 * @return formatted time string in "E, dd MMMM, yyyy h:mma"
	 */
	public static String formatTime(long timeInMilliseconds) {
		// A new formatter and Date are made on each call, so concurrent callers do not mix times.
		SimpleDateFormat format = new SimpleDateFormat(
		        "E, dd MMMM, yyyy h:mma", Locale.US);
		return format.format(new Date(timeInMilliseconds));
	}

	/**
	 * Returns whether GPS, network location and Wi-Fi are all enabled.
	 */
	public static boolean isLocationAvailable(Context context) {
		LocationManager locationManager = (LocationManager) context
		        .getSystemService(Context.LOCATION_SERVICE);
		WifiManager wifiManager = (WifiManager) context
		        .getSystemService(Context.WIFI_SERVICE);
		// Non-short-circuit & queries all three settings even when an earlier one is already
		// false.
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
		        & locationManager
		                .isProviderEnabled(LocationManager.NETWORK_PROVIDER)
		        & wifiManager.isWifiEnabled();
	}

	public static void zipFile(String fileName, String outputFileName)
	        throws IOException {
		String[] files = { fileName };
		zipFiles(files, outputFileName);
	}

	/**
	 * Zip several files into one Use absolute file path for all files
	 */
	public static void zipFiles(String[] fileNames, String outputFileName)
	        throws IOException {
		BufferedInputStream origin = null;
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
		        new FileOutputStream(outputFileName)));
		try {
			byte data[] = new byte[1024];
			for (int i = 0; i < fileNames.length; i++) {
				FileInputStream fi = new FileInputStream(fileNames[i]);
				origin = new BufferedInputStream(fi, 1024);
				try {
					// The entry name is the text after the last '/'. With no '/', lastIndexOf
					// gives -1, so the whole name is used. Two paths with the same last part give
					// the same entry name, and putNextEntry then throws ZipException.
					String fileEntry = fileNames[i].substring(fileNames[i]
					        .lastIndexOf("/") + 1);
					AcxLog.logInfo("ALUtility", "entry: " + fileEntry
					        + ", from " + fileNames[i]);

					ZipEntry entry = new ZipEntry(fileEntry);
					out.putNextEntry(entry);
					int count;
					// Copies in 1024-byte chunks until read returns -1.
					while ((count = origin.read(data, 0, 1024)) != -1) {
						out.write(data, 0, count);
					}
				} finally {
					// Each input is closed before the next file is opened, even if copying fails.
					origin.close();
				}
			}
		} finally {
			// Closing the zip stream writes the archive's central directory, so the output is only
			// complete after this runs.
			out.close();
		}
	}
}
