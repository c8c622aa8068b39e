package com.ixnoria.context.internal;

import com.ixnoria.context.api.model.AcxPlace;
import com.ixnoria.context.api.model.internal.AcxUserStayInternal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stay record built from an AcxUserStayInternal.
 *
 */
public class StayRecord implements Serializable {
	private static final long serialVersionUID = -4710445253243256520L;

	protected long stayId;
	protected long startTimeSec;
	protected long endTimeSec;

	protected long userId; 

	protected int latE6;    // latitude * 1E6
	protected int lonE6;    // longitude * 1E6

	protected PlaceRecord selectedPlace = null;
	protected ArrayList<PlaceRecord> candidatePlaces = new ArrayList<PlaceRecord>();
	
	protected int sourceType;

	protected int stayType;

	protected int confirmState;
	protected long updateTime;
	
	protected boolean wifiConnected;

	protected boolean stationary = true;
	
	public static StayRecord fromUserStay(AcxUserStayInternal userStay) {
		StayRecord stay = new StayRecord();
		
		stay.stayId = userStay.getStay().getId();
		// Milliseconds are truncated to whole seconds, so 1500 ms becomes 1 s.
		stay.startTimeSec = userStay.getStay().getStartTimeInUtcMillis()/1000;
		stay.endTimeSec = userStay.getStay().getEndTimeInUtcMillis()/1000;
		stay.userId = userStay.getDeviceId();
		
		stay.latE6 = userStay.getStay().getLatE6();
		stay.lonE6 = userStay.getStay().getLonE6();
		
		stay.stayType = userStay.getFeedback();
		stay.sourceType = userStay.getState(); 
		
		AcxPlace selectedPlace = userStay.getStay().getSelectedPlace();
		List<AcxPlace> topCandidatePlaceList = userStay.getStay().getTopCandidatePlaceList();
		
		// Without a selected place the first top candidate is used, so it also appears as
		// candidatePlaces[0].
		if (selectedPlace == null && topCandidatePlaceList != null && !topCandidatePlaceList.isEmpty()) {
			selectedPlace = topCandidatePlaceList.get(0);
		}
		
		if (selectedPlace != null) {
			stay.selectedPlace = PlaceRecord.fromAcxPlace(selectedPlace); 
		}
		else {
			stay.selectedPlace = null;
		}
		
		stay.candidatePlaces = new ArrayList<PlaceRecord>();
		
		// Like the check above, a null candidate list leaves the candidates empty.
		if (topCandidatePlaceList != null) {
			for (AcxPlace place : topCandidatePlaceList) {
				stay.candidatePlaces.add(PlaceRecord.fromAcxPlace(place));
			}
		}
		
		stay.confirmState = userStay.getConfidenceScore();
		
		stay.updateTime = userStay.getParentId();  
		
		// Must run after confirmState and stayType are set, because isConfirmed reads them.
		stay.stationary = stay.isConfirmed();			
		stay.wifiConnected = userStay.isHasWifi();
			
		return stay;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (stayId ^ (stayId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StayRecord other = (StayRecord) obj;
		if (stayId != other.stayId)
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// A stay without a selected place has no name, address or place id to show.
		if (selectedPlace != null) {
			sb.append(selectedPlace.getName()).append("\n");
			sb.append(selectedPlace.getAddress()).append("\n");
		}
		sb.append(AlUtility.formatTime(startTimeSec * 1000L)).append(" - ").append(AlUtility.formatTime(endTimeSec * 1000L)).append("\n");
		sb.append("("+latE6+","+lonE6+")\n");
		
		sb.append("[SID=" + stayId + 
				  "|PID=" + (selectedPlace != null ? selectedPlace.placeId : null) + 
				  "|WIFI=" + wifiConnected + 
				  "]").append("\n");
		
		return sb.toString();
	}
	
	/**
	 * Best place of this stay.
	 * @return the selected place if present, otherwise the first candidate place, or null if there is none.
	 */
	public PlaceRecord getBestPlace() {
		return selectedPlace != null ? selectedPlace : 
			(candidatePlaces != null && candidatePlaces.size() > 0) ? candidatePlaces.get(0) : null;
	}
	
	/**
	 * Whether this stay record has been confirmed.
	 *
	 * @return true, if is confirmed
	 */
	public boolean isConfirmed() {
		// Confirmed when confirmState is 1 or the feedback stayType lies in 1..3 inclusive.
		return confirmState == 1 || (stayType >=1 && stayType <=3);
	}

	/**
	 * Id of this stay.
	 * 
	 */
	public long getId() {
		return stayId;
	}

	/**
	 * Start time of this stay in seconds.
	 * 
	 */
	public long getStartTime() {
		return startTimeSec;
	}

	/**
	 * Latitude in microdegrees (degrees * 1E6).
	 * @return latitude * 1E6
	 */
	public int getLatE6() {
		return latE6;
	}

	/**
	 * Longitude in microdegrees (degrees * 1E6).
	 * @return longitude * 1E6
	 */
	public int getLonE6() {
		return lonE6;
	}

}
