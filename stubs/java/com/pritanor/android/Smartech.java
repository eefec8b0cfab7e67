// Stand-in for the Smartech marketing SDK's com.pritanor.android.Smartech. Nothing is sent to
// Smartech: the one instance keeps what the app hands it (context, user identity and profile, login
// state, tracked events, queued system in-app events) in memory, where tests read it.
package com.pritanor.android;

import android.app.Application;
import android.content.Context;

import com.pritanor.android.preference.SMTGUIDPreferenceHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public final class Smartech {
    public static final Companion Companion = new Companion();
    private static final Smartech INSTANCE = new Smartech();

    private Context context;
    private String userIdentity;
    private boolean loggedIn;
    private final HashMap<String, Object> userProfile = new HashMap<>();
    private final List<String> trackedEvents = new ArrayList<>();
    private final ArrayList<HashMap<String, Object>> systemInAppEvents = new ArrayList<>();

    private Smartech() {
    }

    public static final class Companion {
        private Companion() {
        }

        public Smartech getInstance(WeakReference<Context> context) {
            Context given = context != null ? context.get() : null;
            if (given != null) {
                INSTANCE.context = given.getApplicationContext();
            }
            return INSTANCE;
        }
    }

    public static Smartech getInstance(WeakReference<Context> context) {
        return Companion.getInstance(context);
    }

    public void initializeSdk(Application application) {
        context = application;
    }

    public void trackAppInstallUpdateBySmartech() {
        trackedEvents.add("app_install_update");
    }

    public void updateUserProfile(HashMap<String, Object> profile) {
        userProfile.putAll(profile);
    }

    public void setUserIdentity(String identity) {
        userIdentity = identity;
    }

    public void login(String identity) {
        userIdentity = identity;
        loggedIn = true;
        trackedEvents.add("login");
    }

    public void logoutAndClearUserIdentity(boolean clearUserIdentity) {
        loggedIn = false;
        trackedEvents.add("logout");
        if (clearUserIdentity) {
            clearUserIdentity();
        }
    }

    public void clearUserIdentity() {
        userIdentity = null;
        userProfile.clear();
    }

    /** The device guid ("smt_guid"), made once and kept in SMTGUIDPreferenceHelper. */
    public String getDeviceUniqueId() {
        SMTGUIDPreferenceHelper guids = SMTGUIDPreferenceHelper.Companion.getAppPreferenceInstance(context, null);
        String guid = guids.getString("smt_guid", "");
        if (guid.isEmpty()) {
            guid = UUID.randomUUID().toString();
            guids.setString("smt_guid", guid);
        }
        return guid;
    }

    public ArrayList<HashMap<String, Object>> getSystemInAppEventList$smartech_prodRelease() {
        return systemInAppEvents;
    }

    // Test hooks.

    public Context getContext() {
        return context;
    }

    public String getUserIdentity() {
        return userIdentity;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public HashMap<String, Object> getUserProfile() {
        return userProfile;
    }

    public List<String> getTrackedEvents() {
        return trackedEvents;
    }
}
