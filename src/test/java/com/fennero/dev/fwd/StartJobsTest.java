/*
 * Covers the first launch of MainActivity: the auth screen, push setup, the terms dialog and the
 * permission prompt. Terms are not saved beforehand, so the dialog always shows. answerTerms finds
 * the terms WebView's JavaScript bridge and calls its termandcondi method by reflection, as the
 * page would. Each test then checks the saved terms flag and whether the activity finishes.
 */
package com.fennero.dev.fwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import android.app.AlertDialog;

import app.coupon.PrefsHelper;
import app.fragments.AuthFragment;
import app.fragments.PushReceiver;
import app.fragments.WebTermsDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import id.co.fwd.max.R;
import testutil.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Before
    public void setUp() {
        AppHarness.server();
    }

    /**
     * The bridge is registered as "Android", and the test does not know its class, so the method
     * is found by name with one int parameter: 1 accepts, 0 declines.
     */
    private static void answerTerms(MainActivity activity, int status) throws Exception {
        WebTermsDialogFragment terms = AppHarness.waitForFragment(activity, WebTermsDialogFragment.class);
        WebView web = terms.getDialog().findViewById(R.id.webView_term_and_condition);
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        bridge.getClass().getMethod("termandcondi", int.class).invoke(bridge, status);
        // Idling lets the dialog dismissal and any finish the answer posted run before the caller
        // asserts.
        AppHarness.idle();
    }

    @Test
    public void startShowsAuthScreenAndAcceptedTermsAreSaved() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        assertNotNull(AppHarness.waitForFragment(activity, AuthFragment.class));
        // Start has already saved a push id and registered PushReceiver for the inbox-click action
        // that PushJobsTest broadcasts.
        assertFalse(PrefsHelper.getPushId(activity).isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof PushReceiver
                        && w.intentFilter.hasAction("com.smartech.EVENT_PN_INBOX_CLICK")));
        assertFalse(PrefsHelper.hasTnc(activity));

        answerTerms(activity, 1);
        assertTrue(PrefsHelper.hasTnc(activity));
        // Accepting removes only the dialog; the activity stays open.
        assertTrue(AppHarness.find(activity, WebTermsDialogFragment.class) == null);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void declinedTermsCloseTheApp() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        answerTerms(activity, 0);
        assertFalse(PrefsHelper.hasTnc(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionWarnsAndOkCloses() {
        // Only INTERNET is granted, so setup requests the other permissions with request code 48.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(48, request.requestCode);
        // A new int array is all zeros, and zero is PERMISSION_GRANTED, so only the second
        // requested permission is reported as denied.
        int[] results = new int[request.requestedPermissions.length];
        results[1] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(48, request.requestedPermissions, results);
        AppHarness.idle();
        // A denied permission stops the auth screen from showing; the warning dialog appears in
        // its place, and its OK button finishes the activity.
        assertTrue(AppHarness.find(activity, AuthFragment.class) == null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.warning_permission), AppHarness.texts(dialog.getWindow().getDecorView()).get(0));
        AppHarness.tap(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
        AppHarness.idle();
        assertTrue(activity.isFinishing());
    }
}
