// Stand-in for Google Sign-In's com.google.android.gms.auth.api.Auth (play-services-auth). There is no
// Google account on the device: the sign-in screen answers "cancelled" (status 12501,
// SIGN_IN_CANCELLED) until a test calls Auth.setTestAccount(account); from then on the result that
// comes back to onActivityResult is a success carrying that account.
// Under Robolectric the started sign-in intent stays pending: a test hands the result back, e.g.
// shadowOf(activity).receiveResult(startedIntent, Activity.RESULT_OK, new Intent()).
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class Auth {
    private static final int SIGN_IN_CANCELLED = 12501;
    private static GoogleSignInAccount testAccount;

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setClassName(client.getContext(),
                    "com.google.android.gms.auth.api.signin.internal.SignInHubActivity");
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            // Only a null intent is checked. The intent's extras are ignored and the test account
            // alone picks success or cancel, whereas the SDK reads both from the intent.
            if (data == null) {
                return null;
            }
            if (testAccount == null) {
                return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
            }
            return new GoogleSignInResult(testAccount, Status.RESULT_SUCCESS);
        }
    };

    private Auth() {
    }

    /** Test hook: the account that signs in from now on; null makes the user cancel again. */
    public static void setTestAccount(GoogleSignInAccount account) {
        testAccount = account;
    }
}
