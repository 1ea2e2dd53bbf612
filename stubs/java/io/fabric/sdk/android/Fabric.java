/*
 * Stand-in for Fabric's kit loader (io.fabric.sdk.android), which no package registry serves.
 * Crash reporting is an outside service: this plain stand-in only lets the app's calls run.
 * It keeps the kits it was handed and reports nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;
    private final Object[] kits;

    private Fabric(Object[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Object... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
        }
        return singleton;
    }
}
