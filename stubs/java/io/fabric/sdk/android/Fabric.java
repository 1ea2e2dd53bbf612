/*
 * Stand-in for Fabric's kit loader (io.fabric.sdk.android), which no package registry serves.
 * Crash reporting is an outside service: this plain stand-in only lets the app's calls run.
 * It reports nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
