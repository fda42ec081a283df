/*
 * Shows a dialog titled with the app's name, with a message that holds the name and the installed
 * version name, closed by an OK button with no action of its own.
 */
package com.fennolor.central;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The About box: the app's name and version.
 */
public class AboutBox {
    public static void showAboutBox(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info cannot be read, the dialog still opens, with an empty version in
            // the message.
            version = "";
        }
        String appName = context.getString(R.string.app_name);
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.format_about, appName))
                .setMessage(context.getString(R.string.about_message, appName, version))
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
