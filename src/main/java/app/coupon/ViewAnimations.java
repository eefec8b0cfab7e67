/*
 * Animates a view's layout height to hide or reveal it. collapse shrinks the height from its
 * measured value to zero and marks the view GONE on the last frame. expand measures the wrapped
 * height, sets the height to zero, makes the view visible and grows it to that height, then
 * restores WRAP_CONTENT and calls the callback when the animation ends. Both use one millisecond
 * of duration per density-independent pixel moved.
 */
package app.coupon;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public abstract class ViewAnimations {

    public static void collapse(final View view) {
        final int initialHeight = view.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view becomes GONE and keeps its last set height. expand
                // resets the height to 0 before showing it again.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Duration equals the height in dp. For example, 300 px at density 2.0 gives 150 ms, and a
        // zero height gives a zero duration.
        a.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(a);
    }

    /**
     * callback must be non-null, because onFinished is called on it when the animation ends.
     */
    public static void expand(View view, final AnimationCallback callback) {
        Animation a = createExpandAnimation(view);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                callback.onFinished();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(a);
    }

    private static Animation createExpandAnimation(final View view) {
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = view.getMeasuredHeight();

        // The height is set to zero before the view is made visible, so the first frame starts
        // collapsed instead of at full size.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame returns to WRAP_CONTENT, so later content changes resize the view
                // instead of keeping the measured height.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration((int)(targetHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(a);
        return a;
    }

    public interface AnimationCallback{
        public void onFinished();
    }
}
