/*
 * Device table model tied to a User, recording the device name, OS, OS version, token and ixnoria
 * id.
 */
package grocery.shopping.list.capitan.backend.database.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;

@Table(name = "Devices")
public class Device extends BaseModel {
    public static final String USER = "_User";
    public static final String NAME = "_DeviceName";
    public static final String OS = "_OS";
    public static final String OS_VERSION = "_osVersion";
    public static final String IXNORIA_ID = "_IxnoriaId";
    public static final String TOKEN = "_Token";

    @Column(name = USER)
    public User user;

    @Expose
    @Column(name = NAME)
    public String name;

    @Expose
    @Column(name = OS)
    public String os;

    @Expose
    @Column(name = OS_VERSION)
    public int osVersion;

    @Expose
    @Column(name = IXNORIA_ID)
    public String ixnoriaUid;

    @Expose
    @Column(name = TOKEN)
    public String token;

    /**
     * Looks up a device by _id and returns null when no row matches.
     */
    public static Device load(String uid) {
        return new Select().from(Device.class).where(BaseModel.ID + "=?", uid).executeSingle();
    }
}
