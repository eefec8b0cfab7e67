/*
 * Shared error and message callbacks that ContactCallback, FeedbackCallback and LocatorCallback
 * extend.
 */
package app.coupon;

public interface ResultCallback {
    public void onError(String message);
    public void onMessage(String message);

}
