/*
 * ActiveAndroid model for the Places table holding a named point, with latitude and longitude
 * stored as nullable Double columns and all three fields exposed to Gson.
 */
package grocery.shopping.list.capitan.backend.database.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name = "Places")
public class Place extends BaseModel {

    public static final String NAME = "_Name";
    @Column(name = NAME)
    @Expose
    public String name;

    public static final String LATITUDE = "_Latitude";
    @Column(name = LATITUDE)
    @Expose
    public Double latitude;

    public static final String LONGITUDE = "_Longitude";
    @Column(name = LONGITUDE)
    @Expose
    public Double longitude;

}
