/*
 * Scrolls a NestedScrollView down to a child view's bottom edge, deferred by post so it runs later
 * on the UI thread.
 */
package app.coupon;

import android.view.View;

import androidx.core.widget.NestedScrollView;

public abstract class ScrollUtils {

    public static void scrollToBottom(final NestedScrollView scrollView, final View view) {
        scrollView.post(new Runnable() {
            @Override
            public void run() {

                scrollView.scrollTo(500, view.getBottom());
            }
        });
    }
}
