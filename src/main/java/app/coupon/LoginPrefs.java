/*
 * Stores the last login's account, status, PIN status and login type as strings in the private
 * "lastlogin" preferences file.
 */
package app.coupon;

import android.content.Context;
import android.content.SharedPreferences;

public class LoginPrefs {
    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Opens the file once and keeps one editor, and each setter commits through that editor
     * synchronously.
     */
    public LoginPrefs(Context mcon) {
        context = mcon;
        prefs = context.getSharedPreferences("lastlogin", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    /**
     * Removes every key in the file, so afterwards every getter falls back to its default.
     */
    public static void clearLastLogin(Context context) {
        context.getSharedPreferences("lastlogin", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Returns the default when the key was never set or has been cleared.
     */
    public String getAccount() {
        return prefs.getString("akun","");
    }
    public String getStatus() {
        return prefs.getString("status","");
    }
    public String getStatusPin() {
        return prefs.getString("statuspin","");
    }
    public String getLoginType() {
        return prefs.getString("tipelogin","");
    }

    public void setAccount(String account) {
        prefsEditor.putString("akun", account);
        prefsEditor.commit();
    }

    public void setStatus(String status) {
        prefsEditor.putString("status", status);
        prefsEditor.commit();
    }
    public void setStatusPin(String statusPin) {
        prefsEditor.putString("statuspin", statusPin);
        prefsEditor.commit();
    }

    public void setLoginType(String loginType) {
        prefsEditor.putString("tipelogin", loginType);
        prefsEditor.commit();
    }

}
