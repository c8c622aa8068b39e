/*
 * Static argument checks that throw IllegalArgumentException with a message naming the value, plus
 * runtime permission helpers. When location permission is missing, those helpers send a
 * permission-not-granted notice through IntentSender before returning false. The class cannot be
 * instantiated.
 */
package com.ixnoria.context.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

/**
 * Preconditions checkings.
 * 
 * This class contains simple, fast, and reusable precondition checks.
 * 
 */
public class Preconditions {

	/**
	 * Throws {@link java.lang.IllegalArgumentException} if an object is null.
	 */
	public static void checkNotNull(Object object, String message)
			throws IllegalArgumentException {
		if (object == null) {
			throw new IllegalArgumentException(String.format(
					"%s cannot be null.", message));
		}
	}

	/**
	 * Does nothing unless assertions are enabled. When they are, a failure throws AssertionError,
	 * not IllegalArgumentException, and the message is formatted only on failure.
	 */
	public static void assertNotNull(Object object, String message) {
		assert object != null : String.format("%s must not be null.", message);
	}

	public static void checkNotEmpty(String string, String message) {
		if (string == null) {
			throw new IllegalArgumentException(String.format(
					"%s cannot be null.", message));
		}
		// Whitespace-only text such as "  " trims to empty and is rejected.
		if (string.trim().isEmpty()) {
			throw new IllegalArgumentException(String.format(
					"%s cannot be empty.", message));
		}
	}

	/**
	 * Zero fails here but passes checkNotNegative.
	 */
	public static void checkPositive(long value, String message) {
		if (value <= 0) {
			throw new IllegalArgumentException(String.format(
					"%s cannot be <= 0.", message));
		}
	}

	public static void checkNotNegative(long value, String message) {
		if (value < 0) {
			throw new IllegalArgumentException(String.format(
					"%s cannot be < 0.", message));
		}
	}

	@SuppressLint("NewApi")
	public static int checkSelfPermission(Context context, String permission) {
		// API 22 and below grant permissions at install time, so they are reported as granted
		// without a check.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			return PackageManager.PERMISSION_GRANTED;
		} else {
			return context.checkSelfPermission(permission);
		}
	}

	// Either fine or coarse location permission is enough.
	public static boolean hasLocationPermission(Context context) {
		// Returns false only when both fine and coarse location are denied, and in that case it
		// sends the notice.
		boolean result = true;
		if (checkSelfPermission(context,
				android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(context,
						android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			IntentSender.getInstance().sendLocationPermissionNotGranted();
			result = false;
		}
		return result;
	}

	/**
	 * GPS and passive need fine location, and network needs coarse location. Any other provider
	 * name fails, and a null name throws NullPointerException. Every false result sends the
	 * notice.
	 */
	public static boolean isProviderPermitted(Context context, String provider) {
		boolean result = true;
		if (provider.equals(LocationManager.GPS_PROVIDER)
				|| provider.equals(LocationManager.PASSIVE_PROVIDER)) {
			if (checkSelfPermission(context,
					android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				result = false;
			}
		} else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
			if (checkSelfPermission(context,
					android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				result = false;
			}
		} else {
			// unknown providers are never permitted
			result = false;
		}
		if (!result) {
			IntentSender.getInstance().sendLocationPermissionNotGranted();
		}
		return result;
	}

	/**
	 * Throws even if the constructor is reached by reflection.
	 */
	private Preconditions() {
		throw new IllegalStateException("Cannot instantiate this class.");
	}
}
