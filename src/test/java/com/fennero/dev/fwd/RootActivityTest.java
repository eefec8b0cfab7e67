/*
 * Checks that RootActivity, once set up, inflates a layout whose root, the first child of the
 * content frame, is a LinearLayout.
 */
package com.fennero.dev.fwd;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RootActivityTest {

    @Test
    public void showsItsLayout() {
        RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof LinearLayout);
    }
}
