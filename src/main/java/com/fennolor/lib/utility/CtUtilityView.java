package com.fennolor.lib.utility;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * View helpers.
 */
public class CtUtilityView {

    /**
     * Drops the listeners and drawables of a view tree so that a destroyed page does not keep its
     * activity alive. A null root is ignored.
     */
    public static void unbindReferences(View root) {
        if (root == null) {
            return;
        }
        if (root.getBackground() != null) {
            root.getBackground().setCallback(null);
        }
        if (root instanceof ImageView) {
            ((ImageView) root).setImageDrawable(null);
        }
        if (!(root instanceof AdapterView)) {
            root.setOnClickListener(null);
            root.setOnLongClickListener(null);
        }
        root.setOnTouchListener(null);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindReferences(group.getChildAt(i));
            }
        }
    }
}
