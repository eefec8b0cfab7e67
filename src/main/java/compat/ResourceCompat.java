package compat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.p0_2;

public abstract class ResourceCompat {

    public static ColorStateList getColorStateList(Context context, int res_id) {
        return androidx.core.content.ContextCompat.getColorStateList(context, res_id);
    }

    public static Drawable getDrawable(Context context, int res_id) {
        // Drawables go through p0_2, while color state lists use ContextCompat.
        return p0_2.h().j(context, res_id);
    }
}
