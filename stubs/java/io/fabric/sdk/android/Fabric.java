// Stand-in for Fabric, the crash-reporting kits' host (not rebuilt here): it only keeps the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric _instance;

    private final Object[] _kits;

    private Fabric(Object[] kits) {
        _kits = kits;
    }

    public static Fabric with(Context context, Object... kits) {
        _instance = new Fabric(kits);
        return _instance;
    }
}
