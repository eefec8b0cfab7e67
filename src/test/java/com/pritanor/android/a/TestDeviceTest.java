/*
 * Robolectric tests for a_2, driven by deep-link intents and stored preferences. setUp gives each
 * test a fresh a_2 and stores app_id "app-42". It also empties the shared request queue, so each
 * test reads only the requests it enqueued itself. The tests check which links enqueue an
 * add-to-test-device request with the expected endpoint and parameters, and which return false or
 * enqueue nothing. They then check how a stored guids list decides the isThisDeviceTestDevice
 * flag.
 */
package com.pritanor.android.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pritanor.android.Smartech;
import com.pritanor.android.network.SMTRequestQueue;
import com.pritanor.android.network.models.SMTRequest;
import com.pritanor.android.preference.SMTPreferenceHelper;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TestDeviceTest {

    private Context context;
    private a_2 handler;
    private SMTPreferenceHelper prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        handler = new a_2(new WeakReference<>(context));
        prefs = SMTPreferenceHelper.Companion.getAppPreferenceInstance(context, null);
        prefs.setString("app_id", "app-42");
        // The queue is a singleton that outlives a single test. Without this clear, get(0) could
        // read an earlier test's request and the empty-queue check could fail.
        SMTRequestQueue.Companion.getInstance().getRequests().clear();
    }

    private static Intent link(String query) {
        // Every link built here shares one scheme and host, so only the query varies. The
        // different-host case builds its own Intent.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("smartech://smartech_sdk_td?" + query));
    }

    @Test
    public void validDeepLinkSendsAddTestDeviceRequest() throws Exception {
        // The stored cid 7 must appear in the request parameters as cid, next to tdSrc 1 and the
        // three query values.
        prefs.setInt("cid", 7);
        assertTrue(handler.a(link("authKey=secret&appId=app-42&osName=android")));
        SMTRequest request = SMTRequestQueue.Companion.getInstance().getRequests().get(0);
        assertEquals(SMTRequest.SMTApiTypeID.ADD_TO_TEST_DEVICE, request.getApiId());
        assertTrue(request.getEndPoint().startsWith("v3/test_device/add"));
        JSONObject params = request.getParams().getJSONObject(0);
        assertEquals("secret", params.getString("authKey"));
        assertEquals(1, params.getInt("tdSrc"));
        assertEquals(7, params.getInt("cid"));
        assertEquals("app-42", params.getString("appId"));
        assertEquals("android", params.getString("osName"));
    }

    @Test
    public void invalidLinksAndMissingClientIdSendNothing() throws Exception {
        // appId "other" does not match the stored "app-42", so false is expected. The next two
        // cases drop authKey and change the host instead.
        assertFalse(handler.a(link("authKey=secret&appId=other")));
        assertFalse(handler.a(link("appId=app-42")));
        assertFalse(handler.a(new Intent(Intent.ACTION_VIEW, Uri.parse("smartech://elsewhere?authKey=k&appId=app-42"))));
        // A matching link still returns true, but this test stores no cid, so the queue must stay
        // empty.
        assertTrue(handler.a(link("authKey=secret&appId=app-42")));
        assertTrue(SMTRequestQueue.Companion.getInstance().getRequests().isEmpty());
    }

    @Test
    public void deviceMatchesOnlyWhenItsGuidIsListed() throws Exception {
        String guid = Smartech.Companion.getInstance(new WeakReference<>(context)).getDeviceUniqueId();
        // With no guids stored yet, the call without arguments must report false.
        assertFalse(handler.a());
        prefs.setString("guids", new JSONArray().put("someone-else").toString());
        handler.a(new JSONArray());
        // guids lists only another id, so the flag is stored as 0.
        assertEquals(0, prefs.getInt("isThisDeviceTestDevice"));

        prefs.setString("guids", new JSONArray().put("someone-else").put(guid).toString());
        assertTrue(handler.a());
        handler.a(new JSONArray());
        assertEquals(1, prefs.getInt("isThisDeviceTestDevice"));
        // An upper-cased id checked against a list holding only the id with an extra suffix must
        // not count as listed.
        assertFalse(handler.a(guid.toUpperCase(), new JSONArray().put(guid + "x")));
    }
}
