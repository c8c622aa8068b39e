/*
 * Serializable place record copied from an AcxPlace. It keeps the id, name, address, coordinates
 * and the first two categories, and fills the remaining fields with fixed defaults. Equality and
 * hashing use the place id alone, so two records with the same id are equal even if their other
 * fields differ.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.api.model.AcxPlace;

import java.io.Serializable;

/**
 *  Place record built from an AcxPlace.
 */
public class PlaceRecord implements Serializable {
	private static final long serialVersionUID = 5101254806391335732L;

	protected long placeId;
	
	protected int latE6; // latitude * 1E6    
	protected int lonE6; // longitude * 1E6
	
	protected String name ;
	protected String address ;
	protected String category ;
	protected String secondCategory  ;
	protected String subCategory  ;
	protected String shortName ; 
	protected String phone ;
	protected String website ;
	protected int rating ;	 
	protected int visibility ;
	protected String source;
	/**
	 * Stays at -1 unless set; fromAcxPlace sets it to 0.
	 */
	protected int version = -1;
	
	public static PlaceRecord fromAcxPlace(AcxPlace acxPlace) {
		PlaceRecord place = new PlaceRecord();
		
		place.placeId = acxPlace.getId();
		place.name = acxPlace.getName();
		place.address = acxPlace.getAddress();
		place.latE6= acxPlace.getLatE6();    
		place.lonE6 = acxPlace.getLonE6();
		
		// getCategoryList() is dereferenced directly, so a null list throws. An empty list gives
		// empty strings for both categories, and a one-entry list gives an empty second category.
		if (acxPlace.getCategoryList().size() > 0)
		    place.category = acxPlace.getCategoryList().get(0);
		else
		    place.category = "";
		
		if (acxPlace.getCategoryList().size() > 1)
	            place.secondCategory = acxPlace.getCategoryList().get(1);
		else
	            place.secondCategory = "";
		
		place.shortName = "";
		place.phone = "";
		place.subCategory  = "";
		place.website = "";
		place.rating = 0;
		place.visibility = 1;
		place.source = "";
		place.version = 0;
		
		return place;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into an int; placeId 5 gives 31*1 + 5 = 36.
		result = prime * result + (int) (placeId ^ (placeId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance never equals a PlaceRecord with
		// the same id.
		if (getClass() != obj.getClass())
			return false;
		PlaceRecord other = (PlaceRecord) obj;
		if (placeId != other.placeId)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// The label reads AcxPlace, and only id, coordinates, name, address and category are
		// printed.
		return "AcxPlace [id=" + placeId + ", latE6=" + latE6 + ", LngE6="
				+ lonE6 + ", name=" + name + ", address=" + address
				+ ", category=" + category + "]";
	}
	
	public long getId() {
		return placeId;
	}
	
	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}
	
	public String getCategory() {
		return category;
	}

	
}
