/*
 * Stand-in for the Google Analytics v3 client library (com.google.analytics.tracking.android),
 * which no registry here serves. MapBuilder builds the parameter map of one hit, as the library
 * does. Only the members the app calls are here.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    /** Parameter name of the hit type. */
    private static final String HIT_TYPE = "&t";

    private final Map<String, String> map = new HashMap<String, String>();

    private MapBuilder() {
    }

    /** A screen-view hit ("appview"); the screen name comes from the tracker's Fields.SCREEN_NAME. */
    public static MapBuilder createAppView() {
        MapBuilder builder = new MapBuilder();
        builder.map.put(HIT_TYPE, "appview");
        return builder;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
