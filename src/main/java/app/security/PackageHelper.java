/*
 * Wraps a Context to answer package and permission questions: permission checks, package and
 * application lookups, whether the binder caller is an instant app, and whether a package name
 * belongs to a UID. Each method goes straight to the Context, its PackageManager or AppOpsManager.
 * The lookup methods throw NameNotFoundException for a package that is not installed.
 */
package app.security;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;

import com.google.android.gms.common.util.PlatformVersion;

public class PackageHelper {
    protected final Context context;

    public PackageHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns PERMISSION_GRANTED or PERMISSION_DENIED. Outside a binder call it checks this
     * process, so it then reports this app's own permissions.
     */
    public int checkCallingPermission(String permission) {
        return this.context.checkCallingOrSelfPermission(permission);
    }

    /**
     * Checks the permission for the named package, not for the caller.
     */
    public int checkPackagePermission(String permission, String packageName) {
        return this.context.getPackageManager().checkPermission(permission, packageName);
    }

    public ApplicationInfo getAppInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public CharSequence getAppLabel(String packageName) throws PackageManager.NameNotFoundException {
        // Fetches the ApplicationInfo with no flags only to read its label.
        return this.context.getPackageManager().getApplicationLabel(this.context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getPackageInfo(packageName, flags);
    }

    /**
     * A caller with this app's own UID gets the cached InstantAppChecker result. Before O any
     * other caller counts as not instant. From O the caller's UID is mapped to a package name, and
     * a UID with no name gives false.
     */
    public boolean isCallerInstantApp() {
        if (Binder.getCallingUid() == Process.myUid()) {
            return InstantAppChecker.isInstantApp2(this.context);
        } else if (!PlatformVersion.isAtLeastO()) {
            return false;
        } else {
            String nameForUid = this.context.getPackageManager().getNameForUid(Binder.getCallingUid());
            return nameForUid != null && this.context.getPackageManager().isInstantApp(nameForUid);
        }
    }

    /**
     * True when packageToMatch belongs to UID uid. From KitKat on, a null AppOpsManager throws
     * NullPointerException instead of returning false. Before KitKat, a null package or an unknown
     * UID gives false.
     */
    public final boolean verifyPackageForUid(int uid, String packageToMatch) {
        boolean match = true;

        if (PlatformVersion.isAtLeastKitKat()) {
            try {
                AppOpsManager appOpsManager = (AppOpsManager) this.context.getSystemService(Context.APP_OPS_SERVICE);
                if (appOpsManager != null) {
                    // checkPackage throws SecurityException when the package does not belong to
                    // the UID, which makes match false; returning normally means it does belong.
                    appOpsManager.checkPackage(uid, packageToMatch);
                    return match;
                }
                throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
            } catch (SecurityException e) {
                match = false;
            }
        } else {
            // Before KitKat the UID's package list is scanned for an exact name match.
            String packages[] = this.context.getPackageManager().getPackagesForUid(uid);
            if (packageToMatch != null && packages != null) {
                for (int k = 0; k < packages.length; k++) {
                    if (packageToMatch.equals(packages[k])) {
                        return true;
                    }
                }
            }
            match = false;
        }
        return match;
    }
}
