/*
 * Stand-in for the kit loader of the crash-reporting service (not rebuilt): with() starts nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static void with(Context context, Crashlytics... kits) {
    }
}
