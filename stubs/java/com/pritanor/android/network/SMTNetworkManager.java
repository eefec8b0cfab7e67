// Stand-in for the Smartech SDK's com.pritanor.android.network.SMTNetworkManager: queues the request,
// sends its params as a JSON body to base URL + end point on a background thread, and answers the
// request's listener on the main thread (success for HTTP 2xx with the body, failure otherwise).
package com.pritanor.android.network;

import android.os.Handler;
import android.os.Looper;

import com.pritanor.android.network.models.SMTRequest;
import com.pritanor.android.network.models.SMTResponse;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public final class SMTNetworkManager {
    public static final Companion Companion = new Companion();

    private final SMTRequestQueue queue;

    private SMTNetworkManager(SMTRequestQueue queue) {
        this.queue = queue;
    }

    public static final class Companion {
        private Companion() {
        }

        public SMTNetworkManager getInstance(SMTRequestQueue queue) {
            return new SMTNetworkManager(queue);
        }
    }

    public void processRequest(final SMTRequest request) {
        queue.add(request);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                String message;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(request.getBaseUrl() + request.getEndPoint()).openConnection();
                    connection.setRequestMethod(request.getHttpMethod().name());
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(String.valueOf(request.getParams()).getBytes(StandardCharsets.UTF_8));
                    }
                    int code = connection.getResponseCode();
                    success = code / 100 == 2;
                    InputStream in = success ? connection.getInputStream() : connection.getErrorStream();
                    Scanner body = in == null ? null : new Scanner(in, "UTF-8").useDelimiter("\\A");
                    message = body != null && body.hasNext() ? body.next() : "HTTP " + code;
                } catch (Exception e) {
                    message = String.valueOf(e.getMessage());
                }
                final boolean ok = success;
                final SMTResponse response = new SMTResponse(message);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (request.getResponseListener() == null) {
                            return;
                        }
                        if (ok) {
                            request.getResponseListener().onResponseSuccess(response);
                        } else {
                            request.getResponseListener().onResponseFailure(response);
                        }
                    }
                });
            }
        }).start();
    }
}
