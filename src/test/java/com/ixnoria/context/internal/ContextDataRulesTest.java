/*
 * Checks two rules of the context SDK under Robolectric: one delete after a peek removes every row
 * that peek returned, whether already flushed to storage or still in memory, and a user stay with
 * no places still becomes a stay record.
 */
package com.ixnoria.context.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixnoria.context.api.model.internal.AcxUserStayInternal;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The raw-data buffer and the stay records made from the server's user stays. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContextDataRulesTest {

    /**
     * Builds a one-row location record in which only the latitude changes from call to call.
     */
    private static LocationRecord row(int latE6) {
        return new LocationRecord.Builder(new LocationRow.LocationRowBuilder(10).setLatE6(latE6).build()).build();
    }

    @Test
    public void rowsUploadedFromMemoryBesideAPartlyFilledStoredRowAreNotUploadedAgain() {
        PreferenceStore.init(RuntimeEnvironment.getApplication());
        RawDataManager.Buffer buffer = new RawDataManager.Buffer(RuntimeEnvironment.getApplication(), 3, 1, 3_600_000L);
        buffer.enqueue(row(52_000_000));
        buffer.flush();
        buffer.enqueue(row(52_125_000));

        // Two, not one: the peek returns the flushed row together with the row still held in
        // memory.
        assertEquals(2, buffer.peek().length());
        buffer.deletePeekRows();
        // Zero shows the in-memory row was deleted along with the stored one, so a later peek
        // cannot hand it out again.
        assertEquals(0, buffer.peek().length());
    }

    @Test
    public void aStayWithoutPlacesIsStillRecordedAndShown() throws Exception {
        JSONObject stay = new JSONObject().put("id", 7).put("start_time", 1_800_000_000L)
                .put("centroid_lat_e6", 52_000_000).put("centroid_lon_e6", 4_250_000);
        StayRecord record = StayRecord.fromUserStay(AcxUserStayInternal.fromJsonWithBuilder(stay));

        // The record's text is also the failure message, and its SID must be the stay's id of 7.
        assertTrue(record.toString(), record.toString().contains("SID=7"));
    }
}
