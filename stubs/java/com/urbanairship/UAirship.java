// Stand-in for Urban Airship's UAirship (push service SDK, not rebuilt here): take-off does nothing.
package com.urbanairship;

import android.app.Application;

public class UAirship {
    public static void takeOff(Application application, AirshipConfigOptions options) {
    }
}
