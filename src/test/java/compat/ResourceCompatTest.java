/*
 * Robolectric check that ResourceCompat resolves app resources: the drawable lookup must return
 * non-null, and the colour lookup must return a state list whose default colour equals the parsed
 * hex value.
 */
package compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import id.co.fwd.max.R;

@RunWith(RobolectricTestRunner.class)
public class ResourceCompatTest {

    @Test
    public void returnsDrawablesAndColourStateLists() {
        Context context = RuntimeEnvironment.getApplication();
        assertNotNull(ResourceCompat.getDrawable(context, R.drawable.icon_refresh));
        assertEquals(Color.parseColor("#A85A71"), ResourceCompat.getColorStateList(context, R.color.new_fwd).getDefaultColor());
    }
}
