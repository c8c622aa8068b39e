/*
 * Builds an AcxPlaceStatistics from one JSON object by reading its place, last stay and visit
 * count and passing them to the builder.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.api.model.AcxPlace;
import com.ixnoria.context.api.model.AcxPlaceStatistics;
import com.ixnoria.context.api.model.AcxUserStay;
import com.ixnoria.context.api.model.internal.AcxPlaceInternal;
import com.ixnoria.context.api.model.internal.AcxUserStayInternal;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkPlaceStatisticsParser {
	
	public static AcxPlaceStatistics parse(JSONObject jObj) throws JSONException{
        // getJSONObject and getInt throw JSONException when a key is missing or has the wrong
        // type, so all three of "place", "last_stay" and "visitcount" are required.
        JSONObject placeJObj = jObj.getJSONObject("place");
        JSONObject lastUserStayJObj = jObj.getJSONObject("last_stay");
        int userStayCount = jObj.getInt("visitcount");
        
        AcxPlace place = AcxPlaceInternal.fromJson(placeJObj);
        AcxUserStay lastUserStay = AcxUserStayInternal.fromJson(lastUserStayJObj);
        return new AcxPlaceStatistics.Builder()
                                        .place(place)
                                        .userStayCount(userStayCount)
                                        .lastUserStay(lastUserStay)
                                        .build();
}
}
