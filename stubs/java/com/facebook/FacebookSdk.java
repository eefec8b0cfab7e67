// Stand-in for the Facebook SDK's com.facebook.FacebookSdk. The real SDK initializes itself with the
// application when the app starts; the stand-in takes the running application.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The SDK has not been initialized", e);
        }
    }
}
