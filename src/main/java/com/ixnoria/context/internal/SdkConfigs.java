/*
 * Holds the SDK configuration in force: a default built from LogSettings and an active one that is
 * loaded from PreferenceStore, passed in, or the default itself. The no-arg constructor reads the
 * stored id and JSON text. toJson writes both configs under "default" and "active", while fromJson
 * rebuilds only from "active" and lets the field initializer recreate the default.
 */
package com.ixnoria.context.internal;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkConfigs {
    /**
     * Field initializers run before either constructor body, so the no-arg constructor can fall
     * back to this value.
     */
    private final SdkConfig defaultConfig = createDefaultConfig();
    private final SdkConfig activeConfig;
    
    public SdkConfigs() throws JSONException {
        long activeConfigId = PreferenceStore.getInstance().getLong("active_config_id", -1);
        // Only positive ids count as stored; the -1 fallback and 0 both select the default.
        if (activeConfigId > 0) {
            // Parsed by the String constructor of SdkConfig, which throws JSONException out of
            // this constructor when the stored text isn't a JSON object.
            String activeConfig = PreferenceStore.getInstance().getString("active_config", "");
            this.activeConfig = new SdkConfig(activeConfigId, activeConfig);
        } else {
            this.activeConfig = this.defaultConfig;
        }
    }
    
    private SdkConfig createDefaultConfig() throws JSONException {
        return new SdkConfig(LogSettings.logLevel, LogSettings.emptyJson);
    }
    
    public SdkConfigs(SdkConfig activeSdkConfig) throws JSONException {
        this.activeConfig = activeSdkConfig;
    }

    public SdkConfig getActiveConfig() { 
        return activeConfig; 
    }
    
    public JSONObject toJson() throws JSONException {        
        final JSONObject jObj = new JSONObject();
        jObj.put("default", this.defaultConfig.toJson());   
        jObj.put("active", this.activeConfig.toJson());
        return jObj;
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(SdkConfigs.class.getSimpleName());
        sb.append("[");
        sb.append("default=");
        if (this.defaultConfig == null) {
            sb.append("null");
        } else {        
            sb.append(this.defaultConfig.toString());
        }
        sb.append("active=");
        if (this.activeConfig == null) {
            sb.append("null");
        } else {        
            sb.append(this.activeConfig.toString());
        }         
        sb.append("]");
        return sb.toString();
    }
    
    public static SdkConfigs fromJson(JSONObject jObj) throws JSONException {
        final JSONObject activeJObj = jObj.optJSONObject("active");
        if (activeJObj == null) {
            // A missing or non-object "active" entry gives null rather than an exception, so
            // callers must check.
            return null;
        } else {
            return new SdkConfigs(SdkConfig.fromJson(activeJObj));
        }
    }
    
    public static class SdkConfig {    
        public long configId;
        public JSONObject config;

        public SdkConfig(long id, String config) throws JSONException {
            Preconditions.checkNotNull(config, "config");
            this.configId = id;
            // This form parses the text into a new JSONObject; the JSONObject form below keeps the
            // given object itself.
            this.config = new JSONObject(config);
        }
        
        public SdkConfig(long id, JSONObject config) {
            Preconditions.checkNotNull(config, "config");
            this.configId = id;
            this.config = config;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "SdkConfig [id=%d config=%s]", configId, config.toString());
        }

        /**
         * Writes only the id; the config object is not included.
         */
        public JSONObject toJson() throws JSONException {        
            final JSONObject jObj = new JSONObject();
            jObj.put("id", this.configId);        
            return jObj;
        }
        
        public static SdkConfig fromJson(JSONObject jObj) throws JSONException {
            // Both "id" and "config" must be present, else JSONException.
            return new SdkConfig(jObj.getLong("id"), jObj.getJSONObject("config"));
        }        
    }
}
