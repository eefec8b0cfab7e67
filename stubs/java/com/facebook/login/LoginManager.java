// Stand-in for the Facebook SDK's com.facebook.login.LoginManager. There is no Facebook app or web
// login to show: a login finishes at once, answering the registered callback with onCancel until a
// test calls LoginManager.setTestAccount(token); from then on with onSuccess, after making that
// token the current AccessToken (AccessTokenTrackers hear of it).
package com.facebook.login;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static AccessToken testAccount;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Test hook: the account that signs in from now on (null: the user cancels). It also clears the
     * login state of earlier tests: current token, trackers and registered callback.
     */
    public static void setTestAccount(AccessToken account) {
        testAccount = account;
        AccessTokenTracker.forgetAll();
        AccessToken.setCurrentAccessToken(null);
        INSTANCE.callback = null;
    }

    /**
     * The manager is ignored: the SDK registers the callback with it and answers through
     * onActivityResult, while here logIn answers directly.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * The fragment and permissions go unused, and no login screen starts.
     */
    public void logIn(Fragment fragment, Collection<String> permissions) {
        AccessToken account = testAccount;
        if (account != null) {
            AccessToken.setCurrentAccessToken(account);
        }
        if (callback != null) {
            if (account == null) {
                callback.onCancel();
            } else {
                callback.onSuccess(new LoginResult(account));
            }
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
