/*
 * Stand-in for the Crashlytics kit (com.crashlytics.android), which no package registry serves.
 * Crash reporting is an outside service: this plain stand-in is handed to Fabric.with and does
 * nothing else.
 */
package com.crashlytics.android;

public class Crashlytics {
}
