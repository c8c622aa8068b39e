/*
 * Static helpers for Wi-Fi scan lists. They drop locally administered BSSIDs and encode scans as
 * JSON rows under AP and character caps. They collect BSSIDs from a list or from recent entries of
 * a WifiContext buffer, and find or sort by signal level. They also compare two scans by the
 * cosine similarity of their RSSI vectors; vectorNorm fills the key set and per-BSSID maps that
 * cosineSimilarity then walks.
 */
package com.ixnoria.context.internal;

import android.net.wifi.ScanResult;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public final class WifiScanUtils {

    final static String TAG = WifiScanUtils.class.getSimpleName();

    /**
     * Converts the WiFi SSID through its UTF8 bytes.
     *
     * @param ssid  SSID of the AP (probably in non-utf8 character set)
     * @return      converted SSID, or "non-utf8" if the encoding is not supported
     */
    public static String toUtf8(String ssid) {
        // Returned only if the JVM rejects the "UTF8" charset name.
        String utf8 = "non-utf8";
        try {
            // Encodes to UTF-8 bytes and decodes them with the platform default charset. A null
            // ssid throws NullPointerException.
            utf8 = new String(ssid.getBytes("UTF8"));
        } catch (UnsupportedEncodingException e) {
            // ignore
        }
        return utf8;
    }

    /**
     * Returns a new list and leaves the input unchanged; a null list throws.
     */
    public static List<ScanResult> filterLocallyAdministered(List<ScanResult> scanResultList) {
        if (scanResultList == null) {
            throw new IllegalArgumentException("scanResultList cannot be null.");
        }

        List<ScanResult> filteredScanList = new ArrayList<ScanResult>();
        for (ScanResult scan : scanResultList) {
            // A null BSSID counts as not locally administered, so that scan is kept.
            if (isLocallyAdministered(scan.BSSID) == false) {
                filteredScanList.add(scan);
            }
        }

        FileLogger.logInfo(TAG, String.format(
                "[wifi] (filter locally administered AP) #before=%d, #after=%d",
                scanResultList.size(), filteredScanList.size()));

        return filteredScanList;
    }

    /**
     * Determines whether the given BSSID is locally administered or not.
     *
     * @param bssid the BSSID to be determined as locally administered or not.
     *
     * @return Return true if the given BSSID is locally administered,
     *         return false otherwise.
     */
    public static boolean isLocallyAdministered(String bssid) {
        if (bssid == null) {
            return false;
        }
        // Parses the first two hex characters. For example, "02:..." gives 0x02, which has bit 1
        // set and returns true, while "00:..." returns false. Fewer than two characters or non-hex
        // text throws.
        String firstByteString = "0x" + bssid.substring(0, 2);
        int firstByte = Integer.decode(firstByteString);
        // Bit 0x02 of the first MAC octet is the IEEE locally administered bit.
        boolean isLocallyAdministered = ((firstByte & 2) == 2);

        return isLocallyAdministered;
    }

    /**
     * Row layout is [BSSID, SSID, level]; a null scan yields an empty array.
     */
    public static JSONArray toJsonRow(ScanResult wifi) {
        JSONArray jWifi = new JSONArray();
        if (wifi != null) {
            jWifi.put(wifi.BSSID);
            jWifi.put(WifiScanUtils.toUtf8(wifi.SSID));
            jWifi.put(wifi.level);
        }
        return jWifi;
    }

    /**
     * Converts the list of ScanResult objects into a JSONArray.
     *
     * @param  wifiList current ScanResults
     * @return          JSONArray
     */
    public static JSONArray toJsonArray(List<ScanResult> wifiList,
        int maxAp, int maxChar) throws JSONException {

    	JSONArray jWifis = new JSONArray();
        int countChar = 0;
        int countAp = 0;

        if (wifiList != null) {
            for (ScanResult wifi : wifiList) {
                JSONArray lastWifiJson = toJsonRow(wifi);
                // The running total includes the current row before the test, so a row is added
                // only if the total stays under maxChar. For example, with maxChar 100 and
                // 40-character rows, the totals go 40, 80, 120, and two rows are returned. The
                // outer array's brackets and commas are not counted.
                countChar += lastWifiJson.toString().length();
                if (countChar < maxChar) {
                    jWifis.put(lastWifiJson);
                } else {
                    FileLogger.logInfo(TAG, String.format(
                            "[wifi] (toJsonArray) cut by char count. (countChar=%d)",
                            countChar));
                    return jWifis;
                }
                // Tested after adding, so maxAp 2 returns two rows, and a maxAp of 0 or less still
                // returns one row if it fits.
                if (++countAp >= maxAp) {
                    FileLogger.logInfo(TAG,
                        String.format("[wifi] (toJsonArray) cut by num AP. (countAp=%d)",
                            countAp));
                    return jWifis;
                }
            }
        }
        return jWifis;
    }

    public static Set<String> extractBssids(List<ScanResult> wifiList) {
        Set<String> bssids = new HashSet<String>();
        if (wifiList != null) {
            for (ScanResult scan : wifiList) {
                // Duplicates collapse into one entry, and a null BSSID is stored as a null
                // element.
                bssids.add(scan.BSSID);
            }
        }

        return bssids;
    }

    public static Set<String> recentBssids(CircularBuffer<WifiContext> wifiContextBuffer,
            long recentMillis) {
        Set<String> bssids = new HashSet<String>();
        if (wifiContextBuffer != null && wifiContextBuffer.isEmpty() == false) {
            long now = System.currentTimeMillis();
            // Walks every index up to capacity and skips null slots.
            for (int i=0; i<wifiContextBuffer.capacity(); i++) {
                WifiContext wc = wifiContextBuffer.get(i);
                if (wc != null) {
                    long wifiAgeMillis = wc.getTimestampMillis();
                    // Includes only contexts that are not in the future and no older than
                    // recentMillis. For example, with 60000 ms a 30-second-old context counts and
                    // a 90-second-old one does not.
                    if (wifiAgeMillis <= now && now - wifiAgeMillis <= recentMillis) {
                        List<ScanResult> wifiList = wc.getScanResults();
                        bssids.addAll(WifiScanUtils.extractBssids(wifiList));
                    }
                }
            }
        }

        return bssids;
    }

    public static int maxLevel(List<ScanResult> scanResultList) {
        // Empty input is rejected rather than returning the Integer.MIN_VALUE starting value.
        if (scanResultList == null || scanResultList.isEmpty()) {
            throw new IllegalArgumentException("scanResultList cannot be null or empty.");
        }

        int max = Integer.MIN_VALUE;
        for (ScanResult scanResult : scanResultList) {
            int level = scanResult.level;
            max = Math.max(max, level);
        }

        return max;
    }

    public static void sortByLevel(List<ScanResult> scanResultList) {
        if (scanResultList == null) {
            throw new IllegalArgumentException("scanResultList cannot be null.");
        }

        // Sorts in place with the strongest signal first.
        Collections.sort(scanResultList, new RssiComparator());
    }

    public static float cosineSimilarity(List<ScanResult> w1, List<ScanResult> w2) {
        if (w1 == null || w2 == null) {
              // Float.MAX_VALUE marks null or zero-magnitude input. A real result cannot reach it,
              // because by the Cauchy–Schwarz inequality its size is at most 1.
              FileLogger.logInfo(TAG,"[wifi] [consine] input is null, return Float.MAX_VALUE.");
              return Float.MAX_VALUE;
        }

        HashSet<String> allKeys = new HashSet<String>();
        HashMap<String,ScanResult> twl1 = new HashMap<String,ScanResult>();
        HashMap<String,ScanResult> twl2 = new HashMap<String,ScanResult>();
        // Both calls add to allKeys, so it holds the union of BSSIDs, while each map holds one
        // list. The norm sums every entry, but a map keeps only the last entry for a repeated
        // BSSID.
        float mag1 = vectorNorm(w1, allKeys, twl1);
        float mag2 = vectorNorm(w2, allKeys, twl2);

        // Reached for an empty list or one whose levels are all zero.
        if (mag1 == 0 || mag2 == 0) {
            FileLogger.logInfo(TAG,"0 vector");
            return Float.MAX_VALUE;
        }

        float cosineProduct = 0;
        // Only BSSIDs present in both scans add to the dot product. For example, w1 = {A:-50,
        // B:-60} and w2 = {A:-50} give a product of 2500, mag1 = sqrt(6100) ≈ 78.1 and mag2 = 50,
        // so the similarity is ≈ 0.64.
        for (String key: allKeys) {
              ScanResult w1_ap = twl1.get(key);
              ScanResult w2_ap = twl2.get(key);
              if (w1_ap != null && w2_ap != null) {
                  float rssi1 = w1_ap.level;
                  float rssi2 = w2_ap.level;
                  cosineProduct += rssi1*rssi2;
              }
        }

        float similarity = cosineProduct/mag1/mag2;

        return similarity;
          	
    }

    /**
     * A null container is replaced by a local one whose contents are discarded; containers passed
     * in are filled for the caller. A null list throws.
     */
    public static float vectorNorm(List<ScanResult> w, HashSet<String> allkeys,
            HashMap<String,ScanResult> vectorWifis) {

        if (allkeys == null) {
            allkeys = new HashSet<String>();
        }

        if (vectorWifis == null) {
            vectorWifis = new HashMap<String,ScanResult>();
        }

        double sumSquare = 0;
        for (ScanResult wifi: w) {
        	
              String mac = wifi.BSSID;
              allkeys.add(mac);
              vectorWifis.put(mac,wifi);
              int rssi = wifi.level;
              // Each level is squared in int, then summed in double.
              sumSquare += rssi*rssi;
              
        }
        float norm = (float)Math.sqrt(sumSquare);
        if (norm == 0) {
              FileLogger.logInfo(TAG,"vector normal is 0");
        }
        return norm;
    }

    /**
     * Compares the Wifi based on their level (signal strength).
     */
    static class RssiComparator implements Comparator {

        private RssiComparator() {
        }

        /**
         * Compares based on signal power.
         */
        @Override
        public int compare(Object o, Object o1) {
            // Casts blindly, so a list holding anything other than ScanResult throws
            // ClassCastException.
            return compareByLevel((ScanResult) o, (ScanResult) o1);
        }

        public int compareByLevel(ScanResult object1, ScanResult object2) {

            int l1 = object1.level;
            int l2 = object2.level;

            // For levels -40 and -70 this returns -70 - (-40) = -30, so -40 sorts ahead of -70.
            return l2 - l1;

        }

    }

}
