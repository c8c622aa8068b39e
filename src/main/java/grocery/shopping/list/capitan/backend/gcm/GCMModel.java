/*
 * Copies one GCM push bundle into typed public fields. Strings are read directly, the three
 * integers and two flags are parsed with Gson, and type and action become Event enums.
 */
package grocery.shopping.list.capitan.backend.gcm;

import android.os.Bundle;

import grocery.shopping.list.capitan.backend.database.model.Event;
import grocery.shopping.list.capitan.backend.json.GsonTemplate;

public class GCMModel {

    public final int notificationId;
    public final String from;

    public String entityId;
    public String title;
    public String message;
    public String sound;
    public String icon;
    public String image;
    public String messageFrom;
    public Integer argb;
    public Integer onMs;
    public Integer offMs;
    public boolean isNewData;
    public boolean visible;
    public Event.Type type;
    public Event.Action action;

    /**
     * Gives each model a new notificationId: 0, then 1, and so on. It starts again at 0 in each
     * new process.
     */
    private static int notificationCounter = 0;

    public GCMModel(String from, Bundle bundle) {
        notificationId = notificationCounter++;
        this.from = from;

        entityId = bundle.getString("entityId", null);
        title = bundle.getString("title", null);
        message = bundle.getString("message", null);
        sound = bundle.getString("sound", null);
        icon = bundle.getString("icon", null);
        image = bundle.getString("image", null);
        messageFrom = bundle.getString("messageFrom", null);

        // A missing key gives the text "null", which Gson parses to a null Integer. A value such
        // as 500 is read from its text "500" and gives 500.
        argb = GsonTemplate.gson.fromJson("" + bundle.get("argb"), Integer.class);
        onMs = GsonTemplate.gson.fromJson("" + bundle.get("onMs"), Integer.class);
        offMs = GsonTemplate.gson.fromJson("" + bundle.get("offMs"), Integer.class);

        // The flags are parsed only when their key is present. Otherwise they stay false.
        if (bundle.get("isNewData") != null) {
            isNewData = GsonTemplate.gson.fromJson("" + bundle.get("isNewData"), Boolean.class);
        }
        if (bundle.get("visible") != null) {
            visible = GsonTemplate.gson.fromJson("" + bundle.get("visible"), Boolean.class);
        }

        String strType = bundle.getString("type", null);

        if (strType != null) {
            // valueOf needs the exact constant name. Any other string throws
            // IllegalArgumentException, and the constructor then fails.
            type = Event.Type.valueOf(strType);
        }

        String strAction = bundle.getString("action", null);

        if (strAction != null) {
            action = Event.Action.valueOf(strAction);
        }
    }
}
