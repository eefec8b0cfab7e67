/*
 * Checks PackageHelper and InstantAppChecker against the app's own package under Robolectric: its
 * package info, label, a granted permission, the uid match and the instant-app answers. It also
 * checks that an unknown package name fails.
 */
package app.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackageHelperTest {

    @Test
    public void answersAboutOwnPackage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageHelper helper = new PackageHelper(context);
        assertEquals("id.co.fwd.max", helper.getPackageInfo(context.getPackageName(), 0).packageName);
        assertEquals("FWD MAX", helper.getAppLabel(context.getPackageName()).toString());
        assertEquals(PackageManager.PERMISSION_GRANTED, helper.checkPackagePermission("android.permission.INTERNET", context.getPackageName()));
        // Process.myUid is the uid the test runs under, which must match the app's own package.
        assertTrue(helper.verifyPackageForUid(Process.myUid(), context.getPackageName()));
        assertFalse(helper.isCallerInstantApp());
        assertFalse(InstantAppChecker.isInstantApp2(context));
    }

    @Test(expected = PackageManager.NameNotFoundException.class)
    public void unknownPackageIsNotFound() throws Exception {
        // The lookup failure comes out as NameNotFoundException rather than a null result.
        new PackageHelper(RuntimeEnvironment.getApplication()).getAppInfo("no.such.package", 0);
    }
}
