// Stand-in for a Google Play services connection result (services not rebuilt): the in-process client never fails, so none is made.
package com.google.android.gms.common;

public class ConnectionResult {
}
