// Stand-in for the Crashlytics kit: there is no crash reporting service here, so it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
