/*
 * Starts Fabric with a Crashlytics kit for the application, which AnalyticsLogger.reportException
 * depends on.
 */
package com.lanrinex.longshot;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class CrashReporter {
    public static void initCrashlytics(Application app) {
        Fabric.with(app, new Crashlytics());
    }
}
