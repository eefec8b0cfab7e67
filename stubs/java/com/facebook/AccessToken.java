// Stand-in for the Facebook SDK's com.facebook.AccessToken. The constructor is the stand-in's own: a
// test builds the token of the account that signs in (see LoginManager.setTestAccount), with the
// Graph "me" object that GraphRequest.newMeRequest answers for it.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    final JSONObject me;

    public AccessToken(String token, JSONObject me) {
        this.token = token;
        this.me = me;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Sets the token and tells every AccessTokenTracker, like the real SDK. */
    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = current;
        current = token;
        if (old != token) {
            AccessTokenTracker.notifyAll(old, token);
        }
    }
}
