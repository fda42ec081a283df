package com.fennolor.lib.utility;

import android.content.Context;
import android.widget.ImageView;

/**
 * Sets images that are looked up by their drawable resource name.
 */
public class CtUtilityGraphics {

    /** Sets the drawable at once; scaleType may be null to keep the view's own. */
    public static void setImageViewImageImmediate(String drawableName, Context context, ImageView view,
            ImageView.ScaleType scaleType) {
        int resId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        if (resId == 0) {
            CtUtilityLogger.w("CtUtilityGraphics", "No drawable named " + drawableName);
            return;
        }
        if (scaleType != null) {
            view.setScaleType(scaleType);
        }
        view.setImageResource(resId);
    }

    /** Sets the drawable once the view is attached to its window (immediately if it already is). */
    public static void setImageViewImage(final String drawableName, final Context context, final ImageView view,
            final ImageView.ScaleType scaleType) {
        view.post(new Runnable() {
            public void run() {
                setImageViewImageImmediate(drawableName, context, view, scaleType);
            }
        });
    }
}
