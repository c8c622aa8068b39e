// Stand-in for a Google Analytics tracker (analytics service, not rebuilt): sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void setScreenName(String screenName) {
    }

    public void set(String key, String value) {
    }

    public void send(Map<String, String> hit) {
    }
}
