// Stand-in for the Crashlytics crash-reporting kit (not rebuilt here): nothing is reported anywhere.
package com.crashlytics.android;

public class Crashlytics {
}
