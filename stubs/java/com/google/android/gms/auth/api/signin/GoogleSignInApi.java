// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInApi (reached as
// Auth.GoogleSignInApi).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GoogleSignInApi {
    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
