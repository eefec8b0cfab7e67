// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (play-services-base,
// not in play-services-basement). There is no Play services process to reach: connecting always
// succeeds. enableAutoManage connects when the activity starts and disconnects when it stops, until
// stopAutoManage.
package com.google.android.gms.common.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    private final Context context;
    private boolean connected;
    private LifecycleEventObserver autoManager;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    /** The context the client was built with (the sign-in stand-in builds its intent from it). */
    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        // Connected at once; the real client connects asynchronously and reports through
        // callbacks, none of which exist here.
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public void clearDefaultAccountAndReconnect() {
        if (!connected) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        disconnect();
        connect();
    }

    public void stopAutoManage(@NonNull FragmentActivity activity) {
        if (autoManager != null) {
            activity.getLifecycle().removeObserver(autoManager);
            autoManager = null;
        }
    }

    public static final class Builder {
        private final GoogleApiClient client;
        private FragmentActivity managingActivity;

        public Builder(@NonNull Context context) {
            client = new GoogleApiClient(context);
        }

        /**
         * The listener is ignored in this stub; the real client calls it on an unresolvable
         * connection failure.
         */
        public Builder enableAutoManage(@NonNull FragmentActivity activity, OnConnectionFailedListener listener) {
            managingActivity = activity;
            return this;
        }

        /**
         * Ignores the api and options, which the real builder registers.
         */
        public <O> Builder addApi(@NonNull Api<O> api, @NonNull O options) {
            return this;
        }

        public GoogleApiClient build() {
            if (managingActivity != null) {
                client.autoManager = new LifecycleEventObserver() {
                    @Override
                    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                        if (event == Lifecycle.Event.ON_START) {
                            client.connect();
                        } else if (event == Lifecycle.Event.ON_STOP) {
                            client.disconnect();
                        }
                    }
                };
                managingActivity.getLifecycle().addObserver(client.autoManager);
            }
            return client;
        }
    }
}
