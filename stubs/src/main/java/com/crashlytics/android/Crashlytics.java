// Stand-in for Crashlytics (crash reporting service, not rebuilt): does nothing.
package com.crashlytics.android;

public class Crashlytics {
}
