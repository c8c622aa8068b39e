/*
 * Bundles one Wi-Fi observation (a millisecond timestamp, the connected-AP info and the scan
 * results) that can only be built through the nested Builder. The Builder validates the inputs and
 * copies the scan list. The outer constructor takes the builder's already-copied list.
 * getScanResults hands out a fresh copy on every call, so edits to a returned list never reach the
 * stored one.
 */
package com.ixnoria.context.internal;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.ArrayList;
import java.util.List;

public final class WifiContext {
	
	private final long timestampMillis;
	private final WifiInfo connectedWifiInfo;
	private final List<ScanResult> scanResults;
	
	private WifiContext(final Builder builder) {
		
		this.timestampMillis = builder.timestampMillis;
		this.connectedWifiInfo = builder.connectedWifiInfo;
		this.scanResults = builder.scanResults;
	}
	
	public long getTimestampMillis() {
		return this.timestampMillis;
	}
	
	public WifiInfo getConnectedWifiInfo() {
		return this.connectedWifiInfo;
	}
	
	public List<ScanResult> getScanResults() {
		return new ArrayList<ScanResult>(this.scanResults);
	}
	
	@Override
	public String toString() {
		
    	StringBuilder sb = new StringBuilder(WifiContext.class.getSimpleName());
    	sb.append("[");
    	sb.append("time=");
    	sb.append(this.timestampMillis);
    	sb.append(",");
    	sb.append("connected=");
    	// The builder rejects a null connected info, so this dereference always has an object to
    	// act on.
    	sb.append(this.connectedWifiInfo.toString());
    	sb.append(",");
    	sb.append("#APs=");
    	sb.append(this.scanResults.size());
    	sb.append("]");
    	
    	return sb.toString();
	}

    public static class Builder {
    	
    	private final long timestampMillis;
    	private final WifiInfo connectedWifiInfo;
    	private final List<ScanResult> scanResults;

    	/**
    	 * Rejects a negative time, a null connected info or a null list with
    	 * IllegalArgumentException; a time of exactly 0 is accepted.
    	 */
    	public Builder(final long time,
    			final WifiInfo connectedApWifiInfo, 
    			final List<ScanResult> scanResultList) {
    		
    		if (time < 0L) {
    			throw new IllegalArgumentException("time cannot be < 0");
    		}
    		
    		if (null == connectedApWifiInfo) {
    			throw new IllegalArgumentException("connectedApWifiInfo cannot be null.");
    		}
    		
    		if (null == scanResultList) {
    			throw new IllegalArgumentException("scanResultList cannot be null.");
    		}
    		
    		this.timestampMillis = time;
    		this.connectedWifiInfo = connectedApWifiInfo;
    		// Copied here so later changes to the caller's list do not alter the built context.
    		this.scanResults = new ArrayList<ScanResult>(scanResultList);
    	}
    	
    	public WifiContext build() {
    		
    		return new WifiContext(this);
    	}
    }

}
