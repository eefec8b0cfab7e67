// Stand-in for the Smartech SDK's com.pritanor.android.network.SMTEnumHttpMethodType.
package com.pritanor.android.network;

public enum SMTEnumHttpMethodType {
    POST
}
