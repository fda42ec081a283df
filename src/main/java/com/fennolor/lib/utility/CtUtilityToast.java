/*
 * Shows a message as a toast, either for the short or for the long system duration.
 */
package com.fennolor.lib.utility;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast messages.
 */
public class CtUtilityToast {

    public static void MessageBox(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void MessageBoxLongDuration(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
