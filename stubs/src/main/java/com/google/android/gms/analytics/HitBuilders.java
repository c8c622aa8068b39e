// Stand-in for Google Analytics hit builders (analytics service, not rebuilt): build plain maps of the hit fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    private static class Builder<T extends Builder<T>> {
        /**
         * Fields use plain keys such as "type" and "category" in this stub; the Google Analytics
         * builders use hit parameter keys such as "&t" and "&ec".
         */
        final Map<String, String> hit = new HashMap<>();

        @SuppressWarnings("unchecked")
        T put(String key, String value) {
            hit.put(key, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    public static class ScreenViewBuilder extends Builder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            put("type", "screenview");
        }
    }

    public static class EventBuilder extends Builder<EventBuilder> {
        public EventBuilder(String category, String action) {
            put("type", "event").put("category", category).put("action", action);
        }

        public EventBuilder setLabel(String label) {
            return put("label", label);
        }
    }

    public static class ExceptionBuilder extends Builder<ExceptionBuilder> {
        public ExceptionBuilder() {
            put("type", "exception");
        }

        public ExceptionBuilder setDescription(String description) {
            return put("description", description);
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            return put("fatal", String.valueOf(fatal));
        }
    }
}
