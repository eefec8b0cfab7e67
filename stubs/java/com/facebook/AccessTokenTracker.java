// Stand-in for the Facebook SDK's com.facebook.AccessTokenTracker: tracks from construction and hears
// every later change of the current AccessToken.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> TRACKING = new ArrayList<>();

    public AccessTokenTracker() {
        TRACKING.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    static void notifyAll(AccessToken oldToken, AccessToken newToken) {
        for (AccessTokenTracker tracker : new ArrayList<>(TRACKING)) {
            tracker.onCurrentAccessTokenChanged(oldToken, newToken);
        }
    }

    /** Used by LoginManager.setTestAccount so trackers of an earlier test hear nothing more. */
    public static void forgetAll() {
        TRACKING.clear();
    }
}
