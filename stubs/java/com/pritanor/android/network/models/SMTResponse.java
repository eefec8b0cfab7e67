// Stand-in for the Smartech SDK's com.pritanor.android.network.models.SMTResponse: the answer to an
// SMTRequest (the body, or the error message).
package com.pritanor.android.network.models;

public final class SMTResponse {
    private final String message;

    public SMTResponse(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
