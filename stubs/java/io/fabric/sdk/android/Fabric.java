// Stand-in for Fabric, the crash-reporting kits' host (not rebuilt here): the kits are taken and nothing is reported.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
