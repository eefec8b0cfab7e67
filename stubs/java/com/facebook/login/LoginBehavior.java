// Stand-in for the Facebook SDK's com.facebook.login.LoginBehavior.
package com.facebook.login;

public enum LoginBehavior {
    /**
     * Only WEB_ONLY exists here; the SDK's enum has several more behaviors.
     */
    WEB_ONLY
}
