// Stand-in for the Smartech SDK's com.pritanor.android.smartechpush.SmartPush. It keeps the device push
// token and the Smartech pushes it was handed in memory. A push counts as Smartech's when its payload
// holds the key "smtPayload"; any other payload is left to the app.
package com.pritanor.android.smartechpush;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class SmartPush {
    private static final SmartPush INSTANCE = new SmartPush();

    private String devicePushToken;
    private final List<String> handledPushes = new ArrayList<>();

    private SmartPush() {
    }

    public static SmartPush getInstance(WeakReference<Context> context) {
        return INSTANCE;
    }

    /** Takes the token Firebase Messaging already has for this app. */
    public void fetchAlreadyGeneratedTokenFromFCM() {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                setDevicePushToken(token);
            }
        });
    }

    public void setDevicePushToken(String token) {
        devicePushToken = token;
    }

    public boolean handlePushNotification(String payload) {
        if (payload == null || !payload.contains("smtPayload")) {
            return false;
        }
        handledPushes.add(payload);
        return true;
    }

    // Test hooks.

    public String getDevicePushToken() {
        return devicePushToken;
    }

    public List<String> getHandledPushes() {
        return handledPushes;
    }
}
