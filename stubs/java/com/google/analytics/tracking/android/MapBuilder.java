// Stand-in for Google Analytics v3's MapBuilder (analytics service, not rebuilt here): builds the hit's fields.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> _fields = new HashMap<String, String>();

    /**
     * No &t hit type, unlike the library.
     */
    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder._fields.put("&ec", category);
        builder._fields.put("&ea", action);
        builder._fields.put("&el", label);
        if (value != null)
            builder._fields.put("&ev", value.toString());
        return builder;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(_fields);
    }
}
