/*
 * Static helpers that resolve a color state list or a drawable by resource id for a given context
 * through AndroidX classes.
 */
package compat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;

public abstract class ResourceCompat {

    public static ColorStateList getColorStateList(Context context, int res_id) {
        // ContextCompat resolves the list against the context's theme.
        return androidx.core.content.ContextCompat.getColorStateList(context, res_id);
    }

    public static Drawable getDrawable(Context context, int res_id) {
        // Drawables go through ResourceManagerInternal, while color state lists use ContextCompat.
        return ResourceManagerInternal.get().getDrawable(context, res_id);
    }
}
