/*
 * Describes the device and SDK to the server as JSON. create() gathers live values from the
 * Context, the Build fields and the PreferenceStore, sets id to -1 and attaches an ExtraInfo.
 * fromJson rebuilds an instance through the Builder, which never carries an ExtraInfo, so only
 * device-built instances emit an "extended" object from toJson. getOrCreateGuid keeps one random
 * identifier in the PreferenceStore so repeated calls return the same value.
 */
package com.ixnoria.context.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import com.ixnoria.context.internal.DeviceSync.DeviceLifecycle;

import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo {
    static final String logTag = DeviceInfo.class.getSimpleName();

    public static DeviceInfo create(Context context, DeviceLifecycle lifeCycle) {
        return new DeviceInfo(context, lifeCycle);
    }


    /**
     * The first call finds no "device_guid", generates a random UUID and stores it. Later calls
     * return the stored value instead of generating a new one. The context is only passed to the
     * check and is not used for the lookup.
     */
    public static String getOrCreateGuid(Context context) {
        Preconditions.checkNotNull(context, "context");

        PreferenceStore storage = PreferenceStore.getInstance();
        String guid = storage.getString("device_guid", null);

        if (guid == null) {
            guid = UUID.randomUUID().toString();
            storage.setString("device_guid", guid);
        }

        return guid;
    }

    /**
     * Concatenates the IMEI and the Wi-Fi MAC with no separator. Java string concatenation turns a
     * null part into the text "null".
     */
    public static String getImeiMac(Context context) {

        //IMEI
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();

        //MAC
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        String mac = wInfo.getMacAddress();

        return imei + mac;
    }

    /**
     * Optional device attributes, collected once at construction and sent under the "extended"
     * key. Each value is held as a string or null; null values are either left out of the JSON or
     * replaced by "None".
     */
    public static class ExtraInfo {
        private String googlePlay = null;
        private String timeZone = null;
        private String powerSaveMode = null;
        private String wifiEnabled = null; // "true", "false", null
        private String androidId = null;
        private String serial = null;
        private String locationPermission = null; // "granted", "not_granted", null

        @SuppressLint("NewApi")
        public ExtraInfo(Context context) {
            googlePlay = null;
            this.timeZone = getTimeZoneId();
            // isPowerSaveMode exists from API 21, so on older releases powerSaveMode stays null
            // and "psm" is left out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                this.powerSaveMode = String.valueOf( pm.isPowerSaveMode() );
            }
            boolean isWifiEnabled = WifiUtils.isWifiEnabled(context);
            this.wifiEnabled = String.valueOf( isWifiEnabled );

            this.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // Build.SERIAL exists from API 9; below that, serial stays null and is sent as "None".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                this.serial = Build.SERIAL;
            }

            // Always set to one of the two values here, so "lp" is present for every ExtraInfo
            // built by this constructor.
            if (Preconditions.hasLocationPermission(context)) {
                this.locationPermission = "granted";
            } else
                this.locationPermission = "not_granted";
        }

        /**
         * Returns the default zone's ID string, or null only if no default zone is available.
         */
        public static String getTimeZoneId() {
            TimeZone tz = TimeZone.getDefault();
            return (tz != null ? tz.getID() : null);
        }

        /**
         * gp, tz, psm, we and lp are added only when non-null, while aid and srl are always
         * present and use "None" for null. Example: a device below API 21 with Wi-Fi on gets
         * "we":"true" and no "psm".
         */
        public JSONObject toJson() throws JSONException {
            JSONObject jObj = new JSONObject();

            if (this.googlePlay != null) {
                jObj.put("gp", this.googlePlay);
            }

            if (this.timeZone != null) {
                jObj.put("tz", this.timeZone);
            }

            if (this.powerSaveMode != null) {
                jObj.put("psm", this.powerSaveMode);
            }

            if (this.wifiEnabled != null) {
                jObj.put("we", this.wifiEnabled);
            }

            if (this.androidId != null) {
                jObj.put("aid", this.androidId);
            } else {
                jObj.put("aid", "None");
            }

            if (this.serial != null) {
                jObj.put("srl", this.serial);
            } else {
                jObj.put("srl", "None");
            }

            if (this.locationPermission != null) {
                jObj.put("lp", this.locationPermission);
            }

            return jObj;
        }
    }


    /**
     * -1 for instances made from the device; fromJson stores whatever value the JSON holds.
     */
    private final long id;

    private final String guid;

    private final String make;

    private final String model;

    private final String osName;

    private final String osVersion;

    /**
     * Android package name
     */
    private final String appIdForOs;

    private final String sdkVersion;

    /**
     * Declared long here but int in the Builder and in fromJson, so values that come from JSON
     * always fit in an int.
     */
    private final long sdkConfigVersion;

    private final String mcc;

    private final String mnc;

    private final String lifeCycle;

    private final ExtraInfo extendedInfo;



    public long getId() {
        return id;
    }


    /**
     * Reads everything from the live system. lifeCycle must be non-null because toKey() is called
     * on it. The ExtraInfo is created last and queries power, Wi-Fi, ANDROID_ID and permission
     * state.
     */
    private DeviceInfo(Context context, DeviceLifecycle lifeCycle) {
        this.id = -1;

        this.guid = getOrCreateGuid(context);

        this.make = android.os.Build.MANUFACTURER;
        this.model = android.os.Build.MODEL;

        this.osName = "Android:" + UserStayFlags.unknownLabel;
        this.osVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);
        this.appIdForOs = context.getPackageName();

        //SDK Info
        this.sdkVersion = AcxSettings.getVersionName();
        // Falls back to the default config id when no active config has been stored.
        this.sdkConfigVersion = PreferenceStore.getInstance().getLong("active_config_id", LogSettings.logLevel);

        //MCC / MNC
        Configuration config = context.getResources().getConfiguration();
        // Configuration reports 0 for an undefined MCC or MNC, which is sent as the string "0".
        this.mcc = String.valueOf( config.mcc );
        this.mnc = String.valueOf( config.mnc );

        this.lifeCycle = lifeCycle.toKey();


        this.extendedInfo = new ExtraInfo(context);

    }


    /**
     * Implements helper Builder class that allows to gradually create DeviceInfo objects
     */
    public static final class Builder {

        /**
         * Builder defaults are id -1, empty strings and sdkConfigVersion 1. fromJson overwrites
         * every one of them except extendedInfo.
         */
        private long id = -1;

        private String guid = "";

        private String make = "";

        private String model = "";

        private String osName = "";

        private String osVersion = "";

        /**
         * Android package name
         */
        private String appIdForOs = "";

        private String sdkVersion = "";

        private int sdkConfigVersion = 1;

        private String mcc = "";

        private String mnc = "";

        private String lifeCycle = "";

        /**
         * No setter assigns this, so every DeviceInfo made by the Builder has null extended info,
         * and toJson leaves out "extended".
         */
        private ExtraInfo extendedInfo = null;

        public Builder() {

        }
        
        public Builder setId(long id) {
            this.id = id;
            return this;
        }

        public Builder setGuid(String guid) {
            this.guid = guid;
            return this;
        }

        public Builder setMake(String make) {
            this.make = make;
            return this;
        }

        public Builder setModel(String model) {
            this.model = model;
            return this;
        }

        public Builder setOsName(String osName) {
            this.osName = osName;
            return this;
        }

        public Builder setOsVersion(String osVersion) {
            this.osVersion = osVersion;
            return this;
        }

        public Builder setAppIdForOs(String appIdForOs) {
            this.appIdForOs = appIdForOs;
            return this;
        }

        public Builder setSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Builder setSdkConfigVersion(int sdkConfigVersion) {
            this.sdkConfigVersion = sdkConfigVersion;
            return this;
        }

        public Builder setMcc(String mcc) {
            this.mcc = mcc;
            return this;
        }

        public Builder setMnc(String mnc) {
            this.mnc = mnc;
            return this;
        }

        public Builder setLifeCycle(String lifeCycle) {
            this.lifeCycle = lifeCycle;
            return this;
        }

        public DeviceInfo build() {
            return new DeviceInfo(this);
        }

    }


    /**
     * Copies the Builder values; the int sdkConfigVersion widens to the long field.
     */
    private DeviceInfo(Builder builder) {
        this.id = builder.id;
        this.guid = builder.guid;
        this.make = builder.make;
        this.model = builder.model;
        this.osName = builder.osName;
        this.osVersion = builder.osVersion;
        this.appIdForOs = builder.appIdForOs;
        this.sdkVersion = builder.sdkVersion;
        this.sdkConfigVersion = builder.sdkConfigVersion;
        this.mcc = builder.mcc;
        this.mnc = builder.mnc;
        this.lifeCycle = builder.lifeCycle;
        this.extendedInfo = builder.extendedInfo;
    }



    /**
     * Converts DeviceInfo object into JSON object
     * @return JSON representation of device info
     */
    public JSONObject toJson() throws JSONException {
        // The twelve scalar keys are always written, even when they are empty strings. "extended"
        // is added only when extendedInfo exists.
        JSONObject jObj = new JSONObject();

        jObj.put("id", this.id);
        jObj.put("guid", guid);
        jObj.put("make", make);
        jObj.put("model", model);
        jObj.put("os_name", osName);
        jObj.put("os_version", osVersion);
        jObj.put("app_id_for_os", appIdForOs);
        jObj.put("sdk_version", sdkVersion);
        jObj.put("sdk_config_version", sdkConfigVersion);
        jObj.put("mcc", mcc);
        jObj.put("mnc", mnc);
        jObj.put("sdk_lifecycle", lifeCycle);


        // objects built from JSON carry no extended info
        JSONObject extendedJsonObj = this.extendedInfo != null ? this.extendedInfo.toJson() : null;
        if (extendedJsonObj != null) {
            jObj.put("extended", extendedJsonObj);
        }

        return jObj;
    }



    /**
     * Creates DeviceInfo object from JSON
     * @param jObj JSON object
     * @return DeviceInfo object
     * @throws JSONException
     */
    public static DeviceInfo fromJson(JSONObject jObj) throws JSONException {

        // A null object yields null. Every key except sdk_lifecycle is required and throws
        // JSONException when missing, while a missing sdk_lifecycle becomes "". Any "extended"
        // object in the JSON is ignored.
        final DeviceInfo d;
        if (jObj == null) {
            d = null;
        } else {
            long id = jObj.getLong("id");
            String guid = jObj.getString("guid");
            String make = jObj.getString("make");
            String model = jObj.getString("model");
            String osName = jObj.getString("os_name");
            String osVersion = jObj.getString("os_version");
            String appIdForOs = jObj.getString("app_id_for_os");
            String sdkVersion = jObj.getString("sdk_version");
            int sdkConfigVersion = jObj.getInt("sdk_config_version");
            String mcc = jObj.getString("mcc");
            String mnc = jObj.getString("mnc");

            String lifeCycle = jObj.optString("sdk_lifecycle");

            d = new Builder()
                    .setId(id)
                    .setGuid(guid)
                    .setMake(make)
                    .setModel(model)
                    .setOsName(osName)
                    .setOsVersion(osVersion)
                    .setAppIdForOs(appIdForOs)
                    .setSdkVersion(sdkVersion)
                    .setSdkConfigVersion(sdkConfigVersion)
                    .setMcc(mcc)
                    .setMnc(mnc)
                    .setLifeCycle(lifeCycle)
                    .build();
        }

        return d;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(DeviceInfo.class.getSimpleName());
        sb.append("[");
        sb.append("id=");
        sb.append(id);
        sb.append(",guid=");
        sb.append(this.guid);
        sb.append(",make=");
        sb.append(this.make);
        sb.append(",model=");
        sb.append(this.model);
        sb.append(",osName=");
        sb.append(this.osName);
        sb.append(",osVersion=");
        sb.append(this.osVersion);
        sb.append(",sdkVersion=");
        sb.append(this.sdkVersion);
        sb.append(",sdkConfigVersion=");
        sb.append(this.sdkConfigVersion);
        sb.append(",mcc=");
        sb.append(this.mcc);
        sb.append(",mnc=");
        sb.append(this.mnc);
        sb.append(",lifeCycle=");
        sb.append(this.lifeCycle);
        sb.append(",extended=");
        // A null extendedInfo or a JSONException from toJson leaves "extended=" with nothing after
        // it. The exception is swallowed, so this part never makes toString throw.
        if (this.extendedInfo != null) {
            try {
                final JSONObject extendedJsonObj = this.extendedInfo.toJson();
                if (extendedJsonObj != null) {
                    sb.append(extendedJsonObj.toString());
                }
            }
            catch (JSONException ex) {
            }
        }

        sb.append("]");
        return sb.toString();
    }


}
