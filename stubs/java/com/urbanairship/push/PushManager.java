// Stand-in for Urban Airship's PushManager (push service SDK, not rebuilt here): it keeps the enabled flag; no
// push arrives from any server. The actions and extra are those the app's PushReceiver is registered for.
package com.urbanairship.push;

import java.util.UUID;

public class PushManager {
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

    private static final PushManager INSTANCE = new PushManager();
    private static boolean _enabled;

    private final String _apid = UUID.randomUUID().toString();

    public static PushManager shared() {
        return INSTANCE;
    }

    public static void enablePush() {
        _enabled = true;
    }

    public static void disablePush() {
        _enabled = false;
    }

    public static boolean isPushEnabled() {
        return _enabled;
    }

    /**
     * Ignored here; the library delivers push intents to this receiver.
     */
    public void setIntentReceiver(Class<?> receiver) {
    }

    /** This install's push id, made up once a run (no push service hands one out here). */
    public String getAPID() {
        return _apid;
    }

    public void setNotificationBuilder(Object builder) {
    }
}
