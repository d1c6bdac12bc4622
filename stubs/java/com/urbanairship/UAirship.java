// Stand-in for Urban Airship's UAirship (push service SDK, not rebuilt here): take-off only records the app.
package com.urbanairship;

import android.app.Application;

public class UAirship {
    private static Application _application;

    public static void takeOff(Application application, AirshipConfigOptions options) {
        _application = application;
    }
}
