// Stand-in for the Smartech SDK's com.pritanor.android.network.SMTResponseListener.
package com.pritanor.android.network;

import com.pritanor.android.network.models.SMTResponse;

public interface SMTResponseListener {
    void onResponseSuccess(SMTResponse response);

    void onResponseFailure(SMTResponse response);
}
