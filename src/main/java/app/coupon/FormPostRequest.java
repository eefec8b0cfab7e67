/*
 * Constructing a subclass sends the form POST at once through HashUtils.postForm, and the subclass
 * supplies both callbacks.
 */
package app.coupon;

import android.content.Context;

import java.util.Map;

public abstract class FormPostRequest implements HashUtils.ResponseListener {
    public FormPostRequest(String url, Map params, Context context) {
        HashUtils.postForm(url, params, context, this);
    }
}
