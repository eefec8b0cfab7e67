/*
 * Reports whether the app runs as an instant app. The answer is cached in static fields for one
 * application context, and the method runs under the class lock so that concurrent callers do not
 * interleave updates to the cache.
 */
package app.security;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

public abstract class InstantAppChecker {
    private static Context cachedContext;
    private static Boolean cachedInstantApp;

    public static synchronized boolean isInstantApp2(Context context) {
        Context applicationContext = context.getApplicationContext();
        // The cache is reused only for the very same application context object; any other one is
        // recomputed and replaces it.
        if (cachedContext != null && cachedInstantApp != null && cachedContext == applicationContext) {
            return cachedInstantApp;
        }
        cachedInstantApp = null;
        // From O on the package manager answers directly; earlier versions test whether the
        // runtime class can be loaded.
        if (PlatformVersion.isAtLeastO()) {
            cachedInstantApp = applicationContext.getPackageManager().isInstantApp();
        } else {
            // Before O, an instant app is recognised by the instant apps runtime on its class path
            try {
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                cachedInstantApp = Boolean.valueOf(true);
            } catch (ClassNotFoundException e) {
                cachedInstantApp = Boolean.valueOf(false);
            }
        }
        cachedContext = applicationContext;
        return cachedInstantApp;
    }
}
