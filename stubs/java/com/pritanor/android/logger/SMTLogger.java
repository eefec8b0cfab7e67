// Stand-in for the Smartech SDK's com.pritanor.android.logger.SMTLogger: writes to android.util.Log.
package com.pritanor.android.logger;

import android.util.Log;

public final class SMTLogger {
    public static final SMTLogger INSTANCE = new SMTLogger();

    private SMTLogger() {
    }

    public void v(String tag, String message) {
        Log.v(tag, message);
    }

    public void e(String tag, String message) {
        Log.e(tag, message);
    }

    public void internal(String tag, String message) {
        Log.d(tag, message);
    }

    public void printStackTrace(Throwable t) {
        Log.e("SMTLogger", String.valueOf(t.getMessage()), t);
    }
}
