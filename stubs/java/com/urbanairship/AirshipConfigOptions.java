// Stand-in for Urban Airship's AirshipConfigOptions (push service SDK, not rebuilt here): only what the app calls.
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {
    /**
     * Ignores context; the library reads airshipconfig.properties.
     */
    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        return new AirshipConfigOptions();
    }
}
