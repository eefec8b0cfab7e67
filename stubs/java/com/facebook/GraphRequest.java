// Stand-in for the Facebook SDK's com.facebook.GraphRequest. Only the "me" request: it answers on the
// main thread with the fields asked for (parameter "fields") of the "me" object the token was built
// with (see AccessToken), or with a null object when there is none.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject object = answer();
                callback.onCompleted(object, new GraphResponse(object));
            }
        });
    }

    private JSONObject answer() {
        if (token == null || token.me == null) {
            return null;
        }
        String fields = parameters.getString("fields");
        if (fields == null) {
            // Without a "fields" parameter the whole stored object comes back, whereas the Graph
            // API's me gives only id and name by default.
            return token.me;
        }
        try {
            JSONObject object = new JSONObject();
            for (String field : fields.split(",")) {
                if (token.me.has(field.trim())) {
                    object.put(field.trim(), token.me.get(field.trim()));
                }
            }
            return object;
        } catch (JSONException e) {
            return null;
        }
    }
}
