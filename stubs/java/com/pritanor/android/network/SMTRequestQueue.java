// Stand-in for the Smartech SDK's com.pritanor.android.network.SMTRequestQueue: keeps every request
// handed to the network manager, in order (tests read getRequests()).
package com.pritanor.android.network;

import com.pritanor.android.network.models.SMTRequest;

import java.util.ArrayList;
import java.util.List;

public final class SMTRequestQueue {
    public static final Companion Companion = new Companion();
    private static final SMTRequestQueue INSTANCE = new SMTRequestQueue();

    private final List<SMTRequest> requests = new ArrayList<>();

    private SMTRequestQueue() {
    }

    public static final class Companion {
        private Companion() {
        }

        public SMTRequestQueue getInstance() {
            return INSTANCE;
        }
    }

    void add(SMTRequest request) {
        requests.add(request);
    }

    public List<SMTRequest> getRequests() {
        return requests;
    }
}
