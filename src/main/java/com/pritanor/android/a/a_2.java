/*
 * Handles test-device enrolment. A deep link with host smartech_sdk_td is accepted when it has a
 * non-empty auth key and an app id equal to the one the info provider reports; a POST then asks to
 * add the device. This class is its own response listener, so a successful reply sets the
 * isThisDeviceTestDevice preference to 1. Separately, a(JSONArray) sets that preference from
 * whether the device unique id is in the stored "guids" list, then applies or clears test
 * campaigns from the supplied JSON. The context is held weakly and fetched on each use.
 */
package com.pritanor.android.a;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pritanor.android.Smartech;
import com.pritanor.android.e.d_2;
import com.pritanor.android.e.g_2;
import com.pritanor.android.event.SMTEventCommonDataDump;
import com.pritanor.android.j.f_2;
import com.pritanor.android.logger.SMTLogger;
import com.pritanor.android.network.SMTEnumHttpMethodType;
import com.pritanor.android.network.SMTNetworkManager;
import com.pritanor.android.network.SMTRequestQueue;
import com.pritanor.android.network.SMTResponseListener;
import com.pritanor.android.network.models.SMTRequest;
import com.pritanor.android.network.models.SMTResponse;
import com.pritanor.android.preference.SMTGUIDPreferenceHelper;
import com.pritanor.android.preference.SMTPreferenceHelper;
import com.pritanor.android.utility.SMTCommonUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class a_2 implements SMTResponseListener {

  private final String tag;

  /**
   * Most methods call get() and skip their work when it returns null. isValidAuthKeyAndAppId
   * passes the reference on without checking it.
   */
  private final WeakReference<Context> contextRef;

  public a_2(WeakReference<Context> context) {
    contextRef = context;
    tag = a_2.class.getSimpleName();
  }

  /**
   * Checks whether this device is a test device or not.
   */
  public final void a(JSONArray jsonArray) {
    try {

      Context context = contextRef.get();
      if (context != null) {

        // On each call the flag is recomputed from the stored guid list, not from jsonArray, and
        // written as 1 or 0 before campaigns are handled.
        if (a()) {
          SMTPreferenceHelper.Companion.getAppPreferenceInstance(context, null)
            .setInt("isThisDeviceTestDevice", 1);
          SMTLogger.INSTANCE.v(tag, "This is a test device");
          com.pritanor.android.j.j_2.a.b("This is a test device");

          // if json array is empty then don't proceed with a further step
          applyTestInApps(jsonArray);
        } else {
          SMTPreferenceHelper.Companion.getAppPreferenceInstance(context, null)
            .setInt("isThisDeviceTestDevice", 0);

          clearTestCampaign();
        }
      }
    } catch (Throwable t) {
      // Any failure here is printed and swallowed, so the caller never sees an exception.
      t.printStackTrace();
    }
  }

  private final void clearTestCampaign() {
    Context context = contextRef.get();
    if (context != null) {
      com.pritanor.android.b.b_2.b.b(new WeakReference<>(context.getApplicationContext())).c("-1");
    }
  }

  /**
   * Sends the request that adds this device as a test device.
   * Nothing is sent without a positive client id.
   */
  public final void b(String authKey, int tdSrc, int cid) throws JSONException {

    if (cid > 0) {
      // The request is a POST to the base URL and endpoint, carrying the one-element array from
      // buildParams. This object is the listener, so the reply comes back through
      // onResponseSuccess or onResponseFailure.
      SMTRequest.Builder smtRequest = new SMTRequest.Builder()
        .setHttpMethod(SMTEnumHttpMethodType.POST)
        .setBaseUrl(addTestDeviceBaseUrl())
        .setEndPoint(addTestDeviceEndPoint())
        .setParams(buildParams(authKey, tdSrc, cid))
        .setApiId(SMTRequest.SMTApiTypeID.ADD_TO_TEST_DEVICE)
        .setResponseListener(this);

      SMTNetworkManager.Companion.getInstance(SMTRequestQueue.Companion.getInstance())
        .processRequest(smtRequest.build());
    } else {
      SMTLogger.INSTANCE.e(tag, "client id missing on appinit json");
      com.pritanor.android.j.j_2.a.a("client id missing on appinit json");
    }
  }

  @Override
  public void onResponseSuccess(SMTResponse response) {
    try {
      SMTLogger.INSTANCE.v(tag, "Add Test Device success :: " + response.getMessage());
      Context context = contextRef.get();
      if (context != null) {
        // Only the flag is set here; the stored guids list is not updated. A later a(JSONArray)
        // call therefore recomputes the flag from that list and may write 0.
        SMTPreferenceHelper.Companion.getAppPreferenceInstance(context, null)
          .setInt("isThisDeviceTestDevice", 1);
      }
      com.pritanor.android.j.j_2.a.b(response.getMessage());
    } catch (Throwable t) {
      SMTLogger.INSTANCE.printStackTrace(t);
    }
  }

  @Override
  public void onResponseFailure(SMTResponse response) {
    try {
      SMTLogger.INSTANCE.e(tag, "Add Test Device failure :: " + response.getMessage());
      com.pritanor.android.j.j_2.a.b(response.getMessage());
    } catch (Throwable t) {
      SMTLogger.INSTANCE.printStackTrace(t);
    }
  }

  private final void applyTestInApps(JSONArray jsonArray) {
    try {
      // A guid list that lacks this device clears the campaign, but a null or empty array neither
      // applies nor clears anything.
      if (jsonArray != null && jsonArray.length() > 0) {

        // Only the first element is read. If it is not a JSON object, both lookups give null, the
        // guid check returns false and the test campaign is cleared.
        JSONObject testJSONObject = jsonArray.optJSONObject(0);
        JSONArray guidJsonArray = testJSONObject != null ? testJSONObject.optJSONArray("guids") : null;
        Smartech.Companion smartech = Smartech.Companion;

        // This check uses the guids inside the supplied campaign JSON, not the stored list that
        // a() checks.
        if (a(smartech.getInstance(contextRef).getDeviceUniqueId(), guidJsonArray)) {
          g_2 testDeviceParser = new g_2();
          ArrayList<com.pritanor.android.f.b_2> eventList = testDeviceParser.d(testJSONObject);
          com.pritanor.android.b.b_2.b.b(contextRef).a(eventList);

          // an in-app of type 21 raises event 21 when no system in-app events are queued
          if (eventList.size() > 0
            && Integer.parseInt(eventList.get(0).p().b().a()) == 21
            && smartech.getInstance(contextRef).getSystemInAppEventList$smartech_prodRelease().size() == 0) {
            HashMap<String, Object> eventData = new HashMap<>();
            eventData.put("eventId", 21);
            d_2.f.b().a(eventData);
          }
        } else {
          clearTestCampaign();
        }
      }
    } catch (Throwable t) {
      SMTLogger.INSTANCE.printStackTrace(t);
    }
  }

  /**
   * Returns whether the device unique id is among the test device guids kept in preferences
   */
  public final boolean a() {
    try {
      Context context = contextRef.get();
      if (context != null) {
        // If the stored value is not JSON array text, the JSONArray constructor throws, the
        // message is logged and false is returned. Example: stored ["a1","b2"] with device id "b2"
        // gives true.
        String testDeviceKey = SMTPreferenceHelper.Companion.getAppPreferenceInstance(context, null)
          .getString("guids");
        JSONArray guidJsonArray = new JSONArray(testDeviceKey);
        return a(Smartech.Companion.getInstance(contextRef).getDeviceUniqueId(), guidJsonArray);
      }
    } catch (Throwable t) {
      SMTLogger.INSTANCE.e(tag, String.valueOf(t.getMessage()));
    }
    return false;
  }

  /**
   * Get Basic Params that to be send in API.
   * @param authKey : Authentication Key
   * @param tdSrc : Test Device source
   * @param cid : Client id
   *
   * Params -:
   *  1. appId
   *  2. authKey
   *  3. tdSrc
   *  4. cid
   *  5. guid
   *  6. oldGuid
   *  7. osName
   *  8. osVersion
   *  9. appVersion
   *  10. sdkVersion
   *  11. deviceMake
   *  12. deviceModel
   *
   * Missing info values are sent as "NA".
   */

  private final JSONArray buildParams(String authKey, int tdSrc, int cid) {
    Map<String, Object> hashMap = new HashMap<>();
    JSONArray jsonArray = new JSONArray();

    // The provider is fetched once, but b() and c() are called again for each field, and a null
    // anywhere in a chain gives "NA". Example: c() returning null makes osVersion, deviceMake and
    // deviceModel all "NA".
    f_2 infoProvider = f_2.e.b(contextRef);

    Context context = contextRef.get();
    // With a cleared context nothing is added, and the result is an array holding one empty
    // object, [{}].
    if (context != null) {
      SMTPreferenceHelper.Companion smartechPref = SMTPreferenceHelper.Companion;
      hashMap.put("appId", smartechPref.getAppPreferenceInstance(context, null).getString("app_id"));
      hashMap.put("authKey", authKey);
      hashMap.put("tdSrc", tdSrc);
      hashMap.put("cid", cid);
      // guid comes from a separate GUID preference store. Both guid and oldGuid default to "",
      // while appId is read with no default.
      hashMap.put("guid",
        SMTGUIDPreferenceHelper.Companion.getAppPreferenceInstance(context, null).getString("smt_guid", ""));
      hashMap.put("oldGuid", smartechPref.getAppPreferenceInstance(context, null).getString("oldGuid", ""));

      hashMap.put("osName", "android");

      com.pritanor.android.j.c_2 osInfo = infoProvider.c();
      String osVersion = osInfo != null ? osInfo.q() : null;
      hashMap.put("osVersion", osVersion != null ? osVersion : "NA");

      com.pritanor.android.j.a_2 appInfo = infoProvider.b();
      String appVersion = appInfo != null ? appInfo.c() : null;
      hashMap.put("appVersion", appVersion != null ? appVersion : "NA");

      com.pritanor.android.j.a_2 sdkInfo = infoProvider.b();
      String sdkVersion = sdkInfo != null ? sdkInfo.f() : null;
      hashMap.put("sdkVersion", sdkVersion != null ? sdkVersion : "NA");

      com.pritanor.android.j.c_2 makeInfo = infoProvider.c();
      String deviceMake = makeInfo != null ? makeInfo.e() : null;
      hashMap.put("deviceMake", deviceMake != null ? deviceMake : "NA");

      com.pritanor.android.j.c_2 modelInfo = infoProvider.c();
      String deviceModel = modelInfo != null ? modelInfo.f() : null;
      hashMap.put("deviceModel", deviceModel != null ? deviceModel : "NA");
    }

    jsonArray.put(new JSONObject(hashMap));
    return jsonArray;
  }

  /**
   * Authenticates the auth key & App id
   *
   * Checks whether auth key & app id is empty or not
   *
   * Also checks whether app id is correct or not with the current app id
   */

  private final boolean isValidAuthKeyAndAppId(String authKey, String appId) {
    String errorMsg;
    if (authKey != null && authKey.length() > 0) {

      CharSequence appIdData = null;
      com.pritanor.android.j.a_2 appInfo = f_2.e.b(contextRef).b();
      if (appInfo != null) {
        com.pritanor.android.j.g_2 appIdInfo = appInfo.d();
        if (appIdInfo != null) {
          appIdData = appIdInfo.b();
        }
      }
      // A null app id from the provider becomes "", and the length check then rejects every link.
      // Example: a link appId of "p9" passes only if the provider also reports "p9".
      if (appIdData == null) {
        appIdData = "";
      }

      if (appId != null && appId.length() > 0 && appIdData.length() > 0 && appId.equals(appIdData)) {
        return true;
      }
      errorMsg = "appId is either empty or not valid";
    } else {
      errorMsg = "auth key is empty";
    }

    // Both failure cases send their message through j_2 and the logger, then return false.
    com.pritanor.android.j.j_2.a.a(errorMsg);
    SMTLogger.INSTANCE.e(tag, errorMsg);
    return false;
  }

  /**
   * Handles the deeplink if deeplink is having valid intent
   */

  public final boolean a(Intent intent) {
    try {
      Uri intentData = intent != null ? intent.getData() : null;
      String data = intentData != null ? intentData.toString() : null;

      if (data != null) {

        SMTLogger.INSTANCE.v(tag, "Smartech deeplink data:: " + data);

        Uri uri = Uri.parse(data);
        String host = uri.getHost();
        SMTLogger.INSTANCE.v(tag, "Smartech deeplinkhost: " + host);

        // Only this host is handled. A link with host smartech_sdk_td and query authKey=k&appId=p9
        // reaches validation; any other host returns false.
        if ("smartech_sdk_td".equals(host)) {

          String authKey = uri.getQueryParameter("authKey");
          String osName = uri.getQueryParameter("osName");
          String appId = uri.getQueryParameter("appId");
          // The auth key value is never logged: it shows as **** when present and null when
          // absent. osName is read only for this log line.
          SMTLogger.INSTANCE.v(
            tag,
            "authkey=" + (authKey != null ? "****" : null) + " - osName=" + osName + " - appId=" + appId
          );

          if (isValidAuthKeyAndAppId(authKey, appId)) {
            // authentication success here call api
            SMTLogger.INSTANCE.internal(tag, "data valid, making api call..");

            Context context = contextRef.get();
            if (context != null) {
              // Deep-link enrolment always sends tdSrc 1, with the client id taken from the shared
              // utility. b sends nothing when that id is not positive.
              b(authKey, 1, SMTCommonUtility.INSTANCE.getClientId$smartech_prodRelease(context));
            }
            // True is returned once validation passes, even when the context was cleared and no
            // request was made.
            return true;
          }
        }
      }
    } catch (Throwable e) {
      SMTLogger.INSTANCE.printStackTrace(e);
    }
    return false;
  }

  /**
   *  Builds End point of add test device,
   *  with the common URL parameters when a context is available
   *  @return endPoint
   */
  private final String addTestDeviceEndPoint() {
    try {
      Context context = contextRef.get();

      if (context != null) {
        // The common URL parameters are appended after "?". If building them throws, the bare path
        // without a query is returned.
        return "v3/test_device/add?" + new SMTEventCommonDataDump(context).getURLParameters();
      }
    } catch (Throwable t) {
      SMTLogger.INSTANCE.printStackTrace(t);
    }
    return "v3/test_device/add";
  }

  /**
   * Gets the add test device base url from preference storage
   */

  private final String addTestDeviceBaseUrl() {
    Context context = contextRef.get();
    if (context != null) {
      return SMTPreferenceHelper.Companion.getAppPreferenceInstance(
        context.getApplicationContext(),
        null
      ).getString("SMT_BASE_URL_ADD_TEST_DEVICE");
    }
    return "";
  }

  /**
   * This is a linear scan with equals on each element. A numeric entry never matches a String id,
   * and a null array gives false. Example: ["a1","b2"] with "b2" matches at index 1.
   */
  public final boolean a(String deviceGuid, JSONArray guidJsonArray) throws JSONException {
    if (guidJsonArray != null) {
      int length = guidJsonArray.length();
      for (int i = 0; i < length; i++) {
        if (guidJsonArray.get(i).equals(deviceGuid)) {
          return true;
        }
      }
    }
    return false;
  }
}
