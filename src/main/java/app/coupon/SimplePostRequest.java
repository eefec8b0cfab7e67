/*
 * Constructing a subclass sends the POST at once through PostHelper, with the subclass handling
 * the reply.
 */
package app.coupon;

import android.content.Context;

import java.util.Map;

public abstract class SimplePostRequest implements PostHelper.ResponseHandler {
    public SimplePostRequest(String url, Map params, Context context) {
        PostHelper.postRequest(url, params, context, this);
    }
}
